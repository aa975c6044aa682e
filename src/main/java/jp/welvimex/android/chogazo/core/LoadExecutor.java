/*
 * Runs load requests on four background threads that share one blocking queue; callers put
 * LoadRequests into requestQueue. Each LoadDispatcher gets the queue, is started in the
 * constructor and calls load on the requests it runs. A request reports its result, or null on
 * error, through deliver. deliver posts to the request's Handler when one is given and otherwise
 * calls back on the current thread, and it skips the callback once the request is cancelled.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.ramen.Dispatcher;
import jp.welvimex.android.ramen.Request;

public class LoadExecutor {
    public final BlockingQueue<LoadRequest<?>> requestQueue
            = new LinkedBlockingQueue<LoadRequest<?>>();

    /**
     * Four worker dispatchers, all started in the constructor; nothing in this class stops them.
     */
    public final Dispatcher<?>[] dispatchers = new Dispatcher<?>[4];

    public LoadExecutor() {
        for (int i = 0; i < dispatchers.length; i++) {
            dispatchers[i] = new LoadDispatcher(requestQueue);
            dispatchers[i].start();
        }
    }

    // ディスパッチ
    public static class LoadDispatcher extends Dispatcher {
        public LoadDispatcher(@NonNull BlockingQueue<LoadRequest<?>> queue) {
            // Background priority plus one step less favourable, so the loaders run a little below
            // normal background work.
            super(queue, Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);
        }

        @Override
        public void execute(@NonNull Request request) throws LoadError {
            ((LoadRequest<?>) request).load();
        }
    }

    //読み込みリクエストの抽象クラス
    public abstract static class LoadRequest<T> extends Request {
        public final Handler handler;
        public final ResultCallback<T> callback;

        public LoadRequest(@Nullable Handler handler, @NonNull ResultCallback<T> callback) {
            this.handler = handler;
            this.callback = callback;
        }

        // エラー時はnullを通知する
        @Override
        public void onError(@NonNull Throwable error) {
            // On error the callback receives null, so a callback cannot tell a failure from a null
            // result.
            deliver(null);
        }

        //非同期処理
        public abstract void load() throws LoadError;

        // 結果をコールバックに通知する
        public void deliver(@Nullable final T result) {
            // Cancellation is checked when the posted Runnable runs, so a request cancelled after
            // posting still gets no callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) {
                            return;
                        }
                        callback.accept(result);
                    }
                });
            } else {
                // With no handler the callback runs on the thread that called deliver.
                if (isCancelled()) {
                    return;
                }
                callback.accept(result);
            }
        }
    }
    //リザルトコールバックのインターフェース
    public interface ResultCallback<T> {
        void accept(@Nullable T result);
    }
}
