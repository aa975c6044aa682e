/*
 * Holds one page slot's state: which item it shows, its content state, its base scale and zoom,
 * and its offset inside the sheet, while the wrapped tiled layer owns the live position, scale,
 * content size and tile loading. Getters with a baseState flag read the layer's saved snapshot
 * instead of its live values. reset clears the fields at once and defers layer and texture cleanup
 * first to the main thread, then to the GL thread. LoadItemRunnable switches the page to ITEM and
 * starts a size request on the GL thread, unless the page was given another item id meanwhile.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;
import jp.welvimex.android.ramen.TiledLayer.ClearTexturesGlRunnable;
import jp.welvimex.android.ramen.TiledLayer.LayerSizeRequest;
import jp.welvimex.android.ramen.TiledLayer.StartSizeRequestGlRunnable;

public class Page {

	public final TiledLayer layer;

	public final TileSize tileSize;
	public final TileSize fallbackTileSize;
	public final Handler handler;

	public String itemId;
	/**
	 * -1 marks a slot with no page assigned; matchesIndex never matches it.
	 */
	public int index;

	public PageItem item;
	public Size size;
	public Rect bounds;
	public SheetLayout layout;

	/**
	 * Scale that fits the page to the view; the layer scale is baseScale times zoom, as set in
	 * setZoom.
	 */
	public float baseScale;
	public float zoom;
	public float offsetX, offsetY;

	public Image image;

	public ContentState state;

	public Page(
			@NonNull TiledLayer layer,
			@Nullable TileSize tileSize,
			@NonNull TileSize fallbackTileSize) {
		// Bound to the main looper, so the layer cleanup posted by reset runs on the main thread
		// whichever thread calls reset.
		handler = new Handler(Looper.getMainLooper());
		index = -1;
		baseScale = 1.0f;
		zoom = 1.0f;
		offsetX = 0.0f;
		offsetY = 0.0f;
		state = ContentState.EMPTY;

		this.layer = layer;
		this.tileSize = tileSize;
		this.fallbackTileSize = fallbackTileSize;
		this.layer.border = 1500;
	}

	/**
	 * Fields are cleared immediately under the lock, but the layer is cleared later; zoom is not
	 * touched here, so it carries over to the next content.
	 */
	public synchronized void reset() {
		state = ContentState.EMPTY;
		itemId = null;
		index = -1;
		item = null;
		size = null;
		bounds = null;
		layout = null;
		baseScale = 1.0f;
		offsetX = 0.0f;
		offsetY = 0.0f;
		image = null;

		// The layer is reset on the main thread first, and only then are its textures cleared on
		// the layer's GL thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				layer.reset();
				layer.glHandler.post(new ClearTexturesGlRunnable(layer));
			}
		});
	}

	/**
	 * Compares against the assigned index; an unassigned slot (-1) never matches, even when asked
	 * for -1.
	 */
	public boolean matchesIndex(int index) {
		return (this.index != -1) && (index == this.index);
	}

	/**
	 * Returns the image only while the layer's load state is at ordinal 1 to 4; any other state
	 * yields null.
	 */
	@Nullable
	public Image getImage() {
		switch (layer.loadState.ordinal()) {
			case 1:
			case 2:
			case 3:
			case 4:
				return image;
			default:
				return null;
		}
	}

	/**
	 * Unlike getEffectiveSize, an ITEM page returns the layer's content size even while it is
	 * still null, and pages in other states return null.
	 */
	@Nullable
	public Size getCurrentSize() {
		if (isItem()) {
			return layer.contentSize;
		} else if (isBlank()) {
			return size;
		}
		return null;
	}

	public float getBaseX() {
		return layer.savedOffset.x;
	}

	public float getBaseY() {
		return layer.savedOffset.y;
	}

	public float getScale() {
		return getScale(false);
	}

	/**
	 * The base-state value is the zoom at save time, derived from the saved scale: savedScale 1.5
	 * with baseScale 0.75 gives 2.0.
	 */
	public float getScale(boolean baseState) {
		return baseState
				? layer.savedScale / baseScale
				: zoom;
	}

	public float getHeight() {
		return getHeight(false);
	}

	/**
	 * Effective size times scale: a height of 1000 at layer scale 0.5 gives 500; a page with no
	 * size gives 0.
	 */
	public float getHeight(boolean baseState) {
		Size size = getEffectiveSize();
		return size != null
				? size.height * (baseState ? layer.savedScale : layer.scale)
				: 0.0f;
	}

	public float getWidth() {
		return getWidth(false);
	}

	public float getWidth(boolean baseState) {
		Size size = getEffectiveSize();
		return size != null
				? size.width * (baseState ? layer.savedScale : layer.scale)
				: 0.0f;
	}

	/**
	 * Uses the layer's content size once an ITEM page has one, otherwise the size field, which
	 * covers blank and pending pages.
	 */
	@Nullable
	public Size getEffectiveSize() {
		return isItem() && (layer.contentSize != null)
				? layer.contentSize
				: size;
	}

	public float getX() {
		return layer.offset.x;
	}

	public float getY() {
		return layer.offset.y;
	}

	public boolean isItem() {
		return (state == ContentState.ITEM);
	}

	public boolean isBlank() {
		return (state == ContentState.BLANK);
	}

	public boolean isEmpty() {
		return (state == ContentState.EMPTY);
	}

	/**
	 * Only ITEM pages can fail, and only when the layer failed in either preparation stage.
	 */
	public boolean isFailed() {
		return isItem() &&
				((layer.loadState == TiledLayer.TileLoadState.PREPARING_SIZE_FAILED)
						|| (layer.loadState == TiledLayer.TileLoadState.PREPARING_BASE_TILE_FAILED));
	}

	/**
	 * zoom is stored before the check, so a rejected value still replaces zoom but leaves
	 * layer.scale unchanged; baseScale 0.5 with zoom 2 gives layer scale 1.0.
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
		float scale = baseScale * zoom;
		if (scale <= 0.0f) {
			throw new IllegalArgumentException();
		}
		layer.scale = scale;
	}

	/**
	 * PENDING_ITEM has no helper of its own and counts as none of item, blank or empty.
	 */
	public enum ContentState {
		EMPTY,
		BLANK,
		PENDING_ITEM,
		ITEM,
	}

	/**
	 * Clears the page's layer on the main thread and releases its textures on the GL thread.
	 */
	public static class ResetLayerRunnable implements Runnable {
		public final Page page;

		public ResetLayerRunnable(Page page) {
			this.page = page;
		}

		@Override
		public void run() {
			TiledLayer layer = page.layer;
			layer.reset();
			layer.glHandler.post(new ClearTexturesGlRunnable(layer));
		}
	}

	/**
	 * Starts loading an item into a page, normally posted to run later.
	 */
	public static class LoadItemRunnable implements Runnable {
		public final Page page;

		public final String itemId;

		public LoadItemRunnable(Page page, String itemId) {
			this.page = page;
			this.itemId = itemId;
		}

		@Override
		public void run() {
			// Skips the load when the page has been reassigned to another item id since this
			// runnable was created.
			if (this.itemId.equals(this.page.itemId)) {
				this.page.state = Page.ContentState.ITEM;
				TiledLayer layer = this.page.layer;
				String itemId = this.itemId;
				TileSize tileSize = this.page.tileSize;
				TileSize fallbackTileSize = this.page.fallbackTileSize;
				// State is already ITEM when this check throws; a page needs at least one of the
				// two tile sizes.
				if (itemId == null || (tileSize == null && fallbackTileSize == null)) {
					throw new IllegalArgumentException();
				}
				layer.reset();
				// The request is stored on the layer before being posted, and the size lookup then
				// runs on the GL thread.
				LayerSizeRequest sizeRequest = new LayerSizeRequest(layer, itemId, fallbackTileSize, itemId, tileSize);
				layer.sizeRequest = sizeRequest;
				layer.glHandler.post(new StartSizeRequestGlRunnable(layer, sizeRequest));
			}
		}
	}
}
