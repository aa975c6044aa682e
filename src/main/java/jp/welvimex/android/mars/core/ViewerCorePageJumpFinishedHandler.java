/*
 * Reads a jump id and a success flag, takes the matching PageJumpListener out of pageJumpListeners
 * and, when the stored value is non-null, reports it with the result to every feedback listener.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCorePageJumpFinishedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCorePageJumpFinishedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int id = in.readInt();
        final boolean succeeded = in.readBoolean();
        // remove throws for an id that is unknown or already finished.
        final PageJumpListener listener = core.pageJumpListeners.remove(id);
        if (listener != null) {
            for (ViewerFeedbackListener feedback : core.feedbackListeners) {
                feedback.onPageJumpFinished(listener, succeeded);
            }
        }
        return true;
    }
}
