/*
 * Reads one string with readString's two-byte length prefix and gives it to onIdNotified on every
 * feedback listener; dispatch always continues.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreIdNotifiedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreIdNotifiedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in)
            throws IOException {
        final String id = ViewerCore.readString(core, in);
        for (ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onIdNotified(id);
        }
        return true;
    }
}
