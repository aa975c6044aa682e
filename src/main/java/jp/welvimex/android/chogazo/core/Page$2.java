package jp.welvimex.android.chogazo.core;

import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;
import jp.welvimex.android.ramen.TiledLayer.StartSizeRequestGlRunnable;
import jp.welvimex.android.ramen.TiledLayer.LayerSizeRequest;

/**
 * Promotes the page to ITEM and starts the layer's size request for itemId.
 */
public class Page$2 implements Runnable {
    public final Page page;

    public final String itemId;

    public Page$2(Page page, String itemId) {
        this.page = page;
        this.itemId = itemId;
    }

    @Override
    public void run() {
        // If the page was reset or given another item after this was posted, the run does nothing.
        // this.itemId must be non-null here.
        if (this.itemId.equals(this.page.itemId)) {
            this.page.state = Page.ContentState.ITEM;
            TiledLayer layer = this.page.layer;
            String itemId = this.itemId;
            TileSize tileSize = this.page.tileSize;
            TileSize fallbackTileSize = this.page.fallbackTileSize;
            // At least one of the two tile sizes is required.
            if (itemId == null || (tileSize == null && fallbackTileSize == null)) {
                throw new IllegalArgumentException();
            }
            // The layer is cleared before the new request, so tiles of the previous item are not
            // kept.
            layer.reset();
            LayerSizeRequest sizeRequest = new LayerSizeRequest(layer, itemId, fallbackTileSize, itemId, tileSize);
            layer.sizeRequest = sizeRequest;
            layer.glHandler.post(new StartSizeRequestGlRunnable(layer, sizeRequest));
        }
    }
}
