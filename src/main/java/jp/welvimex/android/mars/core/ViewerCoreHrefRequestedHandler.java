/*
 * Decodes one readString string, two-byte length then UTF-8, and passes it to onHrefRequested on
 * every feedback listener before letting dispatch go on.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreHrefRequestedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreHrefRequestedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in)
            throws IOException {
        final String href = ViewerCore.readString(core, in);
        for (ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onHrefRequested(href);
        }
        return true;
    }
}
