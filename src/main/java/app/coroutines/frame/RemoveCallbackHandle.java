package app.coroutines.frame;

import android.os.Handler;

import kotlinx.coroutines.DisposableHandle;

/**
 * Cancels a runnable posted to the handler behind a HandlerContext (its Handler is passed in).
 */
public final class RemoveCallbackHandle implements DisposableHandle {
    public final Handler handler;
    public final Runnable runnable;

    public RemoveCallbackHandle(Handler handler, Runnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override // kotlinx.coroutines.DisposableHandle
    public final void dispose() {
        // A runnable that has not yet run will never run. If it already ran, this does nothing.
        this.handler.removeCallbacks(this.runnable);
    }
}
