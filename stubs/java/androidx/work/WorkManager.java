// Stand-in for androidx.work's WorkManager (the AAR is not on Maven Central): runs enqueued workers one at a
// time on a background thread, in the application's context. Unique work with the KEEP policy is dropped
// while work of the same name is still pending or running.
package androidx.work;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkManager {
    private static WorkManager sInstance;

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Map<String, Future<?>> mUniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        mContext = context;
    }

    /** The instance of the running application (the library finds it through its startup provider). */
    public static synchronized WorkManager getInstance() {
        Context app = currentApplication();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new WorkManager(app);
        }
        return sInstance;
    }

    private static Context currentApplication() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                throw new IllegalStateException("WorkManager is not initialized: no application is running");
            }
            return app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("WorkManager is not initialized", e);
        }
    }

    public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy,
            OneTimeWorkRequest work) {
        return new WorkContinuation(this, uniqueWorkName, existingWorkPolicy, work);
    }

    synchronized void enqueueUnique(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        Future<?> existing = mUniqueWork.get(name);
        if (existing != null && !existing.isDone() && policy == ExistingWorkPolicy.KEEP) {
            return;
        }
        mUniqueWork.put(name, mExecutor.submit(() -> run(request)));
    }

    private void run(OneTimeWorkRequest request) {
        try {
            Worker worker = request.mWorkerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(mContext, new WorkerParameters(request.mId, request.mInputData));
            worker.doWork();
        } catch (Throwable t) {
            Log.e("WorkManager", "Work " + request.mId + " failed", t);
        }
    }
}
