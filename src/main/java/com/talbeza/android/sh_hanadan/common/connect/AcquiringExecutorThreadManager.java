/*
 * Runs a ContentsAcquiringExecutor on a fresh background HandlerThread while the calling thread
 * blocks on a latch, then returns the executor's lightContentsList. The worker thread stores the
 * executor in the shared field. The caller holds lock across the wait and then reads and clears
 * that field, so calls through one manager run one at a time. DebugWindow.contentsListFetching is
 * raised while a fetch is in progress.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

import java.util.concurrent.CountDownLatch;

/**
 * コンテンツリストを取得するスレッドを管理するクラスです。
 */
public class AcquiringExecutorThreadManager {
    /** ロック */
    public final Object lock = new Object();

    /** コンテンツリスト取得用クラスの実態 */
    public ContentsAcquiringExecutor executor;

    /**
     * コンテンツリストを取得する関数です。
     * @return コンテンツリスト
     */
    public MGContentsManager.LightContentsList getResultLightContentsList(final ContentsAcquiringExecutor acquiringExecutor) {
        synchronized (DebugWindow.class) {
            DebugWindow.contentsListFetching = true;
        }
        MGContentsManager.LightContentsList lightContentsList = null;

        HandlerThread thread = new HandlerThread("UpdateLightContentsListExecutorThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        final CountDownLatch latch = new CountDownLatch(1);

         // getLooper() waits until the started thread has prepared its looper, so this handler
         // posts to the worker thread.
         Handler handler = new Handler(thread.getLooper());

        synchronized (lock) {

            handler.post(new Runnable() {
                @Override public void run() {
                    executor = acquiringExecutor;
                    // Looper.myLooper() here is the worker's looper, so messages the executor
                    // sends to its handler are processed on this background thread.
                    executor.handler = executor.new ContentsAcquringExecutorHandler(Looper.myLooper());

                    // Counting down is the only way the caller is released; the executor must run
                    // completionCallback, or the await below never returns.
                    executor.completionCallback = new Runnable() {
                        @Override
                        public void run() {
                            latch.countDown();
                        }
                    };

                    executor.run();
                }
            });
            try {
                // This blocks the calling thread. After an interrupt, no result is read and null is
                // returned.
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
                Log.e("PUBLIS", "AcquiringExecutorThreadManager:" + "execute() The failed in await()");
                executor = null;
                synchronized (DebugWindow.class) {
                    DebugWindow.contentsListFetching = false;
                }
                return null;
            } finally {
                // Stops the worker's looper on both the normal and the interrupted path; messages
                // still queued are dropped.
                thread.quit();
            }


            if (executor == null) {
                Log.e("PUBLIS", "AcquiringExecutorThreadManager:" + "getResultLightContentsList() mExecutor is null");
                lightContentsList = null;
            } else {
                lightContentsList = executor.lightContentsList;
            }
            executor = null;
        }
        synchronized (DebugWindow.class) {
            DebugWindow.contentsListFetching = false;
        }

        return lightContentsList;
    }
}
