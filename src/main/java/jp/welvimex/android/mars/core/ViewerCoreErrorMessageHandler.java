/*
 * Turns a numeric error code into a ViewerError for each error listener. The first 16
 * ErrorCodeType entries are scanned for a matching code, and anything unmatched becomes
 * OTHER_ERROR.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;

public class ViewerCoreErrorMessageHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreErrorMessageHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int key = in.readInt();
        for (ViewerErrorListener listener : core.errorListeners) {
            // Key 0 throws IllegalArgumentException, but only when at least one listener is
            // registered, because the check runs inside the loop.
            if (key == 0) {
                throw new IllegalArgumentException();
            }

            final ViewerError.ErrorCodeType[] types = ViewerError.ErrorCodeType.values();
            ViewerError.ErrorCodeType code = ViewerError.ErrorCodeType.OTHER_ERROR;
            for (int i = 0; i < 16; ++i) {
                if (types[i].code == key) {
                    code = types[i];
                    break;
                }
            }
            listener.onError(new ViewerError(code));
        }
        return true;
    }
}
