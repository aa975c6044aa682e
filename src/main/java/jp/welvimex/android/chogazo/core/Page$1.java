package jp.welvimex.android.chogazo.core;

import jp.welvimex.android.ramen.TiledLayer;
import jp.welvimex.android.ramen.TiledLayer.ClearTexturesGlRunnable;

/**
 * Clears the page's layer on the main thread and releases its textures on the GL thread.
 */
public class Page$1 implements Runnable {
    public final Page page;

    public Page$1(Page page) {
        this.page = page;
    }

    @Override
    public void run() {
        TiledLayer layer = page.layer;
        layer.reset();
        layer.glHandler.post(new ClearTexturesGlRunnable(layer));
    }
}
