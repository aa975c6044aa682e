/*
 * Reads one script message and hands it to each feedback listener. With no listeners registered,
 * the payload is still read and then dropped.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

/**
 * Payload is a message id and the message text sent by the content's script.
 */
public class ViewerCoreJavaScriptMessageHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreJavaScriptMessageHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        // The payload is read in order, the int before the string. Swapping these reads would
        // misread the stream.
        final int messageId = in.readInt();
        final String message = ViewerCore.readString(core, in);
        for (final ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onJavaScriptMessage(messageId, message);
        }
        return true;
    }
}
