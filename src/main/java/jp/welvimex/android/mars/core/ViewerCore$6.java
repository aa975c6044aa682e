package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCore$6 implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCore$6(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        final Renderer renderer = core.renderer;
        // release is called only when a renderer exists and a frame context was ever created.
        if (renderer != null && core.graphicsContext != null) {
            renderer.release();
        }

        return true;
    }
}
