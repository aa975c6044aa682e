/*
 * Handles a body-less feedback message by calling onFeedbackNotified on every feedback listener,
 * then continues dispatch.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCoreFeedbackNotifiedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreFeedbackNotifiedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        for (final ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onFeedbackNotified();
        }
        return true;
    }
}
