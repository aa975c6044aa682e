// Stand-in for androidx.work's WorkContinuation (the AAR is not on Maven Central): unique work waiting to be
// enqueued.
package androidx.work;

public final class WorkContinuation {
    private final WorkManager mWorkManager;
    private final String mName;
    private final ExistingWorkPolicy mPolicy;
    private final OneTimeWorkRequest mRequest;

    WorkContinuation(WorkManager workManager, String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        mWorkManager = workManager;
        mName = name;
        mPolicy = policy;
        mRequest = request;
    }

    public void enqueue() {
        mWorkManager.enqueueUnique(mName, mPolicy, mRequest);
    }
}
