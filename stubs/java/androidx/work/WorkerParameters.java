// Stand-in for androidx.work's WorkerParameters (the AAR is not on Maven Central): what WorkManager hands a
// worker it creates.
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    final UUID mId;
    final Data mInputData;

    WorkerParameters(UUID id, Data inputData) {
        mId = id;
        mInputData = inputData;
    }
}
