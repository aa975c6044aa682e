// Stand-in for Play services tasks' TaskCompletionSource (not on Maven Central): makes a Task and completes it.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final TaskImpl mTask = new TaskImpl();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return mTask.complete(result, null);
    }

    public void setException(Exception e) {
        // A null exception is accepted here and completes the task as a success with a null
        // result, while Play services rejects a null exception.
        if (!mTask.complete(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    private final class TaskImpl extends Task<TResult> {
        private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
        private boolean mComplete;
        private TResult mResult;
        private Exception mException;

        synchronized boolean complete(TResult result, Exception e) {
            if (mComplete) {
                return false;
            }
            mComplete = true;
            mResult = result;
            mException = e;
            for (OnCompleteListener<TResult> l : mListeners) {
                post(l);
            }
            mListeners.clear();
            return true;
        }

        private void post(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(TaskImpl.this);
                }
            });
        }

        @Override
        public synchronized boolean isComplete() {
            return mComplete;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return mComplete && mException == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!mComplete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (mException != null) {
                // Play services throws RuntimeExecutionException, a RuntimeException subclass,
                // wrapping the same exception; here it is a plain RuntimeException.
                throw new RuntimeException(mException);
            }
            return mResult;
        }

        @Override
        public synchronized Exception getException() {
            return mException;
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            if (mComplete) {
                post(listener);
            } else {
                mListeners.add(listener);
            }
            return this;
        }
    }
}
