/*
 * Keeps a book's pages as a flat list of sheet items, with configured blank pages inserted, and
 * turns page indices, scroll offsets and sheet sizes into layout positions for a paged view and
 * for a continuous "spread" view. Three Sheet objects form a sliding window: sheets[1] is always
 * the current sheet and sheets[0] and sheets[2] are its neighbours, rotated as the reader moves.
 * Scrolling flows from scrollBy or scrollToPageInternal into applyScrollPosition, then
 * setCurrentPageIndex and layoutSheets, then placeSheet and bindSheetItem, and finally
 * applySheetLayout and layoutSheet. Layout waits until a view size is set, the stage has left
 * LAYOUT and, in spread view, the SheetSizeStore is prepared; onSheetsPrepared resumes it. The
 * static LOCK serialises changes to offsets, zoom and the sheet array.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.RamenKey;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.SizeDispatcher;
import jp.welvimex.android.ramen.SizeF;
import jp.welvimex.android.ramen.TileDispatcher;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileLoaderParams;
import jp.welvimex.android.ramen.TileSize;
import jp.welvimex.android.ramen.TiledLayer;
import jp.welvimex.android.ramen.TiledLayer.ReleaseTexturesGlRunnable;

public class BookPager {

    /**
     * Static, so every BookPager in the process shares this one monitor; it guards pager offsets,
     * sheet zoom and the order of the sheets array.
     */
    public static final Object LOCK = new Object();
    /**
     * Replaced as a whole by createSheetItemList; each entry's index field is its sheet position,
     * and two entries share an index when they form a spread.
     */
    public List<SheetItem> sheetItems;
    public Size viewSize;
    /**
     * LAYOUT means layout is not possible yet; isLayoutReady is false while the stage is null or
     * LAYOUT.
     */
    public BookView.ViewerStage viewerStage;
    /**
     * Index into sheetItems of the current page; it may be set before layout is ready and is then
     * used by onSheetsPrepared to open that page.
     */
    public int pageIndex;
    /**
     * Pager-wide scroll offset; scrollBy and scrollToPageInternal keep the Y value within
     * [getScrollYLowerBound(), 0] and the X value within the clampScrollX bounds.
     */
    public float offsetX;
    public float offsetY;
    public boolean tilingStarted;
    public boolean rtl;
    /**
     * Index of the first sheet item, subtracted in getRelativeSheetIndex so sheet numbering starts
     * at 0 even when the first item's index does not.
     */
    public int firstPageIndex;
    /**
     * -1 means no page has been accepted yet; afterwards it holds the last index that
     * setCurrentPageIndex accepted.
     */
    public int pendingPageIndex = -1;
    public final BookView bookView;
    public final Book book;
    public final SheetSizeStore sheetSizeStore;
    public final List<BookView.Highlight> highlights;
    /**
     * A private copy of the view's blank-page data, or null when the view has none;
     * createSheetItemList inserts blank items only when it is non-null.
     */
    public final BlankPageData[] blankPageData;
    /**
     * Sheet index of the page that was current before the last accepted page change; layoutSheets
     * compares it with getCurrentSheetIndex to tell the direction of a move.
     */
    public int currentSheetIndex;
    public final TileLoader tileLoader;
    /**
     * Exactly three sheets; the array entries are permuted by applyScrollPosition but the same
     * three objects are reused.
     */
    public final Sheet[] sheets;

    /**
     * The order of steps matters: sheetSizeStore must exist before createSheetItemList posts to
     * it, and blankPageData must be assigned before createSheetItemList reads it.
     */
    public BookPager(@NonNull BookView bookView, @NonNull Book book) {
        this.bookView = bookView;
        this.book = book;
        BitmapLoader loader = book.getLoader();
        LoadExecutor loadExecutor = bookView.loadExecutor;
        sheetSizeStore = new SheetSizeStore(loader, loadExecutor);
        sheetSizeStore.preparedListener = new SheetSizeStore.OnPreparedListener() {
            // When the size store finishes preparing, the pager relayouts as if the last page
            // should be reopened.
            @Override
            public void onPrepared() {
                onSheetsPrepared(true);
            }
        };
        sheetSizeStore.progressListener = new SheetSizeStore.OnProgressListener() {
            @Override
            public void onProgress(int pageIndex, int completed) {
                // Progress is not reported.
            }
        };
        highlights = new CopyOnWriteArrayList<>();

        // viewerStage is still null here, so this counts as a change and posts a
        // ViewerStageRunnable.
        setViewerStage(BookView.ViewerStage.LAYOUT);

        BlankPageData[] internalBlankPageData = bookView.blankPageDatas;
        // A null or empty array leaves blankPageData null; any null element is rejected with
        // IllegalArgumentException before the item list is built.
        if (internalBlankPageData != null && internalBlankPageData.length != 0) {
            blankPageData = Arrays.copyOf(internalBlankPageData, internalBlankPageData.length);
            for (BlankPageData data : blankPageData) {
                if (data == null) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            blankPageData = null;
        }

        // Needs the book, blankPageData and sheetSizeStore, which are all set above.
        createSheetItemList();

        // Starts at the first sheet; setCurrentPageIndex overwrites it on the first accepted page
        // change.
        currentSheetIndex = 0;

        GlHandler glHandler = this.bookView.glHandler;
        TiledLayer.TilingListener listener = new TiledLayer.TilingListener() {
            @Override
            public void onTileError(@NonNull String itemId, @NonNull Throwable t) {
                // Errors of these types are rethrown as RuntimeException instead of being reported
                // to the error listeners.
                if (t instanceof UnsupportedOperationException || t instanceof ClassNotFoundException
                        || t instanceof NoClassDefFoundError) {
                    throw new RuntimeException(t);
                }
                // Item ids have the form "<pageIndex>_<key>".
                String location = itemId.substring(itemId.indexOf("_") + 1);
                int index = Integer.parseInt(itemId.substring(0, itemId.indexOf("_")));
                LoadError error = LoadError.wrap(location, t);
                // Every registered error listener is told about the same LoadError with the page
                // index parsed from the id.
                for (BookView.OnErrorListener errorListener : BookPager.this.bookView.errorListeners) {
                    errorListener.onError(error, index);
                }
                BookPager.this.bookView.requestRenderIfIdle();
            }

            @Override
            public void onSizeLoaded(@NonNull String itemId, @NonNull Size size) {
                // Only the first sheet that contains the page is relaid out; relayout is forced in
                // spread view or with keepScale, so in those modes applySheetLayout does not reset
                // the sheet's zoom to 1.
                int index = Integer.parseInt(itemId.substring(0, itemId.indexOf("_")));
                boolean relayout = isSpreadView() || BookPager.this.bookView.keepScale;
                for (Sheet sheet : BookPager.this.sheets) {
                    if (sheet.containsIndex(index)) {
                        applySheetLayout(sheet, relayout);
                        // Tiles are refreshed after the relayout so they are requested for the
                        // page's new position and size.
                        sheet.refreshTiles();
                        break;
                    }
                }
                BookPager.this.bookView.requestRenderIfIdle();
            }

            @Override
            public void onTileLoaded(@NonNull String itemId, @NonNull Rect bounds, boolean singleTile) {
                BookPager.this.bookView.requestRenderIfIdle();
            }
        };

        // The tile load listener comes from the book's loader; the TilingListener created above is
        // passed to each Sheet instead.
        TileLoader.TileLoadListener tileLoadListener = book.getLoader().getTileLoadListener();
        TileLoaderParams.Builder builder = new TileLoaderParams.Builder();
        builder.sizeDispatcherCount = 2;
        builder.tileDispatcherCount = 2;
        builder.prefetchDispatcherCount = 3;
        // 2 size, 2 tile and 3 prefetch dispatchers, so startTiling creates seven dispatcher
        // threads in total.
        TileLoaderParams params = new TileLoaderParams(null);
        params.sizeDispatcherCount = 2;
        params.tileDispatcherCount = 2;
        params.prefetchDispatcherCount = 3;
        tileLoader = new TileLoader(tileLoadListener, params);

        TileSize tileSize = book.getLoader().getTileSize();
        TileSize baseTileSize = book.getLoader().getBaseTileSize();
        // A loader without a base tile size is rejected before any sheet is created.
        if (baseTileSize == null) {
            throw new IllegalArgumentException("BaseTileSize of this BitmapLoader is null");
        }

        // Every sheet shares the same GL handler, tile loader, tiling listener and tile sizes.
        sheets = new Sheet[3];
        for (int i = 0; i < 3; i++) {
            sheets[i] = new Sheet(glHandler, tileLoader, listener, tileSize, baseTileSize);
        }
    }

    /**
     * In horizontal spread view the sheet's layout position is shifted so a narrow sheet is
     * centred and a wide sheet is aligned to one edge. With view width 1000 and a 600-wide sheet
     * at zoom 1, startX is (1000 - 600) / 2 = 200. With an effective width of 1500, the min edge
     * in RTL or the max edge in LTR gives 1000 - 1500 = -500, aligning the sheet's far side to the
     * view; other cases give 0.
     */
    public float getSheetX(int sheetIndex, boolean min) {
        float sheetPositionX = getSheetPositionX(sheetIndex);
        if (isSpreadView() && !bookView.verticalScroll) {
            float startX;
            float width = getSheetSize(sheetIndex).width;
            float effectiveWidth = getZoomScale() * width;
            int viewWidth = viewSize.width;
            if (viewWidth > effectiveWidth) {
                startX = (viewWidth - effectiveWidth) / 2.0F;
            } else if ((rtl && min) || (!rtl && !min)) {
                if (viewWidth < effectiveWidth) {
                    startX = viewWidth - effectiveWidth;
                } else {
                    startX = 0;
                }
            } else {
                startX = 0;
            }
            return sheetPositionX + startX;
        } else {
            return sheetPositionX;
        }
    }

    /**
     * Shuts the loader down and posts a texture release for every page layer to that layer's GL
     * handler; the flag is cleared even when tiling was not running.
     */
    public void stopTiling() {
        if (tilingStarted) {
            tileLoader.shutdown();
            for (Sheet sheet : sheets) {
                for (Page page : sheet.pages) {
                    TiledLayer layer = page.layer;
                    layer.glHandler.post(new ReleaseTexturesGlRunnable(layer));
                }
            }
        }
        tilingStarted = false;
    }

    /**
     * In vertical spread view a short sheet is centred vertically: view height 800 and sheet
     * height 500 at zoom 1 give 150. When the sheet is taller, min returns the layout position
     * itself (top aligned) and max adds view height minus scaled height (bottom aligned).
     */
    public float getSheetY(int sheetIndex, boolean min) {
        float sheetPositionY = getSheetPositionY(sheetIndex);
        if (isSpreadView() && bookView.verticalScroll) {
            float height = getSheetSize(sheetIndex).height;
            float startY;
            float effectiveHeight = getZoomScale() * height;
            int viewHeight = viewSize.height;
            if (viewHeight > effectiveHeight) {
                startY = (viewHeight - effectiveHeight) / 2.0F;
            } else {
                if (min) {
                    return sheetPositionY;
                }
                startY = viewHeight - effectiveHeight;
            }
            return sheetPositionY + startY;
        } else {
            return sheetPositionY;
        }
    }

    /**
     * Null for an index outside sheetItems; otherwise the item's key.
     */
    @Nullable
    public String getPageKey(int pageIndex) {
        SheetItem item = getSheetItem(pageIndex);
        return item != null ? item.item.getKey() : null;
    }

    @Nullable
    public String getPageLocation(int pageIndex) {
        SheetItem item = getSheetItem(pageIndex);
        return item != null ? item.item.getLocation() : null;
    }

    /**
     * Vertical scroll gives 0. In horizontal spread view with content narrower than the view, LTR
     * returns content minus view width (for 700 content and a 1000 view, -300, equal to the lower
     * bound so the view is pinned) and RTL returns 0. Otherwise the bound is the layout position
     * of sheet 0 in LTR or of the last sheet in RTL, which has the largest X position.
     */
    public float getScrollXUpperBound() {
        boolean spread = isSpreadView();
        float offsetX = 0.0F;
        if (spread) {
            if (bookView.verticalScroll) {
                return 0.0F;
            }
            float contentWidth = getLastSheetEnd() + getGapTotal();
            int viewWidth = viewSize.width;
            if (contentWidth < viewWidth) {
                return !rtl ? contentWidth - viewWidth : offsetX;
            }
        } else if (bookView.verticalScroll) {
            return 0.0F;
        }
        return getSheetPositionX(rtl ? getSheetCount() - 1 : 0);
    }

    public float getCurrentSheetMinScrollX() {
        return getSheetMinScrollX(getCurrentSheet());
    }

    /**
     * Negative when the sheet's extent exceeds the view: extent 1500 and view width 1000 give
     * -500, the furthest the sheet can be shifted left.
     */
    public float getSheetMinScrollX(@NonNull Sheet sheet) {
        return viewSize.width - getSheetExtentX(sheet);
    }

    public float getCurrentSheetMinScrollY() {
        return getSheetMinScrollY(getCurrentSheet());
    }

    public float getSheetMinScrollY(@NonNull Sheet sheet) {
        return viewSize.height - getSheetExtentY(sheet);
    }

    /**
     * In vertical spread view the lower bound follows the zoom: view width 1000 at zoom 2 gives
     * 1000 - 2000 = -1000. In horizontal spread view it is content width minus view width when
     * content is narrower and the book is LTR, else 0; paged view always returns 0.
     */
    public float getScrollXLowerBound() {
        boolean spread = isSpreadView();
        float offsetX = 0.0F;
        if (spread) {
            if (bookView.verticalScroll) {
                int viewWidth = viewSize.width;
                return viewWidth - getZoomScale() * viewWidth;
            }
            float contentWidth = getLastSheetEnd() + getGapTotal();
            int viewWidth = viewSize.width;
            if (contentWidth < viewWidth && !rtl) {
                offsetX = contentWidth - viewWidth;
            }
        }
        return offsetX;
    }

    /**
     * Vertical spread: the scaled height of all sheets plus gaps; if that fits in the view the
     * bound is 0, else view height minus it, e.g. 3000 + 40 against 800 gives -2240. Horizontal
     * spread: view height times (1 - zoom). Paged vertical: the (negative) position of the last
     * sheet. Paged horizontal: 0.
     */
    public float getScrollYLowerBound() {
        float offsetY;
        if (isSpreadView()) {
            if (bookView.verticalScroll) {
                offsetY = getScaledSpanTo(getSheetCount() - 1, false) + getGapTotal();
                if (offsetY < viewSize.height) {
                    offsetY = 0;
                } else {
                    offsetY = viewSize.height - offsetY;
                }
            } else {
                offsetY = viewSize.height - getZoomScale() * viewSize.height;
            }
        } else {
            if (bookView.verticalScroll) {
                offsetY = getSheetPositionY(getSheetCount() - 1);
            } else {
                offsetY = 0;
            }
        }
        return offsetY;
    }

    public int getSheetItemCount() {
        return sheetItems.size();
    }

    /**
     * One gap between each pair of sheets: five sheets with a 10 pixel gap give 40, and a single
     * sheet gives 0.
     */
    public final int getGapTotal() {
        int gap = bookView.pageGap;
        return (getSheetCount() - 1) * gap;
    }

    /**
     * Returns a snapshot {@link BookView.PageStatus} of the page {@code index} in the {@code sheet},
     * or null if the page is not laid out and visible.
     */
    @Nullable
    public final BookView.PageStatus createPageStatus(@NonNull Sheet sheet, int index) {
        // Out-of-range indices yield null at once, before any sheet page is examined.
        final SheetItem sheetItem = getSheetItem(index);
        if (sheetItem == null) {
            return null;
        }

        final Size viewSize = this.viewSize;
        final Page[] pages = sheet.pages;
        final int pageCount = pages.length;
        Size tileReference = null;
        // The page's current size is the image size reported in the status; without a matching
        // page the result is null.
        for (int i = 0; i < pageCount; i ++) {
            Page page = pages[i];
            if (page.matchesIndex(index)) {
                tileReference = page.getCurrentSize();
                break;
            }
        }

        RectF bounds = null;
        // Bounds are taken only when a page of this sheet has a size, the matching page has
        // non-zero width and height, and that rectangle is visible on the sheet.
        if (sheet.anySized) {
            for (Page page : sheet.pages) {
                if (page.matchesIndex(index)) {
                    float width = page.getWidth();
                    float height = page.getHeight();
                    if (width == 0 || height == 0) {
                        break;
                    }
                    float x = page.getX();
                    float y = page.getY();
                    float right = x + width;
                    float bottom = y + height;
                    if (sheet.isVisible(x, y, right, bottom)) {
                        bounds = new RectF(x, y, right, bottom);
                        break;
                    }
                }
            }
        }

        // All three of view size, page size and visible bounds are required; otherwise no status
        // is produced.
        if (viewSize != null && tileReference != null && bounds != null) {
            int error = -1;
            final Image image = sheet.getPageImage(index);
            final Image[] errorImages = bookView.errorImages;
            // The error code is the position of the page's image in errorImages, compared by
            // identity, or -1 when the page shows no error image.
            if (image != null && errorImages != null) {
                for (int i = 0; i < errorImages.length; i++) {
                    if (image == errorImages[i]) {
                        error = i;
                        break;
                    }
                }
            }

            final Size imageSize = tileReference;
            final ArrayList<RectF> clickableAreas;
            final ClickableMap clickableMap = sheetItem.item.getClickableMap();
            // Only anchors that report bounds are included; without a clickable map the list is
            // empty rather than null.
            if (clickableMap != null) {
                clickableAreas = new ArrayList<>();
                for (ClickableMap.Anchor anchor : clickableMap.anchors) {
                    RectF area = anchor.getBounds();
                    if (area != null) {
                        clickableAreas.add(area);
                    }
                }
            } else {
                clickableAreas = new ArrayList<>();
            }

            return new BookView.PageStatus(sheetItem.item.getKey(), index, error, viewSize, imageSize, bounds,
                    clickableAreas, sheetItem instanceof BlankSheetItem);
        }
        return null;
    }

    @Nullable
    public BookView.PageStatus findPageStatusAt(float x, float y) {
        // Sheets are tried in array order 0, 1, 2 and the first one that yields a status wins.
        for (Sheet sheet : sheets) {
            BookView.PageStatus status = createPageStatus(sheet, sheet.findPageIndex(x, y));
            if (status != null) {
                return status;
            }
        }
        return null;
    }

    /**
     * The zoom of the whole pager is read from the current sheet (sheets[1]).
     */
    public float getZoomScale() {
        return getCurrentSheet().getScale();
    }

    /**
     * Offset of the pager from the current sheet's layout position along the scroll axis; 0 means
     * the current sheet sits exactly at its resting place.
     */
    public float getScrollOffset() {
        return bookView.verticalScroll ? getCurrentSheetOffsetY() : getCurrentSheetOffsetX();
    }

    public float getCurrentSheetOffsetX() {
        return offsetX - getSheetPositionX(getCurrentSheetIndex());
    }

    public float getCurrentSheetOffsetY() {
        return offsetY - getSheetPositionY(getCurrentSheetIndex());
    }

    /**
     * With pan enabled, pages that share a sheet index count once, so the count is the last item's
     * relative index plus 1; items with indices 0, 1, 1, 2 and firstPageIndex 0 give 3 sheets.
     * Otherwise each item is its own sheet.
     */
    public int getSheetCount() {
        if (bookView.isPanEnabled()) {
            return getRelativeSheetIndex(sheetItems.get(sheetItems.size() - 1)) + 1;
        } else {
            return sheetItems.size();
        }
    }

    /**
     * With pan enabled an unknown page index throws IllegalStateException; otherwise the page
     * index is used directly as the sheet index.
     */
    public int getSheetIndexOfPage(int pageIndex) {
        if (bookView.isPanEnabled()) {
            SheetItem sheetItem = getSheetItem(pageIndex);
            if (sheetItem == null) {
                throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
            }
            return getRelativeSheetIndex(sheetItem);
        } else {
            return pageIndex;
        }
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    @Nullable
    public final SheetItem getSheetItem(int sheetIndex) {
        if (sheetIndex >= 0 && sheetIndex < sheetItems.size()) {
            return sheetItems.get(sheetIndex);
        }
        return null;
    }

    /**
     * Returns the layout position of the sheet corresponding to the sheetIndex.
     */
    public float getSheetPositionX(int sheetIndex) {
        // Vertical scroll places every sheet at X 0. Indices outside [0, getSheetCount()) throw
        // IllegalArgumentException.
        if (!bookView.verticalScroll) {
            int sheetItemCount = getSheetCount();
            if (sheetIndex < 0 || sheetIndex >= sheetItemCount) {
                throw new IllegalArgumentException("sheetIndex=" + sheetIndex + ", sheetCount=" + sheetItemCount);
            }

            float offset;
            // Spread: starts from the total width minus the view width and subtracts the scaled
            // width of the sheets before this one in reading order. Widths 500, 600, 700 at zoom
            // 1, view 1000, gap 0, LTR give 800, 300 and -300 for sheets 0, 1 and 2.
            if (isSpreadView()) {
                offset = getLastSheetEnd() - viewSize.width;
                if ((rtl && sheetIndex + 1 < sheetItemCount) || (!rtl && sheetIndex > 0)) {
                    offset -= getSpanTo((rtl ? sheetIndex + 1 : sheetIndex - 1), rtl);
                }
            } else {
                // Paged view: one view width per sheet, counted from the end in LTR and from the
                // start in RTL; with width 1000, gap 20, three sheets LTR, sheet 0 lands at 2040,
                // sheet 1 at 1020, sheet 2 at 0.
                offset = viewSize.width * (rtl ? sheetIndex : (sheetItemCount - sheetIndex - 1));
            }

            offset += bookView.pageGap * (rtl ? sheetIndex : (sheetItemCount - sheetIndex - 1));
            return offset;
        } else {
            return 0;
        }
    }

    public float getSheetPositionY(int sheetIndex) {
        // Positions grow downward as negative numbers: paged view with height 800 and gap 20 puts
        // sheet 2 at -(1600 + 40) = -1640; spread view uses the scaled heights of the sheets
        // before it instead of view heights.
        if (bookView.verticalScroll) {
            float offset;

            if (isSpreadView()) {
                offset = 0;
                if (sheetIndex > 0) {
                    offset = getScaledSpanTo(sheetIndex - 1, false);
                }
            } else {
                offset = viewSize.height * sheetIndex;
            }

            offset += bookView.pageGap * (sheetIndex);
            return -offset;
        } else {
            return 0;
        }
    }

    /**
     * Unscaled size for the given sheet index; the store must be prepared, and the list depends on
     * the pan setting and the scale type.
     */
    @NonNull
    public final SizeF getSheetSize(int index) {
        SheetSizeStore store = this.sheetSizeStore;
        boolean panEnabled = bookView.isPanEnabled();
        BookView.ScaleType scaleType = bookView.getScaleType();
        store.checkPrepared();
        return store.getSizeList(panEnabled, scaleType).get(index);
    }

    /**
     * Sheet number counted from the first item, used wherever pan is enabled.
     */
    public final int getRelativeSheetIndex(@NonNull SheetItem item) {
        return item.index - firstPageIndex;
    }

    @Nullable
    public ClickableMap.HitTestResult hitTestClickable(float x, float y) {
        // Only the current sheet is hit tested; a page with an image set through setPageImage
        // yields no hit.
        final Sheet sheet = getCurrentSheet();
        final int pageIndex = sheet.findPageIndex(x, y);
        if (pageIndex == -1) {
            return null;
        }
        Image image = sheet.getPageImage(pageIndex);
        if (image != null) {
            return null;
        }
        final SheetItem item = getSheetItem(pageIndex);
        if (item == null) {
            return null;
        }
        final ClickableMap map = item.item.getClickableMap();
        if (map == null) {
            return null;
        }

        // Convert the view coordinates to the page's unscaled coordinates.
        PointF hitPoint = null;
        // Coordinates are mapped back only when every page of the sheet has a size. With page X
        // 100, touch X 300, scale 2 and baseScale 0.5, the divisor is 1 and the page coordinate is
        // 200.
        if (sheet.allSized) {
            for (Page page : sheet.pages) {
                if (page.matchesIndex(pageIndex)) {
                    final float s = page.getScale() * page.baseScale;
                    hitPoint = new PointF((x - page.getX()) / s, (y - page.getY()) / s);
                    break;
                }
            }
        }
        if (hitPoint == null) {
            return null;
        }

        ClickableMap.HitTestResult hitResult = null;
        // Anchors are scanned from last to first, so where shapes overlap the anchor later in the
        // list wins.
        for (int i = map.anchors.size() - 1; i >= 0; i--) {
            final ClickableMap.Anchor anchor = map.anchors.get(i);
            boolean containsPoint = false;
            for (ClickableMap.Shape shape : anchor.shapes) {
                if (shape.contains(hitPoint)) {
                    containsPoint = true;
                    break;
                }
            }
            if (containsPoint) {
                hitResult = new ClickableMap.HitTestResult(anchor);
                break;
            }
        }
        return hitResult;
    }

    /**
     * Appends blank sheet-items to the specified list based on blankPageData and returns the number of added items.
     */
    public final int appendBlankSheetItems(@NonNull List<SheetItem> items, int index, int pageIndex) {
        // blankPageData must be non-null here. Each entry whose index equals the item's list
        // position adds a blank numbered after pageIndex: two entries for position 3 with
        // pageIndex 5 add items 6 and 7 and return 2.
        int size = blankPageData.length;
        int count = 0;
        for (int i = 0; i < size; i ++) {
            BlankPageData current = blankPageData[i];
            if (index == current.index) {
                items.add(new BlankSheetItem(current.key, pageIndex + (++ count)));
            }
        }
        return count;
    }

    public final void applySheetLayout(@NonNull Sheet sheet, boolean forceUpdate) {
        // Nothing happens until isLayoutReady; this covers calls from tile callbacks before a view
        // size exists.
        if (!isLayoutReady()) {
            return;
        }
        BookView.ScaleType scaleType;
        synchronized (LOCK) {
            // Without forceUpdate the sheet's zoom is reset to 1 before the scale type is applied.
            if (!forceUpdate) {
                sheet.setZoom(1.0F);
            }

            scaleType = getAccessScaleType(sheet);
            // A scale type demanded by the first page's access settings overrides the view's own
            // scale type.
            sheet.setScaleType(scaleType != null ? scaleType : bookView.getScaleType());
            // Returning inside the lock also skips the notifications below, so a sheet with no
            // sized page reports nothing.
            if (!sheet.anySized) {
                return;
            }

            layoutSheet(sheet, forceUpdate);
        }

        // Completion is reported only for the centre sheet and only while no touch is active and
        // no animation runs.
        final boolean notifiesCompletion = sheet == sheets[1];
        bookView.onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
        if (notifiesCompletion) {
            BookView.PageManipulationCompleteNotifier notifier = bookView.pageManipulationCompleteNotifier;
            if (!notifier.touchActive && !bookView.isAnimating()) {
                notifier.notifyComplete();
            }
        }

        if (scaleType != null) {
            final PageItem pageItem = sheet.pages[0].item;
            if (pageItem != null) {
                String location = pageItem.getLocation();
                BookView.OnAccessScrollNotifier notifier = bookView.onAccessScrollNotifier;
                BookPager pager = bookView.bookPager;
                if (pager != null) {
                    BookView.AccessScrollData data = new BookView.AccessScrollData(location, scaleType);
                    // Notify now for the current page, otherwise keep it until the page gets current.
                    if (location.equals(pager.getPageLocation(bookView.getCurrentPageIndex()))) {
                        notifier.notifyPageShown(data);
                    } else {
                        notifier.pendingScrolls.put(location, data);
                    }
                }
            }
        }
    }

    /**
     * Keeps the sheet offset within [view width - extent, 0]: extent 1500, view 1000 turns -700
     * into -500 and 30 into 0.
     */
    public float clampSheetX(@NonNull Sheet sheet, float offsetX) {
        if (offsetX > 0) {
            return 0;
        }
        float min = viewSize.width - getSheetExtentX(sheet);
        if (offsetX < min) {
            return min;
        }
        return offsetX;
    }

    public void updateNeighborSheets(boolean forceUpdate) {
        // Neighbour sheets are laid out and refreshed first; the centre sheet follows after the
        // loop.
        for (Sheet sheet : sheets) {
            if (isCenterSheet(sheet)) {
                continue;
            }
            applySheetLayout(sheet, forceUpdate);
            sheet.refreshTiles();
        }
        Sheet sheet = getCurrentSheet();
        applySheetLayout(sheet, forceUpdate);
        sheet.refreshTiles();
    }

    /**
     * Same clamp as clampSheetX on the vertical axis, within [view height - extent, 0].
     */
    public float clampSheetY(@NonNull Sheet sheet, float offsetY) {
        if (offsetY > 0) {
            return 0;
        }
        float min = viewSize.height - getSheetExtentY(sheet);
        if (offsetY < min) {
            return min;
        }
        return offsetY;
    }

    public final void layoutSheet(@NonNull Sheet sheet, boolean forceUpdate) {
        // Every sheet gets the current sheet's offset from its layout position as its inset; in
        // spread view that is the whole layout.
        float offsetX = getCurrentSheetOffsetX();
        float offsetY = getCurrentSheetOffsetY();
        sheet.insetX = offsetX;
        sheet.insetY = offsetY;
        sheet.applyPagePositions();

        if (isSpreadView()) {
            return;
        }

        boolean scroll = bookView.verticalScroll;
        boolean first = false;
        // These loops only check whether the sheet is sheets[0] and sheets[2]; the centre sheet
        // takes neither branch.
        for (int i = 0; i < 1; i ++) {
            if (sheet == sheets[i]) {
                first = true;
                break;
            }
        }
        float offsetTx = 0;
        float offsetTy;
        if (!first) {
            boolean last = false;
            for (int i = 2; i < 3; i ++) {
                if (sheet == sheets[i]) {
                    last = true;
                    break;
                }
            }
            // The last sheet is right-aligned except in LTR vertical scroll; when forced it copies
            // the current sheet's X in vertical scroll or its Y in horizontal scroll, so
            // neighbours keep the same pan.
            if (last) {
                offsetTx = scroll && !rtl ? 0 : viewSize.width - getSheetExtentX(sheet);
                if (scroll && forceUpdate) {
                    offsetTx = getCurrentSheet().offsetX;
                }
                offsetTy = !scroll && forceUpdate ? getCurrentSheet().offsetY : 0;
            } else {
                // Centre sheet: when the pager offset is past its layout position (negative), or
                // exactly at it with the pending flag set by layoutSheets, it is aligned to its
                // bottom or right edge instead of 0.
                offsetTy = offsetY < 0 || (offsetY == 0 && sheet.pendingRedraw) ? viewSize.height - getSheetExtentY(sheet) : 0;
                if (offsetX < 0 || (offsetX == 0 && sheet.pendingRelayout)) {
                    offsetTx = viewSize.width - getSheetExtentX(sheet);
                }
            }
        } else {
            // First sheet: bottom-aligned in vertical scroll, right-aligned in LTR vertical
            // scroll, and when forced it copies the current sheet's offset like the last sheet.
            offsetTy = scroll ? viewSize.height - getSheetExtentY(sheet) : 0;
            if (scroll && !rtl) {
                offsetTx = viewSize.width - getSheetExtentX(sheet);
            }
            if (scroll && forceUpdate) {
                offsetTx = getCurrentSheet().offsetX;
            }
            if (!scroll && forceUpdate) {
                offsetTy = getCurrentSheet().offsetY;
            }
        }
        // The chosen offsets are clamped to the sheet's extent before the page positions are
        // recomputed.
        float clampedX = clampSheetX(sheet, offsetTx);
        float clampedY = clampSheetY(sheet, offsetTy);

        sheet.offsetX = clampedX;
        sheet.offsetY = clampedY;
        sheet.applyPagePositions();
    }

    /**
     * The lower bound is tested first, so an offset below it returns the lower bound even if the
     * upper bound is smaller.
     */
    public float clampScrollX(float offsetX) {
        float minScrollX = getScrollXLowerBound();
        if (offsetX < minScrollX) {
            return minScrollX;
        }
        float maxScrollX = getScrollXUpperBound();
        if (offsetX > maxScrollX) {
            return maxScrollX;
        }
        return offsetX;
    }

    public boolean isBlankPage(int pageIndex) {
        SheetItem item = getSheetItem(pageIndex);
        return item != null && item instanceof BlankSheetItem;
    }

    /**
     * pageIndex is stored even when layout is not ready. Starting from pending -1, index 4 stores
     * the sheet of 4 and returns true; then index 5 stores the sheet of 4 as the previous sheet
     * and returns true; 5 again returns false.
     */
    public final boolean setCurrentPageIndex(int index) {
        pageIndex = index;
        if (!isLayoutReady()) {
            return false;
        }
        if (pendingPageIndex != index) {
            currentSheetIndex = pendingPageIndex != -1 ? getSheetIndexOfPage(pendingPageIndex) :
                    getSheetIndexOfPage(index);
            pendingPageIndex = index;
            return true;
        }
        return false;
    }

    public final boolean isSpreadView() {
        return bookView.isScrollTransition();
    }

    /**
     * Only spread view is supported; other modes throw UnsupportedOperationException. Returns the
     * length of gaps lying before the given point: with gap 20 and 500-tall sheets at zoom 1, y =
     * -510 falls in the first gap and gives -520 - (-510) + 20 = 10. Past the last sheet it
     * returns the total gap.
     */
    public float getPageIndexAtOffset(float x, float y) {
        if (!isSpreadView()) {
            throw new UnsupportedOperationException();
        }
        int margin = bookView.pageGap;
        if (bookView.verticalScroll) {
            float totalHeight = 0;
            int sheetCount = getSheetCount();
            for (int i = 0; i < sheetCount; i += 1) {
                final float height = getSheetSize(i).height;
                final float heightNew = totalHeight - getZoomScale() * height;
                if (heightNew <= y) {
                    return margin * i;
                }
                float gap = margin;
                totalHeight = heightNew - gap;
                if (totalHeight <= y) {
                    return margin * i + totalHeight - y + gap;
                }
            }
        } else {
            // Horizontal sheets are walked in visual left-to-right order starting one view width
            // to the left, so LTR reads sizes in reverse.
            float left = -viewSize.width;
            int sheetCount = getSheetCount();
            for (int i = 0; i < sheetCount; i += 1) {
                final float width = getSheetSize(rtl ? i : sheetCount - i - 1).width;
                float widthNew = getZoomScale() * width + left;
                if (widthNew >= x) {
                    return margin * i;
                }
                float gap = margin;
                left = widthNew + gap;
                if (left >= x) {
                    return margin * i + x - left + gap;
                }
            }
        }
        return getGapTotal();
    }

    public final boolean isCenterSheet(@NonNull Sheet sheet) {
        return sheet == sheets[1];
    }

    /**
     * Sums heights from sheet 0 up to sheetIndex, or from sheetIndex to the last sheet when
     * reversed, then applies the zoom: heights 400, 500, 600 at zoom 2 give 1800 for (1, false)
     * and 2200 for (1, true).
     */
    public final float getScaledSpanTo(int sheetIndex, boolean reverse) {
        SheetSizeStore store = this.sheetSizeStore;
        boolean panEnabled = bookView.isPanEnabled();
        BookView.ScaleType scaleType = bookView.getScaleType();
        store.checkPrepared();
        ArrayList<SizeF> sizes = store.getSizeList(panEnabled, scaleType);
        int value = 0;
        if (reverse) {
            for (int i = sizes.size() - 1; i >= sheetIndex; i--) {
                value += sizes.get(i).height;
            }
        } else {
            for (int i = 0; i <= sheetIndex; i++) {
                value += sizes.get(i).height;
            }
        }
        return value * getZoomScale();
    }

    /**
     * Also reports a change while layout is not ready, so callers relayout instead of skipping.
     */
    public final boolean isOffsetChanged(float x, float y) {
        return offsetX != x || offsetY != y || !isLayoutReady();
    }

    /**
     * Scaled width of all sheets without gaps.
     */
    public final float getLastSheetEnd() {
        return getSpanTo(getSheetCount() - 1, false);
    }

    /**
     * A view size, a stage past LAYOUT and, in spread view, prepared sheet sizes are all required.
     */
    public boolean isLayoutReady() {
        return viewSize != null && viewerStage != null && viewerStage != BookView.ViewerStage.LAYOUT && !isSheetSizeStale();
    }

    /**
     * Same sum as getScaledSpanTo but over widths.
     */
    public final float getSpanTo(int sheetIndex, boolean reverse) {
        SheetSizeStore store = this.sheetSizeStore;
        boolean panEnabled = bookView.isPanEnabled();
        BookView.ScaleType scaleType = bookView.getScaleType();
        store.checkPrepared();
        ArrayList<SizeF> sizes = store.getSizeList(panEnabled, scaleType);
        int value = 0;
        if (reverse) {
            for (int i = sizes.size() - 1; i >= sheetIndex; i--) {
                value += sizes.get(i).width;
            }
        } else {
            for (int i = 0; i <= sheetIndex; i++) {
                value += sizes.get(i).width;
            }
        }
        return value * getZoomScale();
    }

    /**
     * Return whether the layout is ready and the current sheet has any page with a known size.
     */
    public boolean isCurrentSheetReady() {
        return isLayoutReady() && getCurrentSheet().anySized;
    }

    public void clearSheetStates() {
        for (Sheet sheet : sheets) {
            sheet.refreshTiles(false);
        }
    }

    /**
     * Before layout is ready every index counts as a change. With pan enabled, two pages of the
     * same spread share a sheet and do not count as a change.
     */
    public final boolean isPageChanged(int index) {
        return !isLayoutReady() || getSheetIndexOfPage(pageIndex) != getSheetIndexOfPage(index);
    }

    public void setCurrentSheetActive(boolean active) {
        getCurrentSheet().refreshTiles(active);
    }

    /**
     * Only spread view depends on the store's sizes, so paged view is never stale.
     */
    public final boolean isSheetSizeStale() {
        return isSpreadView() && !sheetSizeStore.prepared;
    }

    public boolean canScrollCurrentSheet(float distanceX, float distanceY) {
        boolean spread = isSpreadView();
        boolean result = false;
        // Only paged view, with layout ready and the current sheet at rest, can scroll inside the
        // sheet. A swipe off the scroll axis returns true; otherwise it checks whether the sheet
        // still has room in the swipe's direction, toward 0 for a positive distance and toward the
        // minimum for a negative one.
        if (!spread && isLayoutReady() && getScrollOffset() == 0.0F) {
            if (!bookView.isSwipeAlongAxis(distanceX, distanceY)) {
                return true;
            }
            Sheet sheet = getCurrentSheet();
            if (bookView.verticalScroll) {
                return distanceY > 0.0F ? sheet.offsetY < 0.0F : sheet.offsetY > getCurrentSheetMinScrollY();
            }
            if (distanceX > 0.0F ? sheet.offsetX < 0.0F : sheet.offsetX > getCurrentSheetMinScrollX()) {
                result = true;
            }
        }
        return result;
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        Size size = this.viewSize;
        // Nothing happens when the size is unchanged, so repeated calls with the same size do not
        // reset the stage.
        if (size == null || size.width != viewWidth || size.height != viewHeight) {

            viewSize = new Size(viewWidth, viewHeight);

            setViewerStage(BookView.ViewerStage.LAYOUT);

            for (Sheet sheet : sheets) {
                for (Page page : sheet.pages) {
                    TiledLayer layer = page.layer;
                    // Dimensions below 1 throw IllegalArgumentException while the layers are being
                    // sized.
                    if (viewWidth < 1 || viewHeight < 1) {
                        throw new IllegalArgumentException("width=" + viewWidth + ", height=" + viewHeight);
                    }
                    layer.size = new Size(viewWidth, viewHeight);
                }
            }

            SheetSizeStore store = this.sheetSizeStore;
            // Cleared before posting so isSheetSizeStale reports true in spread view until the
            // store prepares its sizes for the new view size.
            store.prepared = false;
            store.mainHandler.post(new SheetSizeStore.UpdateViewSizeRunnable(store, viewWidth, viewHeight));
        }
    }

    public boolean isPageSettled() {
        // A page is settled once it is ready and, in paged view, the current sheet is at rest.
        return isLayoutReady() && isCurrentSheetReady() && (isSpreadView() || getScrollOffset() == 0);
    }

    public void relayoutNeighborSheets() {
        for (Sheet sheet : sheets) {
            // Only paged view with keepScale relayouts neighbours, forced so their zoom matches
            // the current sheet.
            if (!isSpreadView() && bookView.keepScale && !isCenterSheet(sheet)) {
                applySheetLayout(sheet, true);
            }
        }
    }

    public int indexOfCfi(@NonNull String cfi) {
        for (int i = 0, count = getSheetItemCount(); i < count; i ++) {
            SheetItem sheetItem = getSheetItem(i);
            // String.matches treats the argument as a regular expression that must match the whole
            // cfi; the first matching item's index is returned, -1 if none.
            if (sheetItem != null && sheetItem.item.getCfi().matches(cfi)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates the list of SheetItem of this pager, inserting the blank pages.
     */
    public void createSheetItemList() {
        // Without blank page data the book's items are used as they are.
        List<SheetItem> items = book.createSheetItems();
        if (blankPageData != null) {
            ArrayList<SheetItem> calculated = new ArrayList<>(items.size() + blankPageData.length);
            int sheetIndex = 0;
            // Blank pages placed before the first page.
            for (BlankPageData data : blankPageData) {
                // Data index -1 places a blank before the first page and -2 after the last; any
                // other value places it after the item at that list position.
                if (data.index == -1) {
                    calculated.add(new BlankSheetItem(data.key, sheetIndex));
                    sheetIndex ++;
                }
            }
            int size = items.size();
            for (int i = 0; i < size; i ++) {
                SheetItem item = items.get(i);
                calculated.add(new SheetItem(item.item, item.layout, sheetIndex, item.scroll, item.orientation));

                // Example with one -1 blank and items A(0), B(1), C(1): the blank gets 0, A gets
                // 1, B and C share 2 as a spread, and the trailing counter ends at 3.
                int count = appendBlankSheetItems(calculated, i, sheetIndex);
                // A spread is joined only when no blank follows the first page; a blank between
                // them puts the second page on its own sheet.
                if (count == 0) {
                    int nextIndex = i + 1;
                    if (nextIndex < size) {
                        SheetItem nextItem = items.get(nextIndex);
                        if (item.index == nextItem.index) {
                            // A spread, sharing an index with the following page.
                            calculated.add(new SheetItem(nextItem.item, nextItem.layout, sheetIndex, nextItem.scroll, nextItem.orientation));
                            count = appendBlankSheetItems(calculated, nextIndex, sheetIndex);
                            i = nextIndex;
                        }
                    }
                }
                sheetIndex += count + 1;
            }
            // Blank pages placed after the last page.
            for (BlankPageData data : blankPageData) {
                if (data.index == -2) {
                    calculated.add(new BlankSheetItem(data.key, sheetIndex));
                    sheetIndex ++;
                }
            }
            items = calculated;
        }
        sheetItems = items;
        rtl = book.isRtl();
        // An empty item list makes get(0) throw IndexOutOfBoundsException.
        firstPageIndex = sheetItems.get(0).index;

        SheetSizeStore store = this.sheetSizeStore;
        List<SheetItem> list = this.sheetItems;
        boolean spread = isSpreadView();
        // prepared is cleared before posting so isSheetSizeStale reports true in spread view
        // until the store marks the sizes ready again.
        store.prepared = false;
        store.mainHandler.post(new SheetSizeStore.ReplaceItemsRunnable(store, list, spread));
    }

    public int indexOfKey(@NonNull String key) {
        // Exact key comparison; the first match wins, -1 if none.
        for (int i = 0, count = getSheetItemCount(); i < count; i ++) {
            SheetItem sheetItem = getSheetItem(i);
            if (sheetItem != null && key.equals(sheetItem.item.getKey())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfLocation(@NonNull String location) {
        // The argument is passed through StringUtils.stripQueryAndFragment, while stored locations
        // are compared as they are.
        location = StringUtils.stripQueryAndFragment(location);
        for (int i = 0, count = getSheetItemCount(); i < count; i ++) {
            SheetItem sheetItem = getSheetItem(i);
            if (sheetItem != null && location.equals(sheetItem.item.getLocation())) {
                return i;
            }
        }
        return -1;
    }

    public void onSheetsPrepared(boolean shouldOpenLastPage) {
        // Any running scroll or zoom is stopped first, since the layout below replaces all
        // offsets.
        bookView.abortScroll();
        bookView.abortZoom();
        // Because && binds tighter, scrollToPageInternal runs only when the first part is false;
        // if layout is ready and no reopen is requested the page is not scrolled again.
        if (isLayoutReady() && !shouldOpenLastPage || scrollToPageInternal(pageIndex)) {
            setViewerStage(BookView.ViewerStage.ARRANGING);
        }

        layoutSheets(true);
        for (Sheet sheet : sheets) {
            // Paged view relayouts each sheet with zoom reset to 1; spread view already relaid out
            // its sheets inside layoutSheets.
            if (!isSpreadView()) {
                applySheetLayout(sheet, false);
            }
            sheet.refreshTiles();
        }

        bookView.requestRender();

        // Listeners hear of a page change only when setCurrentPageIndex accepts a new index.
        if (setCurrentPageIndex(pageIndex)) {
            bookView.notifyPageChanged();
        }
        if (viewerStage == BookView.ViewerStage.ARRANGING) {
            setViewerStage(BookView.ViewerStage.READY);
        }

        BookView.SpringBackManager springBackManager = bookView.springBackManager;
        BookPager pager = bookView.bookPager;
        // The spring-back snap target follows the current sheet once the view's pager is ready.
        if (BookView.isPagerReady(pager)) {
            springBackManager.snapPage = pager.getCurrentSheetIndex();
        }
    }

    /**
     * Returns the scale type required by the accessibility settings of the sheet's first page,
     * or null if none applies. Only used for the non-spread view.
     */
    @Nullable
    public BookView.ScaleType getAccessScaleType(@NonNull Sheet sheet) {
        // Orientation limits first: a landscape-only page in portrait or a portrait-only page in
        // landscape gets no override.
        if (isSpreadView()) {
            return null;
        }

        final int firstPageIndex = sheet.getPageIndex(0);
        Size tileReference = null;
        Page[] pages = sheet.pages;
        int pageCount = pages.length;
        for (int i = 0; i < pageCount; i ++) {
            Page page = pages[i];
            if (page.matchesIndex(firstPageIndex)) {
                tileReference = page.getEffectiveSize();
                break;
            }
        }
        final SheetItem sheetItem = getSheetItem(firstPageIndex);
        if (sheetItem != null && tileReference != null) {
            if (sheetItem.orientation == AccessOrientation.LANDSCAPE && !bookView.isLandscape())  {
                return null;
            }
            if (sheetItem.orientation == AccessOrientation.PORTRAIT && bookView.isLandscape()) {
                return null;
            }
            // Example: page 1200x800 (ratio 1.5) on a 1080x1920 view (0.5625); HORIZONTAL and BOTH
            // give FIT_HEIGHT, VERTICAL needs a page ratio below the view's and gives null. Equal
            // ratios always give null.
            float pageRatio = (float) tileReference.width / tileReference.height;
            float viewRatio = (float) viewSize.width / viewSize.height;
            if (sheetItem.scroll == AccessScroll.HORIZONTAL) {
                if (pageRatio > viewRatio) {
                    return BookView.ScaleType.FIT_HEIGHT;
                }
            } else if (sheetItem.scroll == AccessScroll.VERTICAL) {
                if (pageRatio < viewRatio) {
                    return BookView.ScaleType.FIT_WIDTH;
                }
            } else if (sheetItem.scroll == AccessScroll.BOTH){
                if (pageRatio > viewRatio) {
                    return BookView.ScaleType.FIT_HEIGHT;
                } else if (pageRatio < viewRatio) {
                    return BookView.ScaleType.FIT_WIDTH;
                }
            }
        }
        return null;
    }

    public final boolean scrollToPageInternal(int pageIndex) {
        // Returns false when no view size is known, so setCurrentPage keeps the index for later.
        if (viewSize == null) {
            return false;
        }
        // Stale spread sizes send the stage back to LAYOUT and request new sizes; the scroll is
        // abandoned.
        if (isSheetSizeStale()) {
            setViewerStage(BookView.ViewerStage.LAYOUT);
            SheetSizeStore store = this.sheetSizeStore;
            store.mainHandler.post(new SheetSizeStore.RequestSizesRunnable(store));
            return false;
        }

        float x;
        float y;
        synchronized (LOCK) {
            if (isSpreadView()) {
                // Spread view always opens a page at zoom 1.
                setSheetScale(1.0F);
            }

            // The page index is clamped to [0, item count - 1]; 99 with 40 items becomes 39.
            if (pageIndex < 0) {
                pageIndex = 0;
            } else if (pageIndex >= getSheetItemCount()) {
                pageIndex = getSheetItemCount() - 1;
            }
            int sheetIndex = getSheetIndexOfPage(pageIndex);
            // The min edges are used: left alignment in LTR, right in RTL, top vertically.
            x = clampScrollX(getSheetX(sheetIndex, true));
            y = getSheetY(sheetIndex, true);
            float lowerBoundY = getScrollYLowerBound();
            if (y < lowerBoundY) {
                y = lowerBoundY;
            } else if (y > 0) {
                y = 0;
            }

            // In paged view nothing moves when neither offset nor page changed, yet the method
            // still returns true.
            if (isSpreadView() || isOffsetChanged(x, y) || this.pageIndex != pageIndex) {
                applyScrollPosition(x, y, pageIndex, true);
            }
            return true;
        }
    }

    /**
     * Opens the page; without a laid-out view it is kept as the page the next layout opens.
     */
    public void setCurrentPage(int pageIndex) {
        if (!scrollToPageInternal(pageIndex)) {
            this.pageIndex = pageIndex;
        }
    }

    public float getCurrentSheetExtentY() {
        return getSheetExtentY(getCurrentSheet());
    }

    /**
     * Places the three sheets around the current sheet index and binds their pages.
     */
    public final void layoutSheets(boolean forceMove) {
        // Before layout is ready every sheet is emptied rather than laid out.
        if (!isLayoutReady()) {
            for (Sheet sheet : sheets) {
                sheet.clearPages();
            }
            return;
        }
        if (!isSpreadView()) {
            for (Sheet sheet : sheets) {
                // Only the centre sheet gets pending flags; neighbours are reset to false.
                boolean edgeSheet = isCenterSheet(sheet);
                boolean leftEnabled = false;
                if (edgeSheet) {
                    final SheetItem item = getSheetItem(pageIndex);
                    if (item == null) {
                        throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
                    }
                    if (forceMove) {
                        // The case of page preparing and binding.
                        SheetLayout layout = bookView.isPanEnabled() ? item.layout : SheetLayout.CENTER;
                        // When opening a page, right-hand spread pages, or centred pages in RTL,
                        // set the flag that makes layoutSheet align the sheet to its right edge.
                        leftEnabled = layout == SheetLayout.RIGHT || (layout == SheetLayout.CENTER && rtl);
                    } else {
                        // The case of page scrolling.
                        boolean indexForward = getCurrentSheetIndex() == currentSheetIndex - 1;
                        leftEnabled = rtl ? !indexForward : indexForward;
                    }
                }
                sheet.pendingRelayout = leftEnabled;

                boolean invertEdgeSheet = false;
                if (edgeSheet) {
                    if (getSheetItem(pageIndex) == null) {
                        throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
                    }
                    boolean scroll = bookView.verticalScroll;
                    boolean indexForward = getCurrentSheetIndex() == currentSheetIndex - 1;
                    // Only a scroll back in vertical scroll sets the flag that makes layoutSheet
                    // bottom-align the sheet.
                    invertEdgeSheet = !forceMove && scroll && indexForward;
                }
                sheet.pendingRedraw = invertEdgeSheet;
            }
        }
        int sheetIndex = getCurrentSheetIndex();

        // The current sheet always gets the current index at origin 0.
        placeSheet(sheets[1], sheetIndex, 0, 0, 0, 0);

        boolean scroll = bookView.verticalScroll;
        if (isSpreadView()) {
            // With three sheets the loop below runs once; the centre size gives the first
            // neighbour's spread offset.
            SizeF size = getSheetSize(sheetIndex);
            int sheetItemCount = getSheetCount();
            float firstOffsetX;
            float lastOffsetY;
            if (scroll) {
                lastOffsetY = size.height;
                firstOffsetX = 0;
            } else {
                firstOffsetX = size.width;
                lastOffsetY = 0;
            }
            float firstOffsetY = 0;
            float lastOffsetX = 0;
            float gapY = 0;
            float gapX = 0;
            for (int i = 1; i < sheets.length - 1; i ++) {
                int nextIndex = sheetIndex + i;
                SizeF nextSize = nextIndex < sheetItemCount ? getSheetSize(nextIndex) : null;
                int prevIndex = sheetIndex - i;
                SizeF prevSize = prevIndex >= 0 ? getSheetSize(prevIndex) : null;
                if (scroll) {
                    firstOffsetY -= prevSize != null ? prevSize.height : 0;
                    gapY += (float) bookView.pageGap;
                } else {
                    if (rtl) {
                        lastOffsetX -= nextSize != null ? nextSize.width : 0;
                    } else {
                        lastOffsetX -= prevSize != null ? prevSize.width : 0;
                    }
                    gapX += (float) bookView.pageGap;
                }
                // Example LTR horizontal: current width 600, previous width 500, gap 20 places
                // sheets[2] at base -500 with origin -20 and sheets[0] at base 600 with origin
                // +20.
                placeSheet(sheets[i + 1], !rtl && !scroll ? prevIndex : nextIndex, -gapX, gapY, lastOffsetX, lastOffsetY);
                placeSheet(sheets[1 - i], !rtl && !scroll ? nextIndex : prevIndex, gapX, -gapY, firstOffsetX, firstOffsetY);
                if (scroll) {
                    lastOffsetY += nextSize != null ? nextSize.height : 0;
                } else {
                    firstOffsetX += rtl ? (prevSize != null ? prevSize.width : 0) : (nextSize != null ? nextSize.width : 0);
                }
            }
            // Spread sheets are laid out with forced updates so their zoom is kept.
            updateNeighborSheets(true);
            return;
        }
        float sheetStepX;
        float sheetStepY;
        if (scroll) {
            sheetStepY = viewSize.height + bookView.pageGap;
            sheetStepX = 0;
        } else {
            sheetStepX = viewSize.width + bookView.pageGap;
            sheetStepY = 0;
        }
        for (int i = 1; i < sheets.length - 1; i ++) {
            // Example LTR horizontal with width 1000 and gap 20: sheets[2] shows the previous
            // index at X -1020 and sheets[0] the next index at X +1020.
            int sheetIndexNext = (rtl || scroll) ? sheetIndex + i : sheetIndex - i;
            float factor = i;
            placeSheet(sheets[i + 1], sheetIndexNext, -sheetStepX * factor, sheetStepY * factor, 0, 0);
            int sheetIndexPrev = (rtl || scroll) ? sheetIndex - i : sheetIndex + i;
            placeSheet(sheets[1 - i], sheetIndexPrev, sheetStepX * factor, -sheetStepY * factor, 0, 0);
        }
    }

    /**
     * The taller of the scaled view height and the tallest page: scale 1.5 on an 800 view gives
     * 1200 unless a page is taller.
     */
    public float getSheetExtentY(@NonNull Sheet sheet) {
        float height = viewSize.height;
        return Math.max(sheet.getScale() * height, sheet.getMaxHeight(false));
    }

    public void scrollBy(float distanceX, float distanceY) {
        // Offsets move opposite to the scroll distance; Y is kept between the lower bound and 0.
        float offsetX = this.offsetX - distanceX;
        float offsetY = this.offsetY - distanceY;
        offsetX = clampScrollX(offsetX);
        float lowerBoundY = getScrollYLowerBound();
        if (offsetY < lowerBoundY) {
            offsetY = lowerBoundY;
        } else if (offsetY > 0) {
            offsetY = 0;
        }

        // In paged view an unchanged position is ignored; spread view always goes on so the sheet
        // window can follow.
        if (!isSpreadView() && !isOffsetChanged(offsetX, offsetY)) {
            return;
        }

        int sheetIndex;
        if (!isSpreadView()) {
            float sheetSpan;
            float firstPosition;
            float position;
            if (bookView.verticalScroll) {
                sheetSpan = viewSize.height + bookView.pageGap;
                firstPosition = getSheetPositionY(0);
                position = offsetY - sheetSpan / 2.0F;
            } else {
                sheetSpan = viewSize.width + bookView.pageGap;
                firstPosition = getSheetPositionX(0);
                position = (rtl ? -offsetX : offsetX) - sheetSpan / 2.0F;
            }
            // Picks the sheet nearest the view centre. LTR horizontal, three sheets, width 1000,
            // gap 20: span 1020, sheet 0 at 2040, offsetX 1500 gives position 990 and (2040 - 990)
            // / 1020 truncated to 1.
            sheetIndex = (int) ((firstPosition - position) / sheetSpan);
        } else {
            int sheetCount = getSheetCount();
            int margin = bookView.pageGap;
            float gap = margin;
            float halfMargin = gap / 2.0F;
            int i;
            if (bookView.verticalScroll) {
                float top = offsetY - viewSize.height / 2.0F;
                float itemEnd = 0;
                for (i = 0; i < sheetCount; i++) {
                    float height = getSheetSize(i).height;
                    float scaledHeight = getZoomScale() * height;
                    // A sheet is chosen when the point half a view above the offset falls within
                    // its scaled height widened by half a gap on each side.
                    if (top <= itemEnd + halfMargin && top > itemEnd - scaledHeight - halfMargin) {
                        break;
                    }
                    itemEnd -= scaledHeight + gap;
                }
            } else {
                int lastIndex = sheetCount - 1;
                float contentWidth = getSpanTo(lastIndex, false) + lastIndex * margin;
                float viewWidth = viewSize.width;
                float center = viewWidth / 2.0F + offsetX;
                float startX;
                // Narrow content is centred, so the walk starts at the centring margin.
                if (viewWidth <= contentWidth) {
                    startX = 0;
                } else {
                    startX = (viewWidth - contentWidth) / 2.0F;
                }
                for (i = 0; i < sheetCount; i++) {
                    float width = getSheetSize(rtl ? i : sheetCount - i - 1).width;
                    float scaledWidth = getZoomScale() * width;
                    if (center >= startX - halfMargin && center < startX + scaledWidth + halfMargin) {
                        break;
                    }
                    startX += scaledWidth + gap;
                }
                // The walk went in visual order, so LTR indices are flipped back to reading order.
                if (!rtl) {
                    i = sheetCount - i - 1;
                }
            }

            // If no sheet matched, the loop ends with i equal to the count and the index is
            // clamped to the last sheet.
            if (i < 0) {
                sheetIndex = 0;
            } else if (i >= sheetCount) {
                sheetIndex = sheetCount - 1;
            } else {
                sheetIndex = i;
            }
        }

        // Jumps ahead by the difference between the wanted sheet and the item's sheet: relative
        // indices 0, 1, 1, 2, 3 wanting sheet 2 start at item 2 (sheet 1), jump to item 3 (sheet
        // 2) and return 3.
        if (bookView.isPanEnabled()) {
            // Convert the sheet index to the index of its first sheet item.
            final int sheetItemCount = getSheetItemCount();
            int itemIndex = sheetIndex;
            while (true) {
                if (itemIndex >= sheetItemCount) {
                    throw new IllegalArgumentException("sheetIndex=" + sheetIndex);
                }
                SheetItem item = getSheetItem(itemIndex);
                if (item == null || sheetIndex < getRelativeSheetIndex(item)) {
                    throw new IllegalStateException("Incorrect order of SheetItems");
                }
                if (sheetIndex == getRelativeSheetIndex(item)) {
                    sheetIndex = itemIndex;
                    break;
                }
                itemIndex += (sheetIndex - getRelativeSheetIndex(item));
            }
        }

        if (bookView.isPanEnabled() && isPageChanged(sheetIndex)) {
            float diffX = this.offsetX - offsetX;
            float diffY = this.offsetY - offsetY;
            // Unless the move goes in one of the three listed directions, landing on a spread
            // selects its second page.
            if (!((rtl && diffX < 0) || (!rtl && diffX > 0) || diffY > 0)) {
                SheetItem itemStart = getSheetItem(sheetIndex);
                SheetItem itemEnd = getSheetItem(sheetIndex + 1);
                if (itemStart != null && itemEnd != null && itemStart.index == itemEnd.index) {
                    sheetIndex = sheetIndex + 1;
                }
            }
        }

        applyScrollPosition(offsetX, offsetY, sheetIndex, false);
    }

    public float getCurrentSheetX() {
        return getCurrentSheet().offsetX;
    }

    /**
     * Clamping is optional; without it the caller's offsets are applied unchanged to the current
     * sheet.
     */
    public void setScrollPosition(float offsetX, float offsetY, boolean checkBounds) {
        if (checkBounds) {
            offsetX = clampSheetX(getCurrentSheet(), offsetX);
            offsetY = clampSheetY(getCurrentSheet(), offsetY);
        }

        Sheet sheet = getCurrentSheet();
        int transferredIndex = -1;
        synchronized (LOCK) {
            sheet.offsetX = offsetX;
            sheet.offsetY = offsetY;
            sheet.applyPagePositions();

            // The page crossing the horizontal center of the layer becomes the current page.
            if (sheet.anySized) {
                // The first sized page whose span covers the horizontal centre of its layer
                // becomes current: with a 1000-wide layer the centre is 500, and a page at X 300
                // with width 400 covers it.
                for (Page page : sheet.pages) {
                    Size layerSize = page.layer.size;
                    float width = page.getWidth();
                    if (layerSize == null || width == 0) {
                        continue;
                    }

                    float position = page.getX();
                    float x = layerSize.width / 2.0F;
                    if (position <= x && position + width >= x) {
                        transferredIndex = page.index;
                        break;
                    }
                }
            }
        }
        if (transferredIndex != -1) {
            if (setCurrentPageIndex(transferredIndex)) {
                bookView.notifyPageChanged();
            }
        }
    }

    public float getCurrentSheetY() {
        return getCurrentSheet().offsetY;
    }

    /**
     * Only the first sheet containing the page is changed; every matching page slot in it gets the
     * image.
     */
    public void setPageImage(int pageIndex, @Nullable Image image) {
        for (Sheet sheet : sheets) {
            if (!sheet.containsIndex(pageIndex)) {
                continue;
            }
            for (Page page : sheet.pages) {
                if (page.matchesIndex(pageIndex)) {
                    page.image = image;
                }
            }
            break;
        }
    }

    public float getCurrentSheetExtentX() {
        return getSheetExtentX(getCurrentSheet());
    }

    /**
     * Places the specified sheet on the position of the view based on the given sheet index and binds its pages.
     *
     * @param sheet The target Sheet instance to be placed
     * @param index The sheet index the place is calculated from
     * @param originX The x-offset of the sheet to be placed
     * @param originY The y-offset of the sheet to be placed
     * @param spreadOffsetX The x-offset of the sheet in the spread view
     * @param spreadOffsetY The y-offset of the sheet in the spread view
     */
    public final void placeSheet(@NonNull Sheet sheet, int index, float originX, float originY, float spreadOffsetX, float spreadOffsetY) {
        float baseWidth;
        float baseHeight;
        // Spread view uses the stored sheet size; with FIT_CENTER the height is the view height.
        // Indices outside the sheet range fall back to the view size.
        if (isSpreadView() && 0 <= index && index < getSheetCount()) {
            SizeF size = getSheetSize(index);
            baseWidth = size.width;
            if (bookView.getScaleType() != BookView.ScaleType.FIT_CENTER) {
                baseHeight = size.height;
            } else {
                baseHeight = viewSize.height;
            }
        } else {
            baseWidth = viewSize.width;
            baseHeight = viewSize.height;
        }
        // The size found here is the sheet's view size, which its layout, scale and bounds read; its offset in the
        // spread view is its base, which the sheet scales with its zoom (Sheet.getBaseLeft, getBaseTop). The inset
        // is the current sheet's offset that layoutSheet gives every sheet.
        sheet.viewWidth = baseWidth;
        sheet.viewHeight = baseHeight;
        sheet.originX = originX;
        sheet.originY = originY;
        sheet.baseWidth = spreadOffsetX;
        sheet.baseHeight = spreadOffsetY;

        // Without pan each item is its own sheet at the same index, so the second slot is always
        // cleared.
        if (!bookView.isPanEnabled()) {
            SheetItem item = getSheetItem(index);
            if (item == null) {
                sheet.clearPages();
                return;
            }
            bindSheetItem(sheet, item, 0, index);
            sheet.clearPage(1);
            if (item instanceof BlankSheetItem) {
                boolean relayout = isSpreadView() || bookView.keepScale;
                applySheetLayout(sheet, relayout);
            }
            return;
        }

        int size = getSheetItemCount();
        // Items are skipped ahead by the sheet difference, as in scrollBy; passing the wanted
        // sheet or running out clears the sheet.
        for (int i = index; i < size;) {
            SheetItem item = getSheetItem(i);
            if (item == null || index < getRelativeSheetIndex(item)) {
                sheet.clearPages();
                return;
            }
            if (index == getRelativeSheetIndex(item)) {
                bindSheetItem(sheet, item, 0, i);
                // A blank page takes the whole sheet and is relaid out at once.
                if (item instanceof BlankSheetItem) {
                    sheet.clearPage(1);
                    boolean relayout = isSpreadView() || bookView.keepScale;
                    applySheetLayout(sheet, relayout);
                    return;
                }
                int nextIndex = i + 1;
                SheetItem nextItem = getSheetItem(nextIndex);
                // The next item joins slot 1 only when it has the same sheet index.
                if (nextItem != null && index == getRelativeSheetIndex(nextItem)) {
                    bindSheetItem(sheet, nextItem, 1, nextIndex);
                } else {
                    sheet.clearPage(1);
                }
                return;
            }
            i += index - getRelativeSheetIndex(item);
        }
        sheet.clearPages();
    }

    /**
     * The wider of the scaled view width and the sheet's content width.
     */
    public float getSheetExtentX(@NonNull Sheet sheet) {
        float width = viewSize.width;
        return Math.max(sheet.getScale() * width, sheet.getContentWidth(false));
    }

    /**
     * Binds the page data of the given index to the page at the given position of the sheet.
     *
     * @param sheet The sheet the page belongs to
     * @param item The target page data
     * @param pageIndex The position of the page in the sheet
     * @param index The index of the page to be represented
     */
    public final void bindSheetItem(@NonNull Sheet sheet, @NonNull SheetItem item, int pageIndex, int index) {
        if (item instanceof BlankSheetItem) {
            Size size = viewSize;
            SheetLayout layout = SheetLayout.CENTER;
            // A blank page resets the sheet's offsets and gets the view size with centred layout
            // and no item.
            sheet.resetOffsets();
            Page page = sheet.pages[pageIndex];
            synchronized (page) {
                page.state = Page.ContentState.BLANK;
                page.index = index;
                page.size = size;
                page.layout = layout;
                page.itemId = null;
                page.item = null;
                page.bounds = null;
                page.baseScale = 1.0F;
                page.offsetX = 0.0F;
                page.offsetY = 0.0F;
                page.image = null;
                page.handler.post(new Page.ResetLayerRunnable(page));
            }
        } else {
            Size sheetSize;
            if (isSpreadView()) {
                SheetSizeStore store = this.sheetSizeStore;
                // Spread view needs prepared sizes; paged view binds without a size until the tile
                // loader reports one.
                store.checkPrepared();
                sheetSize = store.sizes[index];
            } else {
                sheetSize = null;
            }

            final PageItem pageItem = item.item;
            final SheetLayout layout = bookView.isPanEnabled() ? item.layout : SheetLayout.CENTER;
            Page page = sheet.pages[pageIndex];
            boolean match;
            synchronized (page) {
                // An existing binding is kept when index, key, size and layout all match, so its
                // loaded tiles and offsets survive.
                if (page.index == index && page.itemId != null && pageItem.getKey().equals(RamenKey.extractKey(page.itemId))
                        && (sheetSize == page.size || (sheetSize != null && sheetSize.equals(page.size))) && layout == page.layout) {
                    // Already bound to the same item; keep its state.
                    match = true;
                } else {
                    match = false;
                    page.state = Page.ContentState.PENDING_ITEM;
                    page.index = index;
                    page.item = pageItem;
                    page.size = sheetSize;
                    page.bounds = sheetSize != null ? new Rect(0, 0, sheetSize.width, sheetSize.height) : null;
                    page.layout = layout;
                    page.baseScale = 1.0F;
                    page.offsetX = 0.0F;
                    page.offsetY = 0.0F;
                    page.image = null;
                    // This id format is what the tiling listener splits on the first underscore to
                    // recover the page index.
                    String itemId = page.itemId = index + "_" + pageItem.getKey();
                    page.handler.post(new Page.LoadItemRunnable(page, itemId));
                }
            }
            // Sheet offsets are reset only when a page was rebound.
            if (!match) {
                sheet.resetOffsets();
            }
        }
    }

    @NonNull
    public List<Integer> getVisiblePageIndices() {
        ArrayList<Integer> list = new ArrayList<>(2);
        // Spread view reports hit indices from all three sheets; paged view reports only the
        // current sheet's two slots. Negative indices are skipped.
        if (isSpreadView()) {
            for (Sheet sheet : sheets) {
                final int firstPageIndex = sheet.getHitIndex(0);
                if (firstPageIndex >= 0) {
                    list.add(firstPageIndex);
                }
                final int secondPageIndex = sheet.getHitIndex(1);
                if (secondPageIndex >= 0) {
                    list.add(secondPageIndex);
                }
            }
        } else {
            final Sheet sheet = getCurrentSheet();
            final int index1 = sheet.getPageIndex(0);
            if (index1 >= 0) {
                list.add(index1);
            }
            final int index2 = sheet.getPageIndex(1);
            if (index2 >= 0) {
                list.add(index2);
            }
        }
        // Falls back to the stored page index when no sheet reports a page.
        if (list.isEmpty()) {
            list.add(pageIndex);
        }
        return list;
    }

    public final void applyScrollPosition(float offsetX, float offsetY, int pageIndex, boolean forceLayout) {
        // Read before the offsets change, so it reflects whether the current sheet was at rest.
        boolean mainScaling = getScrollOffset() == 0;
        boolean pageChanged;
        synchronized (LOCK) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;

            boolean sheetChanged = isPageChanged(pageIndex);
            if (!sheetChanged && (!forceLayout || this.pageIndex == pageIndex)) {
                pageChanged = false;
            } else {
                if (sheetChanged) {
                    Sheet[] sheetArray = sheets;
                    // Forward means a larger index in vertical scroll or RTL, a smaller one in LTR
                    // horizontal.
                    boolean forwardSheet = bookView.verticalScroll || rtl ? this.pageIndex < pageIndex : this.pageIndex > pageIndex;
                    // Rearrange the [0, 1:current, 2] sheets before updating the current index.
                    if (sheetArray.length >= 2) {
                        // Forward turns [a, b, c] into [b, c, a] and backward into [c, a, b]; the
                        // sheet already bound to the new index becomes sheets[1], so bindSheetItem
                        // can keep its state.
                        if (forwardSheet) {
                            // Shift the first to the last.
                            Sheet s = sheetArray[0];
                            for (int i = 0; i < sheetArray.length - 1; i++) {
                                sheetArray[i] = sheetArray[i + 1];
                            }
                            sheetArray[sheetArray.length - 1] = s;
                        } else {
                            // Shift the last to the first.
                            Sheet s = sheetArray[sheetArray.length - 1];
                            for (int i = sheetArray.length - 1; i > 0; i--) {
                                sheetArray[i] = sheetArray[i - 1];
                            }
                            sheetArray[0] = s;
                        }
                    }
                }
                // Must follow the rotation, since layoutSheets reads the new current index to
                // place the rotated sheets.
                pageChanged = setCurrentPageIndex(pageIndex);
                layoutSheets(forceLayout);
            }
            // Paged view with the sheet at rest relayouts neighbours, and the centre too when
            // forced, keeping zoom only with keepScale.
            if (mainScaling && !isSpreadView()) {
                for (Sheet sheet : sheets) {
                    if (!forceLayout && isCenterSheet(sheet)) {
                        continue;
                    }
                    applySheetLayout(sheet, bookView.keepScale);
                }
            }
            float offsetX2 = getCurrentSheetOffsetX();
            float offsetY2 = getCurrentSheetOffsetY();
            // Every sheet gets the new current-sheet offset so all page positions move together.
            for (Sheet sheet : sheets) {
                sheet.insetX = offsetX2;
                sheet.insetY = offsetY2;

                sheet.applyPagePositions();
            }
        }

        // Notifications are sent outside the lock.
        bookView.onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
        if (pageChanged) {
            bookView.notifyPageChanged();
        }
    }

    @NonNull
    public List<BookView.PageStatus> getPageStatuses() {
        ArrayList<BookView.PageStatus> list = new ArrayList<>();
        // Each sheet contributes up to two statuses, one per page slot.
        for (Sheet sheet : sheets) {
            BookView.PageStatus status1 = createPageStatus(sheet, sheet.getPageIndex(0));
            if (status1 != null) {
                list.add(status1);
            }
            BookView.PageStatus status2 = createPageStatus(sheet, sheet.getPageIndex(1));
            if (status2 != null) {
                list.add(status2);
            }
        }
        return list;
    }

    public void setSheetScale(float scale) {
        synchronized (LOCK) {
            // Spread view and keepScale zoom all three sheets together; otherwise only the current
            // sheet changes.
            if (isSpreadView() || bookView.keepScale) {
                for (Sheet sheet : sheets) {
                    sheet.setZoom(scale);
                }
            } else {
                getCurrentSheet().setZoom(scale);
            }
        }
    }

    @NonNull
    public final Sheet getCurrentSheet() {
        return sheets[1];
    }

    public final void setViewerStage(@NonNull BookView.ViewerStage state) {
        final BookView.ViewerStage previous = viewerStage;
        viewerStage = state;
        // The stage changes at once, but the view is told on its main handler and only when the
        // stage differs.
        if (previous != state) {
            BookView view = this.bookView;
            BookPager pager = view.bookPager;
            view.mainHandler.post(new ViewerStageRunnable(view, pager, state));
        }
    }

    public int getCurrentSheetIndex() {
        // With pan enabled the sheet is looked up from the page; otherwise the page index is the
        // sheet index.
        return bookView.isPanEnabled() ? getSheetIndexOfPage(pageIndex) : pageIndex;
    }

    public void startTiling() {
        if (!tilingStarted) {
            TileLoader loader = this.tileLoader;
            // Old dispatchers are shut down before new ones fill the array: with counts 2, 2, 3,
            // slots 0-1 load sizes, 2-3 load tiles and 4-6 prefetch.
            loader.shutdown();
            int sizeDispatcherEnd = loader.params.sizeDispatcherCount;
            int i;
            for (i = 0; i < sizeDispatcherEnd; i++) {
                loader.dispatchers[i] = new SizeDispatcher(loader.listener, loader.sizeQueue);
                loader.dispatchers[i].start();
            }
            int tileDispatcherEnd = sizeDispatcherEnd + loader.params.tileDispatcherCount;
            for (; i < tileDispatcherEnd; i++) {
                loader.dispatchers[i] = new TileDispatcher(loader.listener, loader.loadQueue, loader.bitmapPools, 8);
                loader.dispatchers[i].start();
            }
            int prefetchDispatcherEnd = tileDispatcherEnd + loader.params.prefetchDispatcherCount;
            for (; i < prefetchDispatcherEnd; i++) {
                loader.dispatchers[i] = new TileDispatcher(loader.listener, loader.prefetchQueue, loader.bitmapPools);
                loader.dispatchers[i].start();
            }
        }
        tilingStarted = true;
    }
}
