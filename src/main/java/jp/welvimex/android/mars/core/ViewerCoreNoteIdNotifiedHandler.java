/*
 * Reads one string with readString, two-byte length then UTF-8, and passes it to onNoteIdNotified
 * on every feedback listener; dispatch always continues.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreNoteIdNotifiedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreNoteIdNotifiedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in)
            throws IOException {
        final String noteId = ViewerCore.readString(core, in);
        for (final ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onNoteIdNotified(noteId);
        }
        return true;
    }
}
