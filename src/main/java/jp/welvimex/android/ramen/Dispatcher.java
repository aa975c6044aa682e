/*
 * Worker thread that takes requests from a shared blocking queue one at a time. It runs the
 * subclass's execute on each request that is not cancelled and passes any Throwable to that
 * request's onError. quit stops the loop by setting a flag and interrupting a blocked take.
 */
package jp.welvimex.android.ramen;

import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

import jp.welvimex.android.chogazo.core.error.LoadError;

/**
 * リクエストを処理する為の抽象クラス。
 */
public abstract class Dispatcher<T extends Request> extends Thread {
    private final BlockingQueue<T> mQueue;
    private final int mPriority;
    /**
     * The field is volatile so that a quit() called from another thread is seen by the run loop.
     */
    private volatile boolean mQuit = false;

    public Dispatcher(@NonNull BlockingQueue<T> queue, int priority) {
        setName("ramen");
        mQueue = queue;
        mPriority = priority;
    }

    public void quit() {
        mQuit = true;
        // The interrupt wakes a take() that is blocked on an empty queue, so the loop can see
        // mQuit.
        interrupt();
    }

    @Override
    public void run() {
        // The priority is set here because Process.setThreadPriority applies to the calling
        // thread, which is this worker only once it is running.
        Process.setThreadPriority(mPriority);
        while (!mQuit) {
            T request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                // After an interrupt the loop checks mQuit again. An interrupt without quit() just
                // goes back to waiting.
                continue;
            }
            try {
                if (!request.isCancelled()) {
                    execute(request);
                }
            } catch (Throwable t) {
                // Any failure, including a RuntimeException, goes to the request, and the worker
                // keeps serving the queue.
                request.onError(t);
            }
        }
    }

    public abstract void execute(@NonNull T request) throws LoadError;
}
