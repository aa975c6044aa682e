/*
 * Reads a task key and a success flag and passes both straight to onTaskFinished on every feedback
 * listener, without the 5 ms delay the delayed variant adds.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreTaskFinishedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreTaskFinishedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int key = in.readInt();
        final boolean succeeded = in.readBoolean();
        for (ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onTaskFinished(key, succeeded);
        }
        return true;
    }
}
