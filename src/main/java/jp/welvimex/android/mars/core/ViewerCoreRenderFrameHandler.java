/*
 * Creates a fresh GraphicsContextImpl for every render message, which invalidates earlier ones,
 * lets the renderer draw and then appends the end-of-frame opcode. Without a renderer, only the
 * context is replaced.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

public class ViewerCoreRenderFrameHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreRenderFrameHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        core.graphicsContext = core.new GraphicsContextImpl();
        final Renderer renderer = core.renderer;
        if (renderer != null) {
            renderer.render(core.graphicsContext);
            core.endFrame();
        }
        return true;
    }
}
