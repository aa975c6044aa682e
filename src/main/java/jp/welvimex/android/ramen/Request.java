/*
 * Base type for queued requests. It has a cancellation flag that any thread can set, and an
 * onError callback that Dispatcher.run calls when processing throws.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * ロード要求を表現する為の抽象クラス。
 */
public abstract class Request {
    private volatile boolean mCancelled = false;

    public Request() {
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public abstract void onError(@NonNull Throwable t);
}
