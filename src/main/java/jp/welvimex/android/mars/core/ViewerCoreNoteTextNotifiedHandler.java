/*
 * Reads an int range followed by a note string, in that order, and hands both to
 * onNoteTextNotified on every feedback listener; dispatch always continues.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreNoteTextNotifiedHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreNoteTextNotifiedHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in)
            throws IOException {
        final int range = in.readInt();
        final String noteText = ViewerCore.readString(core, in);
        for (final ViewerFeedbackListener listener : core.feedbackListeners) {
            listener.onNoteTextNotified(range, noteText);
        }
        return true;
    }
}
