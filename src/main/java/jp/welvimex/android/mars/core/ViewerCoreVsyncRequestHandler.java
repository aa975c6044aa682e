/*
 * Passes one native vsync request on to each of the core's vsync listeners and reports the message
 * as handled.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCoreVsyncRequestHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreVsyncRequestHandler(ViewerCore core) {
        this.core = core;
    }

    /**
     * No payload. Every vsync listener is asked for a frame.
     */
    @Override
    public boolean handleMessage(final DataInput in) {
        for (ViewerVsyncRequestListener listener : core.vsyncRequestListeners) {
            listener.onVsyncRequested();
        }
        // Returns true whatever the listeners do; with no listeners registered, the request is
        // dropped.
        return true;
    }
}
