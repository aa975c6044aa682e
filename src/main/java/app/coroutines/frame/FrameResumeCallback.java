package app.coroutines.frame;

import android.view.Choreographer;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.Dispatchers;

/**
 * Resumes a waiting coroutine once, on the next Choreographer frame. It passes the frame time in
 * nanoseconds as the resumed value.
 */
public final class FrameResumeCallback implements Choreographer.FrameCallback {
    public final CancellableContinuation continuation;

    public FrameResumeCallback(CancellableContinuation continuation) {
        // Resumed only from doFrame, which the Choreographer calls once per posting.
        this.continuation = continuation;
    }

    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long frameTimeNanos) {
        // Resume the waiting coroutine on the main dispatcher with the frame time
        this.continuation.resumeUndispatched(Dispatchers.getMain(), Long.valueOf(frameTimeNanos));
    }
}
