/*
 * Reads one string through readString (two-byte unsigned length, then UTF-8) and hands it to
 * onHrefNotified on every feedback listener; dispatch continues afterwards.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreHrefNotifiedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreHrefNotifiedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final String href = ViewerCore.readString(core, in);
        for (final ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onHrefNotified(href);
        }
        return true;
    }
}
