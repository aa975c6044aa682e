/*
 * Calls release on the renderer only when one is set and a frame context already exists, that is,
 * after at least one render message; dispatch always continues.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCoreReleaseRendererHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreReleaseRendererHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        final Renderer renderer = core.renderer;
        if (renderer != null && core.graphicsContext != null) {
            renderer.release();
        }

        return true;
    }
}
