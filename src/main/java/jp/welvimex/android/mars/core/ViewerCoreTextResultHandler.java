/*
 * Reads a key, takes the matching TextReceiver out of textReceivers, and reports either the
 * received text or a failure; remove throws for an unknown key.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreTextResultHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreTextResultHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int key = in.readInt();
        final TextReceiver receiver = core.textReceivers.remove(key);
        // The string follows only when the status byte is 1, so a failure message ends right after
        // that byte.
        final boolean succeeded = in.readByte() == 1;
        if (succeeded) {
            receiver.onGotText(ViewerCore.readString(core, in));
        } else {
            receiver.onFailGettingText();
        }
        return true;
    }
}
