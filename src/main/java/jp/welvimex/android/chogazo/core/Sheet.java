/*
 * Lays out a spread of two page slots and draws it through OpenGL. setScaleType gives each sized
 * page a base scale that fits it to the view, setZoom applies a shared zoom on top, layoutPages
 * works out each page's offset inside the sheet, and applyPagePositions writes origin, inset,
 * sheet offset and page offset into each layer's position. saveState snapshots each layer's offset
 * and scale along with the sheet's left, top and offsets; getBounds, drawPages and the base-state
 * getters then read that snapshot, so saveState must run before them to give current results.
 * anySized and allSized gate the size getters until pages have been scaled.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.GlPaint;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;

public class Sheet {

    public final Page[] pages;

    /**
     * The base left is originX plus baseWidth times the sheet scale, and the same holds
     * vertically.
     */
    public float originX, originY;
    public float baseWidth, baseHeight;
    public float insetX, insetY;
    public float offsetX, offsetY;
    /**
     * Snapshot taken by saveState and read by getBounds.
     */
    public float lastLeft;
    public float lastTop;
    public float lastOffsetX;
    public float lastOffsetY;
    public float viewWidth;
    public float viewHeight;
    public BookView.ScaleType scaleType;
    /**
     * Set once at least one page got a base scale; the size getters return 0 before that.
     */
    public boolean anySized;
    /**
     * Set once every sized page has a definite size; until then getScale falls back to 1.0.
     */
    public boolean allSized;
    public boolean savedAllSized;
    public boolean pendingRelayout;
    public boolean pendingRedraw;

    public Sheet(
            @NonNull GlHandler handler,
            @NonNull TileLoader loader,
            @NonNull TiledLayer.TilingListener listener,
            @Nullable TileSize tileSize,
            @NonNull TileSize fallbackTileSize) {
        // Each slot gets its own tiled layer, and all layers share the GL handler, loader and
        // listener.
        this.pages = new Page[2];

        for (int i = 0; i < 2; i++) {
            this.pages[i] = new  Page(
                    new TiledLayer(handler, loader, listener, 8),
                    tileSize,
                    fallbackTileSize);
        }
        this.scaleType = BookView.ScaleType.FIT_CENTER;
    }

    /**
     * Only valid in FIT_HEIGHT mode and throws otherwise; true when a single sized page sits on
     * one side with the second slot empty.
     */
    public final boolean isHalfSheet() {
        if (scaleType != BookView.ScaleType.FIT_HEIGHT) {
            throw new IllegalStateException();
        }
        return pages[0].size != null
                && ((pages[0].layout == SheetLayout.LEFT)
                || (pages[0].layout == SheetLayout.RIGHT))
                && pages[1].isEmpty();
    }

    public final void resetOffsets() {
        offsetX = 0.0f;
        offsetY = 0.0f;
        anySized = false;
        allSized = false;
    }

    /**
     * applyPagePositions runs before layoutPages, so the layers take the page offsets from the
     * previous layout, and the new ones reach the layers on the next applyPagePositions call.
     */
    public void setZoom(float zoom) {
        for (Page page : pages) {
            page.setZoom(zoom);
        }
        applyPagePositions();
        layoutPages();
    }

    /**
     * Does nothing until the view has a positive size.
     */
    public final void layoutPages() {
        if (!(viewWidth <= 0.0f) && !(viewHeight <= 0.0f)) {
            float maxRightWidth = 0.0f;
            float maxLeftWidth = 0.0f;
            float maxHeight = 0.0f;
            for (Page page : pages) {
                float width = page.getWidth();
                float height = page.getHeight();
                // An ITEM page without a size yet aborts the whole layout, so no page moves until
                // every item is sized; empty slots are just skipped.
                if (width == 0.0f || height == 0.0f) {
                    if (page.isItem()) {
                        return;
                    }
                } else {
                    if (page.layout == SheetLayout.LEFT) {
                        maxLeftWidth = width;
                    } else if (page.layout == SheetLayout.RIGHT) {
                        maxRightWidth = width;
                    }
                    if (maxHeight < height) {
                        maxHeight = height;
                    }
                }
            }
            for (Page page : pages) {
                float width = page.getWidth();
                float height = page.getHeight();
                if (width != 0.0f && height != 0.0f) {
                    float offsetX;
                    // The view size is scaled by the page zoom so offsets stay in the same units
                    // as the scaled page sizes.
                    float viewWidth = this.viewWidth * page.getScale();
                    float viewHeight = Math.max(this.viewHeight * page.getScale(), maxHeight);
                    // Centres the page vertically in the taller of the scaled view and the tallest
                    // page.
                    float offsetY = (viewHeight - height) / 2.0f;
                    if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
                        boolean halfSheet = isHalfSheet();
                        // In FIT_HEIGHT a right page starts after the left page, or after its own
                        // width on a half sheet, and the pair is centred when the view is wider.
                        offsetX = (page.layout == SheetLayout.RIGHT)
                                ? (halfSheet ? width : maxLeftWidth)
                                : 0.0f;
                        if (page.layout == SheetLayout.CENTER) {
                            offsetX = (viewWidth - width) / 2.0f;
                        } else if (!halfSheet && viewWidth > maxLeftWidth + maxRightWidth) {
                            offsetX += (viewWidth - (maxLeftWidth + maxRightWidth)) / 2.0f;
                        }
                    } else if (scaleType != BookView.ScaleType.FIT_CENTER) {
                        offsetX = 0.0f;
                    } else if (page.layout == SheetLayout.LEFT) {
                        // The spine lands at least at mid-view: with view width 1000, left width
                        // 400 and right width 450, the left page starts at 100 and the right page
                        // at 500.
                        offsetX = Math.max(viewWidth / 2.0f, Math.max(width, maxRightWidth)) - width;
                    } else if (page.layout == SheetLayout.RIGHT) {
                        offsetX = Math.max(Math.max(maxLeftWidth, width), viewWidth / 2.0f);
                    } else {
                        offsetX = (viewWidth - width) / 2.0f;
                    }
                    // Pages larger than the view are never pushed to a negative offset.
                    if (offsetX < 0.0f) {
                        offsetX = 0.0f;
                    }
                    if (offsetY < 0.0f) {
                        offsetY = 0.0f;
                    }
                    page.offsetX = offsetX;
                    page.offsetY = offsetY;
                }
            }
        }
    }

    public final void applyPagePositions() {
        for (Page page : this.pages) {
            // Absolute position is the scaled base origin plus inset, sheet offset and page
            // offset.
            page.layer.offset.set(
                    getBaseLeft() + insetX + offsetX + page.offsetX,
                    getBaseTop() + insetY + offsetY + page.offsetY);
        }
    }

    public final float getBaseLeft() {
        return originX + (baseWidth * getScale());
    }

    public final float getBaseTop() {
        return originY + (baseHeight * getScale());
    }

    public void clearPages() {
        // Offsets and sized flags are cleared at once, while layer cleanup is deferred by each
        // page's reset.
        resetOffsets();
        for (Page page : pages) {
            page.reset();
        }
    }

    public void clearPage(int index) {
        pages[index].reset();
    }

    public void refreshTiles() {
        refreshTiles(false);
    }

    /**
     * Only non-failed items ask for tiles, using the layer's current offset and scale; forced is
     * passed through to the layer.
     */
    public void refreshTiles(boolean forced) {
        for (Page page : pages) {
            if (page.isItem() && !page.isFailed()) {
                page.layer.updateViewport(page.layer.offset.x, page.layer.offset.y, page.layer.scale, forced);
            }
        }
    }

    public boolean containsIndex(int index) {
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return true;
            }
        }
        return false;
    }

    public void drawBorder(@NonNull GL10 gl, @ColorInt int borderColor) {
        // A color of 0 disables the border.
        if (borderColor == 0) {
            return;
        }
        Size layerSize = getLayerSize();
        RectF bounds = getBounds();
        if (layerSize != null && bounds != null) {
            GlPaint paint = new GlPaint();
            paint.color = borderColor;
            Gl.drawRect(gl, layerSize, bounds, paint);
        }
    }

    public void drawPages(@NonNull GL10 gl) {
        RectF bounds = getBounds();
        if (bounds == null) {
            return;
        }
        // Sets the current GL color to opaque white before the images are drawn.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        for (Page page : pages) {
            Size layerSize = page.layer.size;
            Image image = page.getImage();
            if (layerSize != null && image != null) {
                float x, y, scale;
                // A page with its own bounds is drawn at its saved base position and saved scale.
                if (page.bounds != null) {
                    image.draw(gl, layerSize, page.bounds, page.getBaseX(), page.getBaseY(), page.layer.savedScale);
                } else {
                    // Fit the whole image into its half (or all) of the sheet bounds.
                    Size imageSize = image.size;
                    float targetWidth = ((page.layout == SheetLayout.LEFT) || (page.layout == SheetLayout.RIGHT))
                            ? bounds.width() / 2.0f
                            : bounds.width();
                    float targetHeight = bounds.height();
                    // Scales by the larger ratio so both sides fit: bounds 1000 by 800 with a LEFT
                    // image of 600 by 900 gives target 500 by 800 and scale 1/1.2, so 500 by 750,
                    // drawn at x 0, y 25.
                    scale = 1.0f / Math.max(
                            imageSize.width / targetWidth,
                            imageSize.height / targetHeight);
                    float scaleWidth = imageSize.width * scale;
                    float scaleHeight = imageSize.height * scale;
                    // A left image is aligned against the middle, a right image starts at the
                    // middle, and any other layout is centred.
                    if (page.layout == SheetLayout.LEFT) {
                        x = targetWidth - scaleWidth;
                    } else if (page.layout == SheetLayout.RIGHT) {
                        x = targetWidth;
                    } else {
                        x = (targetWidth - scaleWidth) / 2.0f;
                    }
                    y = (targetHeight - scaleHeight) / 2.0f;
                    image.draw(gl, layerSize, image.sourceRect,
                            bounds.left + x, bounds.top + y, scale);
                }
            }
        }
    }

    @Nullable
    public Image getPageImage(int index) {
        for (Page page : pages) {
            if (page.matchesIndex(index)) {
                return page.getImage();
            }
        }
        return null;
    }

    /**
     * Built from the state saved by saveState; returns null with no content, an unsized view or a
     * rectangle entirely outside the layer.
     */
    @Nullable
    public RectF getBounds() {
        if (!hasContent()) {
            return null;
        }
        if (!(viewWidth <= 0.0f) && !(viewHeight <= 0.0f)) {
            float scale = getScale(true);
            float left = lastLeft + lastOffsetX;
            float top = lastTop + lastOffsetY;
            // The sheet is at least as large as the scaled view, and larger when the content is.
            float right = left + Math.max(viewWidth * scale, getContentWidth(true));
            float bottom = top + Math.max(viewHeight * scale, getMaxHeight(true));
            return isVisible(left, top, right, bottom)
                    ? new RectF(left, top, right, bottom)
                    : null;
        }
        return null;
    }

    public int getPageIndex(int slot) {
        return pages[slot].index;
    }

    /**
     * Returns -1 for an unsized page or one lying completely outside the layer, otherwise the page
     * index, which may itself be -1.
     */
    public int getHitIndex(int slot) {
        Page page = pages[slot];
        float width = page.getWidth();
        float height = page.getHeight();
        if (width == 0.0f || height == 0.0f) {
            return -1;
        }
        float left = page.getX();
        float top = page.getY();
        float right = left + width;
        float bottom = top + height;
        if (!isVisible(left, top, right, bottom)) {
            return -1;
        }

        return page.index;
    }

    public float getScale() {
        return getScale(false);
    }

    /**
     * The base state is used only if all pages were sized when saved, the live state only if they
     * are sized now; either way the first page's scale stands for the sheet, and 1.0 otherwise.
     */
    public float getScale(boolean baseState) {
        return ((!baseState || savedAllSized) && (baseState || allSized))
                ? pages[0].getScale(baseState)
                : 1.0f;
    }

    /**
     * Unsized pages add 0 to the sum.
     */
    public float getTotalWidth(boolean baseState) {
        if (!anySized) {
            return 0.0f;
        }
        float totalWidth = 0.0f;
        for (Page page : pages) {
            totalWidth += page.getWidth(baseState);
        }
        return totalWidth;
    }

    public float getMaxHeight(boolean baseState) {
        if (!anySized) {
            return 0.0f;
        }
        float maxHeight = 0.0f;
        for (Page page : pages) {
            float pageHeight = page.getHeight(baseState);
            if (pageHeight != 0.0f) {
                if (maxHeight < pageHeight) {
                    maxHeight = pageHeight;
                }
            }
        }
        return maxHeight;
    }

    /**
     * In FIT_CENTER a CENTER page gives its own width; otherwise the widest page is doubled, so
     * 400 and 450 give 900.
     */
    public float getContentWidth(boolean baseState) {
        if (!anySized) {
            return 0.0f;
        }
        if (scaleType == BookView.ScaleType.FIT_WIDTH) {
            return pages[0].getWidth(baseState);
        }
        if (scaleType == BookView.ScaleType.FIT_HEIGHT) {
            // A half sheet is counted as twice its single page so it keeps a full spread's width.
            return isHalfSheet()
                    ? pages[0].getWidth() * 2.0f
                    : getTotalWidth(baseState);
        }
        float maxWidth = 0.0f;
        for (Page page : pages) {
            float pageWidth = page.getWidth(baseState);
            if (pageWidth != 0.0f) {
                if (page.layout == SheetLayout.CENTER) {
                    return pageWidth;
                }
                if (maxWidth < pageWidth) {
                    maxWidth = pageWidth;
                }
            }
        }
        return maxWidth * 2.0f;
    }

    @Nullable
    public final Size getLayerSize() {
        // The first slot's layer size stands for the whole sheet.
        return pages[0].layer.size;
    }

    /**
     * Ranges include the left and top edges but not the right and bottom ones; the first matching
     * slot wins.
     */
    public int findPageIndex(float contentX, float contentY) {
        if (!anySized) {
            return -1;
        }
        for (Page page : pages) {
            float pageWidth = page.getWidth();
            float pageHeight = page.getHeight();
            if (pageWidth != 0.0f && pageHeight != 0.0f &&
                    contentX >= page.getX() && contentX < (page.getX() + pageWidth) &&
                    contentY >= page.getY() && contentY < (page.getY() + pageHeight)) {
                return page.index;
            }
        }
        return -1;
    }

    public boolean hasContent() {
        for (Page page : this.pages) {
            if (!page.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public final boolean isVisible(float left, float top, float right, float bottom) {
        Size layerSize = getLayerSize();
        // Strict comparisons, so a rectangle that only touches the layer's edge is not visible;
        // with no layer size nothing is visible.
        return layerSize != null &&
                left < layerSize.width &&
                right > 0.0f &&
                top < layerSize.height &&
                bottom > 0.0f;
    }

    public void setScaleType(@NonNull BookView.ScaleType scaleType) {
        // The new type is stored even when the view is unsized, and it is applied on a later call.
        this.scaleType = scaleType;
        if (!(viewWidth <= 0.0f) && !(viewHeight <= 0.0f)) {
            boolean pending = false;
            boolean allItems = true;
            for (Page page : pages) {
                Size pageSize = page.getEffectiveSize();
                if (pageSize == null) {
                    // An ITEM page still waiting for its size stops the pass; earlier pages in
                    // this loop keep their new base scales.
                    if (page.isItem()) {
                        return;
                    }
                } else {
                    // A sized page with no current size, such as a pending one, keeps allSized
                    // from being set.
                    if (page.getCurrentSize() == null) {
                        allItems = false;
                    }
                    float scale;
                    // Ordinal 1 fits the view width, ordinal 2 the view height, and every other
                    // ordinal fits the page in its share: view 1000 by 800 with a LEFT page of 600
                    // by 900 gives min(500/600, 800/900), about 0.833.
                    switch (scaleType.ordinal()) {
                        case 1:
                            scale = viewWidth / pageSize.width;
                            break;
                        case 2:
                            scale = viewHeight / pageSize.height;
                            break;
                        default:
                            float viewWidth = ((page.layout == SheetLayout.LEFT) || (page.layout == SheetLayout.RIGHT))
                                    ? this.viewWidth / 2.0f
                                    : this.viewWidth;
                            scale = Math.min(
                                    viewWidth / pageSize.width,
                                    viewHeight / pageSize.height);
                            break;
                    }
                    page.baseScale = scale;
                    // Reapplies the current zoom so the layer scale follows the new base scale.
                    page.setZoom(page.zoom);
                    pending = true;
                }
            }
            if (pending) {
                applyPagePositions();
                layoutPages();
                anySized = true;
                if (allItems) {
                    allSized = true;
                }
            }
        }
    }

    /**
     * Copies each layer's live offset and scale into the saved fields read by the base-state
     * getters, and stores the sheet's left, top and offsets for getBounds.
     */
    public void saveState() {
        for (Page page : pages) {
            page.layer.savedOffset.set(page.layer.offset);
            page.layer.savedScale = page.layer.scale;
        }
        lastLeft = getBaseLeft() + insetX;
        lastTop = getBaseTop() + insetY;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        savedAllSized = allSized;
    }
}
