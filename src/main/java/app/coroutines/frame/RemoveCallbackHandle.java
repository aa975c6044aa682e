package app.coroutines.frame;

import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.android.HandlerContext;

/**
 * Cancels a runnable posted to the handler behind a HandlerContext.
 */
public final class RemoveCallbackHandle implements DisposableHandle {
    public final HandlerContext handlerContext;
    public final Runnable runnable;

    public RemoveCallbackHandle(HandlerContext handlerContext, Runnable runnable) {
        this.handlerContext = handlerContext;
        this.runnable = runnable;
    }

    @Override // kotlinx.coroutines.DisposableHandle
    public final void dispose() {
        // A runnable that has not yet run will never run. If it already ran, this does nothing.
        this.handlerContext.handler.removeCallbacks(this.runnable);
    }
}
