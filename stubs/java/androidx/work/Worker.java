// Stand-in for androidx.work's Worker (the AAR is not on Maven Central): a unit of background work that
// WorkManager creates with its input data and runs on a background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context mAppContext;
    private final WorkerParameters mWorkerParams;

    public Worker(Context appContext, WorkerParameters workerParams) {
        mAppContext = appContext;
        mWorkerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return mAppContext;
    }

    public final Data getInputData() {
        return mWorkerParams.mInputData;
    }

    public abstract Result doWork();

    public abstract static class Result {
        Result() {
        }

        public static Result success() {
            return new Success();
        }

        static final class Success extends Result {
        }
    }
}
