// Stand-in for androidx.work's OneTimeWorkRequest (the AAR is not on Maven Central): a worker class and its
// input, to be run once.
package androidx.work;

import java.util.UUID;

public final class OneTimeWorkRequest {
    final UUID mId = UUID.randomUUID();
    final Class<? extends Worker> mWorkerClass;
    final Data mInputData;

    OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        mWorkerClass = workerClass;
        mInputData = inputData;
    }

    public static final class Builder {
        private final Class<? extends Worker> mWorkerClass;
        private Data mInputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            mWorkerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            mInputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(mWorkerClass, mInputData);
        }
    }
}
