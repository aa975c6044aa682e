/*
 * Renders a book through a BookPager with fixed-function GL10/GL11 calls and turns touch input
 * into scrolling, flinging, pinch zooming and sheet changes. Touch events go from onTouchEvent
 * into a ScaleGestureDetector and a GestureDetector, whose listeners either move the pager
 * directly or start the shared OverScroller, which computeScroll then applies step by step.
 * BookRenderer runs on the GL thread and reads the same pager; code that changes sheets holds
 * BookPager.LOCK, and GL work from other threads goes through glHandler, which parks it until
 * onSurfaceCreated provides a context. Notifier objects compare the pager's page statuses and zoom
 * with the values they last reported, so listeners hear only of real changes, and results reach
 * the main thread through mainHandler. Until setContent has created and initialised a pager,
 * frames show only the background colour and the load indicator.
 */
package jp.welvimex.android.chogazo.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.chogazo.core.util.GlPaint;
import jp.welvimex.android.ramen.GlHandler;
import jp.welvimex.android.ramen.GlRunnable;
import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileInfo;
import jp.welvimex.android.ramen.TiledLayer;
import jp.welvimex.android.ramen.TiledTextures;

/**
 * A GLSurfaceView that draws the content of a {@link Book}.
 * Call {@link #setContent(Book, int)} to specify the content.
 */
public class BookView extends GLSurfaceView {

    /**
     * Receives sheet-change results: notifyPageChanged calls onPageChanged, while the two edge
     * callbacks come from flings, which pass true as the last argument, and from movePage, which
     * passes false.
     */
    public interface OnPageChangedListener {
        /**
         * Callback to notify that page has changed.
         *
         * @param index index of the currently opened page.
         * @param pages Indices of displayed pages. If the area is displayed only one page, list has one index, otherwise list has two indices.
         * @param first is on the first sheet of the loaded book
         * @param last is on the last sheet of the loaded book
         */
        void onPageChanged(int index, @NonNull List<Integer> pages, boolean first, boolean last);

        /**
         * Callback to notify that it came to move after the last page.
         */
        void onMoveToAfterLastPage(@NonNull ProgressionDirection direction, boolean esc);

        /**
         * Callback to notify that it came to move before first page.
         */
        void onMoveToBeforeFirstPage(@NonNull ProgressionDirection direction, boolean esc);
    }

    /**
     * Called on the main thread by ViewerStageRunnable, and only while the pager that posted the
     * stage is still the view's current pager.
     */
    public interface ViewerStageChangeListener {
        void onStageChanged(@NonNull ViewerStage stage);
    }

    /**
     * Called from notifyPageChanged when a pending AccessScrollData exists for the current page
     * key; the two flags are derived from that entry's scale type, so at most one of them is true.
     */
    public interface OnAccessScrollListener {
        void onPageShown(@NonNull String key, boolean fitWidth, boolean fitHeight);
    }

    /**
     * Fed by PageManipulationCompleteNotifier after a touch release, a pinch end or a finished
     * scroller run: onZoomComplete when the zoom differs from the last reported one, otherwise
     * onScrollComplete when the statuses changed.
     */
    public interface PageManipulationCompleteListener {
        void onScrollComplete(@NonNull List<PageStatus> statuses);

        void onZoomComplete(@NonNull List<PageStatus> statuses);
    }

    /**
     * Called by OnDrawingAreaChangedNotifier only when the page statuses differ, in page index or
     * drawing area, from the list it last delivered.
     */
    public interface OnDrawingAreaChangedListener {
        void onDrawingAreaChanged(@NonNull List<PageStatus> statuses);
    }

    /**
     * Posted through OnPageDrawRunnable each time the current sheet's readiness flips, plus once
     * after the notifier is created: onPageDrawFinished when it became ready, onPageDrawMiss when
     * it stopped being ready.
     */
    public interface OnDrawListener {
        void onPageDrawFinished();

        void onPageDrawMiss();
    }

    /**
     * Each value passed is getZoomLevel(), which is the pager's zoom scale, or 1 when no laid-out
     * pager exists.
     */
    public interface PinchGestureListener {
        void onPinch(float zoom);

        void onPinchBegin(float zoom);

        void onPinchEnd(float zoom);
    }

    /**
     * Events are forwarded from GestureListener unchanged; the gesture listener returns true for
     * single and double taps whether or not a listener is set.
     */
    public interface TapEventListener {
        void onDoubleTap(@NonNull MotionEvent e);

        void onLongPress(@NonNull MotionEvent e);

        void onSingleTapConfirmed(@NonNull MotionEvent e);
    }

    /**
     * Instances are held in errorListeners, a set backed by ConcurrentHashMap, so adding and
     * iterating from different threads does not throw ConcurrentModificationException.
     */
    public interface OnErrorListener {
        void onError(@NonNull CgvError error, int pageIndex);
    }

    /**
     * Chosen by GestureListener.detectScrollDirection: one axis must exceed twice the other to
     * pick HORIZONTAL or VERTICAL. With lockScrollDirection set, the other axis of each scroll or
     * fling is zeroed; FREE zeroes nothing.
     */
    public enum TouchScrollDirection {
        FREE,
        HORIZONTAL,
        VERTICAL
    }

    public enum ViewerStage {
        LAYOUT,
        ARRANGING,
        READY
    }

    /**
     * Read in onDrawFrame. PER_PART draws each sheet's border and pages at once and skips the
     * per-page readiness check; PER_LAYER also draws border and pages at once but waits for every
     * page before drawing the shadow, tiles and gutter; ALL_AT_ONCE draws the border only once all
     * pages are ready, and calls drawPages without a border for a sheet that is not ready.
     */
    public enum PageDrawingStyle {
        PER_PART,
        PER_LAYER,
        ALL_AT_ONCE
    }

    /**
     * Derived by getProgressionDirection: TOP_TO_BOTTOM whenever verticalScroll is set, otherwise
     * from the book's isRtl().
     */
    public enum ProgressionDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM
    }

    /**
     * FLICK allows page turns by fling in onFling, SWIPE allows dragging between sheets in
     * onScroll, FLICK_AND_SWIPE allows both and DISABLE neither. Both checks apply only outside
     * SCROLL transitions, and only when the current sheet cannot scroll further in that direction.
     */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    /**
     * SCROLL treats all sheets as one continuous strip moved through pager.scrollBy, and it
     * switches several branches of gesture handling. SLIDE and NONE move sheet by sheet; NONE
     * makes flings and movePage jump with a duration of 0 and turns off swipe dragging in
     * onScroll.
     */
    public enum PageTransitionAnimation {
        SLIDE,
        SCROLL,
        NONE
    }

    /**
     * While the transition is SCROLL, getScaleType ignores the stored value and derives one from
     * the scroll axis and orientation.
     */
    public enum ScaleType {
        FIT_CENTER,
        FIT_WIDTH,
        FIT_HEIGHT
    }

    /**
     * Posted from onPause; when it runs on the GL thread it clears glContext, so later GlRunnables
     * are parked in pendingGlRunnables until the next onSurfaceCreated.
     */
    public class GlPauseRunnable implements GlRunnable {
        @Override
        public void run(@NonNull GL10 gl) {
            glContext = null;
        }
    }

    /**
     * GL-thread side of the view: it reads settings and the pager that the main thread writes,
     * taking a local copy of bookPager each time so one frame works with one pager.
     */
    public class BookRenderer implements GLSurfaceView.Renderer {

        /**
         * Converts the 0–255 channels to 0–1 floats and always clears with full alpha, ignoring
         * the colour's own alpha; defaultBackgroundColor (235, 235, 245), for example, becomes
         * about 0.92, 0.92, 0.96.
         */
        public final void clearBackground(GL10 gl, @ColorInt int color) {
            gl.glClearColor(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f, 1.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        }

        // ****************************************************** //
        // *********** GLSurfaceView.Renderer Methods *********** //
        // ****************************************************** //

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Publishing the context here is what lets glHandler run posted runnables straight
            // away instead of parking them.
            glContext = gl;

            // The cast requires the context object to implement GL11, which the buffer-object
            // calls below need.
            final GL11 gl11 = (GL11) gl;

            // The quad's vertex data is uploaded once per surface into a static vertex buffer that
            // every textured draw then reads through the pointers set below.
            FloatBuffer vertices = Ramen.createFloatBuffer(Ramen.QUAD_VERTICES);
            gl11.glEnable(GL10.GL_TEXTURE_2D);
            gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Each vertex is five floats, a 20-byte stride: three position floats at byte 0 and
            // two texture coordinates at byte 12, and the buffer size in bytes is the float count
            // times 4.
            int[] buffers = new int[1];
            gl11.glGenBuffers(1, buffers, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffers[0]);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GL11.GL_STATIC_DRAW);
            gl11.glVertexPointer(3, GL10.GL_FLOAT, 20, 0);
            gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 20, 12);
            // Unbinding afterwards does not detach the pointers, because GL keeps the buffer that
            // was bound when each pointer was set.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            // Source-alpha blending lets textures with transparency, such as the shadow, the
            // indicator and the highlight stroke, show what lies beneath them.
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // Executes the pending gl runnables.
            for (GlRunnable r : pendingGlRunnables) {
                // Runnables parked while no context existed are queued again through glHandler;
                // because glContext is now set, they run with it rather than being parked again.
                glHandler.post(r);
            }
            pendingGlRunnables.clear();

            // A new surface comes with a new context, so the indicator, shadow and error image
            // textures are loaded again right away with this gl.
            deleteTextures(gl, loadIndicator, shadow);
            deleteTextures(gl, errorImages);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The size is stored for main-thread code such as zoom centring and spring-back; it
            // stays null until the first surface change.
            surfaceSize = new Size(width, height);
            gl.glViewport(0, 0, width, height);
            // A local copy is used because the main thread may replace bookPager at any time.
            final BookPager e = bookPager;
            if (e == null) {
                requestRender();
                return;
            }
            e.setViewSize(width, height);
            // Sheet preparation runs on the main thread; the identity check drops the work if
            // another pager was installed between posting and running.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final BookPager p = bookPager;
                    if (p == e) {
                        p.onSheetsPrepared(false);
                    }
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // One snapshot of the pager is used for the whole frame.
            BookPager pager = bookPager;
            if (isPagerReady(pager)) {
                // Clear gl canvas with backgroundColor.
                clearBackground(gl, backgroundColor);
                // Each sheet's state is saved while holding BookPager.LOCK, the lock that pinch
                // and zoom code hold while changing sheets, so the save sees one consistent set of
                // values.
                synchronized (BookPager.LOCK) {
                    for (Sheet sheet : pager.sheets) {
                        sheet.saveState();
                    }
                }
                // View settings are read once per frame, so a change made mid-frame takes effect
                // on the next frame.
                BookView view = pager.bookView;
                LoadIndicator indicator = view.loadIndicator;
                Shadow shadow = view.shadow;
                Gutter gutter = view.gutter;
                PageDrawingStyle style = view.pageDrawingStyle;
                int layoutColor = view.pageLayoutAreaBackgroundColor;
                boolean indicatorDrawn = false;
                for (Sheet sheet : pager.sheets) {
                    if (sheet.getBounds() == null) {
                        continue;
                    }
                    // For the two progressive styles the border and pages are drawn before it is
                    // known whether the sheet's pages are ready.
                    if (style != PageDrawingStyle.ALL_AT_ONCE) {
                        sheet.drawBorder(gl, layoutColor);
                        sheet.drawPages(gl);
                    }
                    // Unless drawn part by part, a sheet is drawn only when all of its pages are ready.
                    boolean pagesReady = sheet.allSized;
                    // For PER_PART this loop is skipped and allSized alone decides. Otherwise a
                    // page counts as ready when it is empty, blank, or has both a layer size and
                    // an image; any other page is ready only if it is an item whose tiled layer is
                    // RUNNING and flagged ready.
                    if (pagesReady && style != PageDrawingStyle.PER_PART) {
                        for (Page page : sheet.pages) {
                            boolean pageReady;
                            if (!page.isEmpty() && !page.isBlank()
                                    && (page.layer.size == null || page.getImage() == null)) {
                                pageReady = page.isItem()
                                        && page.layer.loadState == TiledLayer.TileLoadState.RUNNING
                                        && page.layer.ready;
                            } else {
                                pageReady = true;
                            }
                            if (!pageReady) {
                                pagesReady = false;
                                break;
                            }
                        }
                    }
                    // A ready sheet gets shadow, tiles and gutter and then continues to the next
                    // sheet, so the load indicator is drawn only over sheets that are not ready.
                    if (pagesReady) {
                        if (style == PageDrawingStyle.ALL_AT_ONCE) {
                            sheet.drawBorder(gl, layoutColor);
                            sheet.drawPages(gl);
                        }
                        // The shadow box starts at the smallest base x and y of the non-empty
                        // pages and spans the sheet's total width and largest height; when both
                        // pages are empty the origin falls back to 0, 0.
                        if (shadow != null) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                            Size size = sheet.getLayerSize();
                            // Every sheet is read here as having at least two pages, at indexes 0
                            // and 1.
                            Page first = sheet.pages[0];
                            Page second = sheet.pages[1];
                            float left;
                            if (!first.isEmpty() && !second.isEmpty()) {
                                left = Math.min(first.getBaseX(), second.getBaseX());
                            } else if (!first.isEmpty()) {
                                left = first.getBaseX();
                            } else if (!second.isEmpty()) {
                                left = second.getBaseX();
                            } else {
                                left = 0.0f;
                            }
                            float top;
                            if (!first.isEmpty() && !second.isEmpty()) {
                                top = Math.min(first.getBaseY(), second.getBaseY());
                            } else if (!first.isEmpty()) {
                                top = first.getBaseY();
                            } else if (!second.isEmpty()) {
                                top = second.getBaseY();
                            } else {
                                top = 0.0f;
                            }
                            float width = sheet.getTotalWidth(true);
                            float height = sheet.getMaxHeight(true);
                            // The shadow is skipped while the layer size is unknown, the sheet has
                            // no positive area, or the shadow texture has not been loaded yet (id
                            // 0).
                            if (size != null && !(width <= 0.0f) && !(height <= 0.0f) && shadow.getTextureId() != 0) {
                                // Corners.
                                Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                        shadow.shadowBounds[4], shadow.shadowRects[4],
                                        left - shadow.shadowSize, top - shadow.shadowSize, 1.0f);
                                float right = left + width;
                                Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                        shadow.shadowBounds[5], shadow.shadowRects[5],
                                        right, top - shadow.shadowSize, 1.0f);
                                float bottom = top + height;
                                Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                        shadow.shadowBounds[6], shadow.shadowRects[6],
                                        right, bottom, 1.0f);
                                Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                        shadow.shadowBounds[7], shadow.shadowRects[7],
                                        left - shadow.shadowSize, bottom, 1.0f);
                                // Top and bottom edges.
                                for (float remaining = width; remaining > 1.0f; remaining -= shadow.shadowBounds[1].width()) {
                                    RectF topPart = shadow.shadowBounds[1];
                                    RectF bottomPart = shadow.shadowBounds[3];
                                    RectF topTexture = shadow.shadowRects[1];
                                    RectF bottomTexture = shadow.shadowRects[3];
                                    if (remaining < shadow.shadowBounds[1].width()) {
                                        topPart = new RectF(0.0f, 0.0f, remaining, shadow.shadowBounds[1].height());
                                        topTexture = new RectF(shadow.shadowRects[1].left, shadow.shadowRects[1].top,
                                                shadow.shadowRects[1].left + remaining, shadow.shadowRects[1].bottom);
                                        bottomTexture = new RectF(shadow.shadowRects[3].left, shadow.shadowRects[3].top,
                                                shadow.shadowRects[3].left + remaining, shadow.shadowRects[3].bottom);
                                        // The cropped bottom piece reuses the cropped top bounds,
                                        // so it takes its height from slice 1.
                                        bottomPart = topPart;
                                    }
                                    float edgeY = top - shadow.shadowSize;
                                    float edgeX = width - remaining + left;
                                    Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                            topPart, topTexture, edgeX, edgeY, 1.0f);
                                    Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                            bottomPart, bottomTexture, edgeX, bottom, 1.0f);
                                }
                                // Left and right edges.
                                for (float remaining = height; remaining > 1.0f; remaining -= shadow.shadowBounds[0].height()) {
                                    RectF leftPart = shadow.shadowBounds[0];
                                    RectF rightPart = shadow.shadowBounds[2];
                                    RectF leftTexture = shadow.shadowRects[0];
                                    RectF rightTexture = shadow.shadowRects[2];
                                    if (remaining < shadow.shadowBounds[0].height()) {
                                        leftPart = new RectF(0.0f, 0.0f, shadow.shadowBounds[0].width(), remaining);
                                        leftTexture = new RectF(shadow.shadowRects[0].left, shadow.shadowRects[0].top,
                                                shadow.shadowRects[0].right, shadow.shadowRects[0].top + remaining);
                                        rightTexture = new RectF(shadow.shadowRects[2].left, shadow.shadowRects[2].top,
                                                shadow.shadowRects[2].right, shadow.shadowRects[2].top + remaining);
                                        // The cropped right piece reuses the cropped left bounds,
                                        // so it takes its width from slice 0.
                                        rightPart = leftPart;
                                    }
                                    float edgeX = left - shadow.shadowSize;
                                    float edgeY = height - remaining + top;
                                    Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                            leftPart, leftTexture, edgeX, edgeY, 1.0f);
                                    Ramen.drawTextureWithRectFs(gl, shadow.getTextureId(), shadow.getBitmapWidth(), size,
                                            rightPart, rightTexture, right, edgeY, 1.0f);
                                }
                            }
                        }
                        // Each of the first two pages draws its base tile and then every loaded
                        // tile level; drawn becomes true if any of these draws returns true.
                        for (int i = 0; i < 2; i++) {
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                            Page page = sheet.pages[i];
                            boolean drawn = false;
                            if (page.isItem()) {
                                TiledLayer layer = page.layer;
                                if (layer.loadState == TiledLayer.TileLoadState.RUNNING && layer.ready) {
                                    Size imageSize = layer.size;
                                    PointF position = layer.offset;
                                    float x = position.x;
                                    float y = position.y;
                                    float scale = layer.scale;
                                    TileInfo baseTile = layer.baseTile;
                                    if (baseTile != null) {
                                        drawn = Ramen.drawTextureWithRects(gl, layer.textureIds[0], baseTile.size, imageSize,
                                                baseTile.imageRect, baseTile.tileRect, x, y, scale);
                                    }
                                    // Levels are drawn from the highest index down to 0, so tiles
                                    // at lower level indexes are painted over those at higher
                                    // ones.
                                    for (int level = layer.levels.length - 1; level >= 0; level--) {
                                        TiledTextures textures = layer.levels[level];
                                        if (textures != null) {
                                            int length = textures.textureIds.length;
                                            for (int j = 0; j < length; j++) {
                                                TileInfo info = textures.tiles[j];
                                                drawn |= Ramen.drawTextureWithRects(gl, textures.textureIds[j], info.size, imageSize,
                                                        info.imageRect, info.tileRect, x, y, scale);
                                            }
                                        }
                                    }
                                }
                            }
                            if (drawn) {
                                int index = sheet.pages[i].index;
                                if (index != -1) {
                                    for (Highlight highlight : pager.highlights) {
                                        if (index != 0 || sheet.getPageImage(index) != null) {
                                            continue;
                                        }
                                        float imageWidth = 0.0f;
                                        if (sheet.allSized) {
                                            for (Page other : sheet.pages) {
                                                if (other.matchesIndex(index)) {
                                                    imageWidth = other.getWidth(true) * other.zoom;
                                                    break;
                                                }
                                            }
                                        }
                                        float pageWidth = 0.0f;
                                        if (sheet.allSized) {
                                            for (Page other : sheet.pages) {
                                                if (other.matchesIndex(index)) {
                                                    pageWidth = other.getWidth(true);
                                                    break;
                                                }
                                            }
                                        }
                                        float pageHeight = 0.0f;
                                        if (sheet.allSized) {
                                            for (Page other : sheet.pages) {
                                                if (other.matchesIndex(index)) {
                                                    pageHeight = other.getHeight(true);
                                                    break;
                                                }
                                            }
                                        }
                                        if (imageWidth != 0.0f && pageWidth != 0.0f && pageHeight != 0.0f) {
                                            throw null;
                                        }
                                    }
                                }
                            }
                        }
                        // The gutter goes at the inner edge of a spread: the right edge (base x +
                        // width) of a LEFT-layout page, or the left edge of a RIGHT-layout page.
                        // Pages with zero width or with the sheet's full width are skipped, and
                        // the first page that draws a gutter ends the loop.
                        if (gutter != null) {
                            RectF rect = sheet.getBounds();
                            if (rect == null) {
                                continue;
                            }
                            float totalWidth = sheet.getTotalWidth(true);
                            for (Page page : sheet.pages) {
                                float width = page.getWidth(true);
                                if (width != 0.0f && !(width >= totalWidth)) {
                                    SheetLayout layout = page.layout;
                                    if (layout == SheetLayout.LEFT) {
                                        gutter.drawGutter(gl, sheet.getLayerSize(), page.getBaseX() + width, rect.top,
                                                sheet.getScale(true), totalWidth);
                                        break;
                                    }
                                    if (layout == SheetLayout.RIGHT) {
                                        gutter.drawGutter(gl, sheet.getLayerSize(), page.getBaseX(), rect.top,
                                                sheet.getScale(true), totalWidth);
                                        break;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    if (style == PageDrawingStyle.ALL_AT_ONCE) {
                        sheet.drawPages(gl);
                    }
                    // The indicator is drawn at the sheet's last left and top position, sized to
                    // its layer; indicatorDrawn records whether any sheet drew it this frame.
                    if (indicator != null) {
                        Size size = sheet.getLayerSize();
                        boolean drawn;
                        if (size == null) {
                            drawn = false;
                        } else {
                            // Reset blend color.
                            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                            drawn = indicator.draw(gl, size, sheet.lastLeft, sheet.lastTop, size.width, size.height);
                        }
                        indicatorDrawn |= drawn;
                    }
                }
                // The frame index advances once per rendered frame and wraps at frames × speed;
                // with 8 frames and speed 3 it cycles through 0 to 23.
                if (indicator != null) {
                    // Update frame index.
                    indicator.frameIndex = ++indicator.frameIndex % (indicator.frames.length * indicator.speed);
                }
                // With RENDERMODE_WHEN_DIRTY nothing draws the next frame on its own, so the
                // indicator animation is kept going by asking for another render.
                if (indicatorDrawn) {
                    requestRenderIfIdle();
                }
                // The link highlight is drawn after all sheets so it lies on top; its stroke is 2
                // density-independent pixels multiplied by the zoom level, e.g. density 3 at zoom
                // 2 gives a 12-pixel line.
                LinkHighlightManager manager = linkHighlightManager;
                LinkHighlightData highlight = manager.highlight;
                // A colour of 0 turns the highlight off, as does a missing surface size.
                if (highlight != null && surfaceSize != null && manager.color != 0) {
                    GlPaint paint = new GlPaint();
                    paint.color = manager.color;
                    float lineWidth = manager.density * 2.0f;
                    paint.strokeWidth = getZoomLevel() * lineWidth;
                    paint.style = GlPaint.Style.STROKE;
                    Gl.drawRect(gl, surfaceSize, highlight.rect, paint);
                }
            } else {
                // Clear gl canvas with backgroundColor.
                if (pageDrawingStyle != PageDrawingStyle.ALL_AT_ONCE && pageLayoutAreaBackgroundColor != 0) {
                    clearBackground(gl, pageLayoutAreaBackgroundColor);
                } else {
                    clearBackground(gl, backgroundColor);
                }

                // LoadIndicator animation.
                final LoadIndicator b = loadIndicator;
                if (b != null) {
                    // Reset blend color.
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    Size s = surfaceSize;
                    b.draw(gl, s, 0.0f, 0.0f, s.width, s.height);
                    // Update frame index.
                    b.frameIndex = ++b.frameIndex % (b.frames.length * b.speed);
                    // Asks for the next frame so the indicator keeps animating until the pager is
                    // laid out.
                    requestRenderIfIdle();
                }
            }

            // Runs after every frame; the notifier itself decides whether readiness changed.
            onPageDrawNotifier.notifyPageDraw();
        }
    }

    /**
     * Works out after each frame whether the current sheet is fully loaded, and posts a
     * notification only when that answer changes.
     */
    public class OnPageDrawNotifier {
        /**
         * Three states: null before the first report, so the first frame always posts, then TRUE
         * or FALSE for the last readiness that was posted.
         */
        public Boolean lastDrawState;

        void notifyPageDraw() {
            boolean ready = false;
            BookPager p = bookPager;
            if (p != null) {
                Sheet sheet = p.getCurrentSheet();
                // Ready requires a laid-out pager, a current sheet whose pages are all sized, and
                // every non-empty, non-blank page with a layer load state whose ordinal is 2, 4 or
                // 5.
                if (p.isLayoutReady() && sheet.allSized) {
                    boolean allSettled = true;
                    for (Page page : sheet.pages) {
                        int state;
                        if (!page.isEmpty() && !page.isBlank()
                                && (state = page.layer.loadState.ordinal()) != 2 && state != 4 && state != 5) {
                            allSettled = false;
                            break;
                        }
                    }
                    ready = allSettled;
                }
            }
            // Posts only when ready differs from the last posted value. Assigning the primitive
            // autoboxes through Boolean.valueOf, which returns the shared TRUE and FALSE
            // instances, so these identity comparisons work.
            if (!(ready && lastDrawState == Boolean.TRUE) && !(!ready && lastDrawState == Boolean.FALSE)) {
                lastDrawState = ready;
                // The pager is passed along so OnPageDrawRunnable can drop the message if the
                // content was replaced before it runs.
                mainHandler.post(new OnPageDrawRunnable(BookView.this, p, ready));
            }
        }
    }

    /**
     * Reports page statuses to onDrawingAreaChangedListener, skipping calls whose statuses match
     * the last delivered list.
     */
    public class OnDrawingAreaChangedNotifier {
        /**
         * Null means nothing has been delivered yet, so the next call always goes through; setting
         * a listener and creating a pager both reset it.
         */
        public List<PageStatus> lastStatuses = null;

        public void notifyDrawingAreaChanged() {
            BookPager p = bookPager;
            if (p == null) {
                return;
            }
            List<PageStatus> statuses = p.getPageStatuses();
            if (lastStatuses != null && isSamePageStatusList(statuses, lastStatuses)) {
                return;
            }
            // Remove highlight if its status is moved or removed.
            LinkHighlightManager m = linkHighlightManager;
            LinkHighlightData hl = m.highlight;
            // The link highlight stays only if some current status has the same page index and an
            // equal drawing area, that is, if its page has neither moved nor left the screen.
            if (hl != null) {
                PageStatus current = hl.pageStatus;
                boolean found = false;
                for (PageStatus s : statuses) {
                    if (s.pageIndex == current.pageIndex && s.drawingArea.equals(current.drawingArea)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    m.clearHighlight();
                }
            }
            OnDrawingAreaChangedListener l = onDrawingAreaChangedListener;
            if (l != null) {
                l.onDrawingAreaChanged(statuses);
            }
            // The list is stored even when no listener is set, so a later identical list is still
            // suppressed.
            lastStatuses = statuses;
        }
    }

    /**
     * Reports the end of a scroll or zoom once touch and animations have stopped, comparing
     * against the zoom and statuses it last reported.
     */
    public class PageManipulationCompleteNotifier {
        /**
         * Set by onTouchEvent while a finger is down; computeScroll holds back its completion
         * report while this is true.
         */
        public boolean touchActive;
        public List<PageStatus> lastPageStatuses = null;
        /**
         * Starts at 0 and is reset to 0, so unless the pager reports a zoom of 0, the first report
         * after a reset is onZoomComplete.
         */
        public float lastZoom = 0.0f;

        public final void notifyComplete() {
            BookPager p = bookPager;
            PageManipulationCompleteListener l = pageManipulationCompleteListener;
            if (p == null || l == null) {
                return;
            }
            List<PageStatus> pageStatuses = p.getPageStatuses();
            float zoom = p.getZoomScale();
            // A change in zoom takes precedence, so a gesture that changed both zoom and position
            // is reported only as a zoom.
            if (zoom != lastZoom) {
                l.onZoomComplete(pageStatuses);
            } else if (!isSamePageStatusList(pageStatuses, lastPageStatuses)) {
                l.onScrollComplete(pageStatuses);
            }
            // Both values are stored even when neither callback fired.
            lastPageStatuses = pageStatuses;
            lastZoom = zoom;
        }

        public final void resetZoomIfNeeded() {
            BookPager p = bookPager;
            // Zoom on a blank page is returned to 1 about the surface centre; passing
            // adjustHorizontal true is what lets zoomAt proceed on a blank page.
            if (p != null && p.isBlankPage(getCurrentPageIndex()) && isZoomed()) {
                zoomAt(surfaceSize.width / 2.0f, surfaceSize.height / 2.0f, 1.0f, false, true);
            }
        }
    }

    /**
     * Holds AccessScrollData by page key until that page becomes current.
     */
    public class OnAccessScrollNotifier {
        /**
         * Entries are consumed by notifyPageChanged, which removes each one as it is reported, and
         * they are all dropped by createPager.
         */
        public HashMap<String, AccessScrollData> pendingScrolls = new HashMap<>();

        public void notifyPageShown(@NonNull AccessScrollData scrollData) {
            OnAccessScrollListener l = onAccessScrollListener;
            if (l == null) {
                return;
            }
            // The flags follow the stored scale type: FIT_WIDTH sets only fitWidth, FIT_HEIGHT
            // only fitHeight, and FIT_CENTER neither.
            l.onPageShown(scrollData.key, scrollData.scaleType == ScaleType.FIT_WIDTH, scrollData.scaleType == ScaleType.FIT_HEIGHT);
        }
    }

    /**
     * Holds the link rectangle shown while a finger rests on a clickable area, and the colour and
     * density used to stroke it.
     */
    public class LinkHighlightManager {
        public final float density;
        /**
         * Default stroke colour: orange at alpha 128, about half transparent; setLinkRectColor
         * replaces it, and 0 stops the stroke from being drawn.
         */
        public @ColorInt int color = Color.argb(128, 255, 153, 0);
        public LinkHighlightData highlight;

        public LinkHighlightManager(@NonNull Context context) {
            density = context.getResources().getDisplayMetrics().density;
        }

        /**
         * The next frame then omits the rectangle; while an animation runs, frames are already
         * being requested, so no extra render is asked for.
         */
        public void clearHighlight() {
            highlight = null;
            requestRenderIfIdle();
        }
    }

    /**
     * A link rectangle in surface pixels, together with the page status it was computed from, so
     * it can be dropped once that page moves.
     */
    public static class LinkHighlightData {
        public final PageStatus pageStatus;
        public final RectF rect;

        public LinkHighlightData(@NonNull PageStatus pageStatus, @NonNull RectF rect) {
            this.pageStatus = pageStatus;
            this.rect = rect;
        }
    }

    /**
     * Handles pinch zoom; baseScale and startFocus are set at the start of a pinch in
     * sheet-by-sheet mode and used by every later step of that pinch.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        public final PointF startFocus = new PointF();
        public float baseScale;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            BookPager p = bookPager;
            if (!isPagerReady(p) || !p.isPageSettled()) {
                return false;
            }
            if (p.isBlankPage(getCurrentPageIndex())) {
                return false;
            }
            if (zoomAnimation.isAnimating()) {
                return false;
            }
            if (!isScrollTransition()) {
                // Outside SCROLL mode, an offset between sheets of up to 30 pixels either way is
                // passed to scrollPagerBy before the pinch starts; a larger offset refuses the
                // pinch.
                float e = p.getScrollOffset();
                if (e > 30.0f || e < -30.0f) {
                    return false;
                }
                scrollPagerBy(e, e);
                baseScale = p.getZoomScale();
                // startFocus is the sheet origin relative to the focus point. For example, a sheet
                // at x −100 with focus x 300 gives −400; zooming from 1 to 2 with the same focus
                // puts the sheet at −800 + 300 = −500, keeping content point 400 under the finger.
                startFocus.set(p.getCurrentSheetX() - detector.getFocusX(), p.getCurrentSheetY() - detector.getFocusY());
            }

            // The pinch-begin callback fires in both modes.
            PinchGestureListener l = pinchGestureListener;
            if (l != null) {
                l.onPinchBegin(getZoomLevel());
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            BookPager p = bookPager;
            // Returning true marks the event as handled, so ScaleGestureDetector measures the next
            // scale factor from this event and the movement made while ignored is dropped.
            if (!isPagerReady(p) || !p.isPageSettled()) {
                return true;
            }
            if (zoomAnimation.isAnimating()) {
                return true;
            }
            float oldZoom = p.getZoomScale();
            // The scale factor is relative to the previous accepted event, so it multiplies the
            // current zoom; 4.8 × 1.1 = 5.28 is clamped to maxScale (5 by default).
            float newZoom = detector.getScaleFactor() * oldZoom;
            // Pushing further past a bound already reached changes nothing and is ignored before
            // any work is done.
            if (newZoom > maxScale && p.getZoomScale() == maxScale) {
                return true;
            }
            if (newZoom < 1.0f && p.getZoomScale() == 1.0f) {
                return true;
            }
            if (newZoom > maxScale) {
                newZoom = maxScale;
            }
            if (newZoom < 1.0f) {
                newZoom = 1.0f;
            }

            // Sheets are resized under the same lock the renderer takes while saving sheet state.
            synchronized (BookPager.LOCK) {
                if (isScrollTransition()) {
                    // In SCROLL mode the focus point is taken relative to the pager offset and
                    // adjusted by the value getPageIndexAtOffset returns: added to y when
                    // scrolling vertically, or subtracted from x with the surface width added
                    // otherwise.
                    float newX = p.offsetX - detector.getFocusX();
                    float newY = p.offsetY - detector.getFocusY();
                    float overflowedY = p.getPageIndexAtOffset(newX, newY);
                    // Handles overflowing between sheets.
                    if (verticalScroll) {
                        newY += overflowedY;
                    } else {
                        newX = newX - overflowedY + surfaceSize.width;
                    }
                    float scale = newZoom / p.getZoomScale();
                    p.setSheetScale(newZoom);
                    // Moves by (1 − scale) times the adjusted point; for example, x = −200 with
                    // scale 1.5 moves by 100.
                    p.scrollBy(newX - newX * scale, newY - scale * newY);
                    // Every sheet refreshes its tiles, since all of them were rescaled.
                    for (Sheet s : p.sheets) {
                        s.refreshTiles(true);
                    }
                } else {
                    // In sheet-by-sheet mode the scale is measured from the zoom at pinch start,
                    // so each step places the sheet from the same startFocus.
                    float scale = newZoom / baseScale;
                    float newX = startFocus.x * scale + detector.getFocusX();
                    float newY = startFocus.y * scale + detector.getFocusY();
                    p.setSheetScale(newZoom);
                    p.setScrollPosition(newX, newY, true);
                    p.setCurrentSheetActive(true);
                }
                // Sheets next to the current one are laid out again to match its new size.
                p.relayoutNeighborSheets();
            }

            // Renders directly rather than through requestRenderIfIdle, so each pinch step is
            // shown even while the scroller is running.
            requestRender();
            onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();

            PinchGestureListener l = pinchGestureListener;
            if (l != null) {
                l.onPinch(getZoomLevel());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The blank-page zoom reset runs before the completion report, so that report already
            // carries the reset zoom.
            pageManipulationCompleteNotifier.resetZoomIfNeeded();
            pageManipulationCompleteNotifier.notifyComplete();

            PinchGestureListener l = pinchGestureListener;
            if (l != null) {
                l.onPinchEnd(getZoomLevel());
            }
        }
    }

    /**
     * Turns drags into pager scrolling and flings into scroller flings or sheet changes, and
     * forwards taps to tapEventListener.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The axis chosen for the current touch; onDown resets it, and the first scroll or fling
         * fills it in when it is null.
         */
        public TouchScrollDirection scrollDirection;

        @Override
        public boolean onDown(MotionEvent e) {
            // Unzoomed content starts as FREE, so axis locking never applies to it; zoomed content
            // starts undecided so its first movement picks an axis.
            scrollDirection = isZoomed() ? null : TouchScrollDirection.FREE;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TapEventListener l = tapEventListener;
            if (l != null) {
                l.onSingleTapConfirmed(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            TapEventListener l = tapEventListener;
            if (l != null) {
                l.onDoubleTap(e);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollDirection == null) {
                scrollDirection = detectScrollDirection(distanceX, distanceY);
            }
            // When locked, movement across the chosen axis is discarded for the whole gesture.
            if (lockScrollDirection) {
                if (scrollDirection == TouchScrollDirection.HORIZONTAL) {
                    distanceY = 0.0f;
                } else if (scrollDirection == TouchScrollDirection.VERTICAL) {
                    distanceX = 0.0f;
                }
            }

            BookPager p = bookPager;
            // Scrolling is ignored while the pager is not ready or a zoom animation runs, though
            // the axis has already been decided.
            if (!isPagerReady(p) || zoomAnimation.isAnimating()) {
                return true;
            }

            // Three cases: SCROLL mode moves the whole strip; a sheet that can still scroll moves
            // within itself; otherwise the drag moves between sheets, if swiping is allowed and
            // transitions are animated.
            if (isScrollTransition()) {
                scrollPagerBy(distanceX, distanceY);
            } else if (p.canScrollCurrentSheet(-distanceX, -distanceY)) {
                // The distances are previous minus current finger position, so they are subtracted
                // to make the sheet follow the finger.
                float x = p.getCurrentSheetX() - distanceX;
                float y = p.getCurrentSheetY() - distanceY;
                p.setScrollPosition(x, y, true);
                p.setCurrentSheetActive(false);
                requestRender();
            } else {
                boolean enabled = pageChangingGesture == PageChangingGesture.FLICK_AND_SWIPE || pageChangingGesture == PageChangingGesture.SWIPE;
                boolean animate = !(pageTransitionAnimation == PageTransitionAnimation.NONE);
                if (enabled && animate) {
                    float scroll = p.getScrollOffset();
                    float dx = verticalScroll ? distanceY : distanceX;
                    // A drag that would carry the sheet offset across zero is shortened to the
                    // offset, so it stops on the sheet boundary; for example, an offset of 10 with
                    // a movement of 25 scrolls by 10 instead.
                    if ((scroll > 0.0f && scroll - dx < 0.0f) ||
                            (scroll < 0.0f && scroll - dx > 0.0f)) {
                        if (verticalScroll) {
                            distanceY = scroll;
                        } else {
                            distanceX = scroll;
                        }
                    }
                    scrollPagerBy(distanceX, distanceY);
                }
            }

            // Notified after every scroll event, even one that moved nothing; the notifier drops
            // unchanged statuses.
            onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scrollDirection == null) {
                scrollDirection = detectScrollDirection(velocityX, velocityY);
            }
            if (lockScrollDirection) {
                if (scrollDirection == TouchScrollDirection.HORIZONTAL) {
                    velocityY = 0.0f;
                } else if (scrollDirection == TouchScrollDirection.VERTICAL) {
                    velocityX = 0.0f;
                }
            }
            BookPager p = bookPager;
            if (!isPagerReady(p) || zoomAnimation.isAnimating()) {
                return true;
            }

            // In SCROLL mode a fling along the axis that pushes against an edge already reached is
            // reported to the listener instead of flinging. Right-to-left books swap the
            // horizontal signs, so a leftward fling there meets the leading edge.
            boolean toEdge = false;
            boolean fromEdge = false;
            if (isScrollTransition()) {
                // Checks whether the content already reaches an edge and the fling goes beyond it.
                if (isSwipeAlongAxis(velocityX, velocityY)) {
                    if (verticalScroll) {
                        toEdge = (velocityY > 0.0f && isAtLeadingEdge());
                        fromEdge = (velocityY < 0.0f && isAtTrailingEdge());
                    } else {
                        if (p.rtl) {
                            toEdge = velocityX < 0.0f && isAtLeadingEdge();
                            fromEdge = velocityX > 0.0f && isAtTrailingEdge();
                        } else {
                            toEdge = (velocityX > 0.0f && isAtLeadingEdge());
                            fromEdge = (velocityX < 0.0f && isAtTrailingEdge());
                        }
                    }
                }
                // Notifies for edges.
                if (toEdge) {
                    OnPageChangedListener l = onPageChangedListener;
                    if (l != null) {
                        l.onMoveToBeforeFirstPage(getProgressionDirection(), true);
                    }
                } else if (fromEdge) {
                    OnPageChangedListener l = onPageChangedListener;
                    if (l != null) {
                        l.onMoveToAfterLastPage(getProgressionDirection(), true);
                    }
                } else {
                    flingPages(velocityX, velocityY);
                }
            } else if (p.canScrollCurrentSheet(velocityX, velocityY)) {
                // Simply flings if current content can scroll.
                flingPages(velocityX, velocityY);
            } else {
                // A fling turns a sheet only if flicking is enabled, the motion runs mainly along
                // the axis, and its speed is at least 10% of the device's maximum fling velocity;
                // with a maximum of 8000 px/s, a 700 px/s fling is ignored.
                boolean enabled = pageChangingGesture == PageChangingGesture.FLICK_AND_SWIPE || pageChangingGesture == PageChangingGesture.FLICK;
                if (enabled && isSwipeAlongAxis(velocityX, velocityY)) {
                    float minSpeed = 0.1f;
                    if ((!verticalScroll && (Math.abs(velocityX) / maxFlingVelocity) < minSpeed)
                            || (verticalScroll && (Math.abs(velocityY) / maxFlingVelocity) < minSpeed)) {
                        return true;
                    }
                    // When the sheet is already offset mid-swipe, only a fling in the direction of
                    // that offset moves to a neighbour; a fling back leaves the index unchanged,
                    // so the sheet animates back into place. Without an offset the velocity alone
                    // decides, with right-to-left reversing the horizontal step.
                    float overflowX = p.getCurrentSheetOffsetX();
                    float overflowY = p.getCurrentSheetOffsetY();
                    int nextIndex = p.getCurrentSheetIndex();
                    if (overflowX != 0.0f || overflowY != 0.0f) {
                        if (overflowX > 0.0f && velocityX > 0.0f || overflowY > 0.0f && velocityY > 0.0f) {
                            if (verticalScroll || !p.rtl) {
                                nextIndex--;
                            } else {
                                nextIndex++;
                            }
                        } else if (overflowX < 0.0f && velocityX < 0.0f || overflowY < 0.0f && velocityY < 0.0f) {
                            if (verticalScroll || !p.rtl) {
                                nextIndex++;
                            } else {
                                nextIndex--;
                            }
                        }
                    } else if (verticalScroll) {
                        // Top to bottom.
                        nextIndex += velocityY > 0.0f ? -1 : 1;
                    } else if (p.rtl) {
                        // Right to left.
                        nextIndex += velocityX > 0.0f ? 1 : -1;
                    } else {
                        // Left to right.
                        nextIndex += velocityX > 0.0f ? -1 : 1;
                    }
                    // Targets past either end are reported to the listener rather than animated.
                    if (nextIndex >= p.getSheetCount()) {
                        OnPageChangedListener l = onPageChangedListener;
                        if (l != null) {
                            l.onMoveToAfterLastPage(getProgressionDirection(), true);
                        }
                    } else if (nextIndex < 0) {
                        OnPageChangedListener l = onPageChangedListener;
                        if (l != null) {
                            l.onMoveToBeforeFirstPage(getProgressionDirection(), true);
                        }
                    } else {
                        boolean animated = !(pageTransitionAnimation == PageTransitionAnimation.NONE);
                        // With NONE the jump uses a duration of 0 and takes effect on the next
                        // computeScroll.
                        animateToPage(nextIndex, animated ? slideAnimationDuration : 0);
                    }
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            TapEventListener l = tapEventListener;
            if (l != null) {
                l.onLongPress(e);
            }
        }

        /**
         * One axis must exceed twice the other to win: (300, 100) gives HORIZONTAL, while (150,
         * 100) gives FREE.
         */
        @NonNull
        public final TouchScrollDirection detectScrollDirection(float velocityX, float velocityY) {
            float absX = Math.abs(velocityX);
            float absY = Math.abs(velocityY);
            if (absX > absY * 2.0f) {
                return TouchScrollDirection.HORIZONTAL;
            } else if (absY > absX * 2.0f) {
                return TouchScrollDirection.VERTICAL;
            } else {
                return TouchScrollDirection.FREE;
            }
        }
    }

    public static final int defaultBackgroundColor = Color.rgb(235, 235, 245);

    /**
     * Most entry points check this first, since a pager exists before its layout is ready.
     */
    public static boolean isPagerReady(@Nullable BookPager p) {
        return p != null && p.isLayoutReady();
    }

    /**
     * Checks if the two page lists are same in relative position.
     *
     * @return true if the two page lists are same, otherwise false.
     */
    public static boolean isSamePageStatusList(List<PageStatus> rightStatuses, List<PageStatus> leftStatuses) {
        // The comparison depends on order and covers only page index and drawing area; key, sizes,
        // links and the blank flag are ignored.
        if (rightStatuses.size() != leftStatuses.size()) {
            return false;
        }
        for (int i = 0, size = rightStatuses.size(); i < size; ++i) {
            PageStatus rightStatus = rightStatuses.get(i);
            PageStatus leftStatus = leftStatuses.get(i);
            if (rightStatus.pageIndex != leftStatus.pageIndex) {
                return false;
            }
            if (!rightStatus.drawingArea.equals(leftStatus.drawingArea)) {
                return false;
            }
        }
        return true;
    }

    /** Limits that indicate when to switch a page. */
    public class SpringBackManager {
        /** The sheet index the transition ratio is measured from. */
        public int snapPage;

        /**
         * The fraction of the way to the neighbouring sheet a swipe must pass to switch;
         * setPageTransitionThreshold stores it without checking the range.
         */
        @FloatRange(from = 0.0, fromInclusive = false, to = 1.0, toInclusive = false)
        public float threshold = 0.5f;
    }

    /**
     * Data representing one page.
     */
    public static class PageStatus {
        /**
         * Immutable snapshot of one visible page; drawingArea is in surface pixels and size is the
         * page's own size, so their ratio is the display scale.
         */
        public final String key;
        public final int pageIndex;
        public final int errorImageIndex;
        public final Size surfaceSize;
        public final Size size;
        public final RectF drawingArea;
        public final RectF displayedArea;
        public final List<RectF> linkBoundingBoxes;
        public final boolean isBlankPage;

        public PageStatus(@NonNull String key, int pageIndex, int errorImageIndex, @NonNull Size surfaceSize, @NonNull Size size, @NonNull RectF drawingArea,
                   @NonNull List<RectF> linkBoundingBoxes, boolean isBlankPage) {
            this.key = key;
            this.pageIndex = pageIndex;
            this.errorImageIndex = errorImageIndex;
            this.surfaceSize = surfaceSize;
            this.size = size;
            this.drawingArea = drawingArea;

            // displayedArea holds the visible part of the drawing area as percentages from 0 to
            // 100. For example, drawingArea left −200 and right 800 on a 600-wide surface gives sl
            // = 200 and sr = 800, so left 20 and right 80; a zero-width or zero-height area
            // divides by zero, giving NaN or infinity in float rather than an exception.
            float dW = drawingArea.width();
            float dH = drawingArea.height();
            float sl = 0.0f;
            if (drawingArea.left < 0.0f) {
                sl = -drawingArea.left;
            }
            float st = 0.0f;
            if (drawingArea.top < 0.0f) {
                st = -drawingArea.top;
            }
            float sr = dW;
            if (drawingArea.right > surfaceSize.width) {
                sr = dW - (drawingArea.right - surfaceSize.width);
            }
            float sb = dH;
            if (drawingArea.bottom > surfaceSize.height) {
                sb = dH - (drawingArea.bottom - surfaceSize.height);
            }

            this.displayedArea = new RectF(
                    (sl / dW) * 100.0f,
                    (st / dH) * 100.0f,
                    (sr / dW) * 100.0f,
                    (sb / dH) * 100.0f);

            this.linkBoundingBoxes = linkBoundingBoxes;
            this.isBlankPage = isBlankPage;
        }

        /**
         * Surface pixels per page pixel; a 540-wide drawing area for a 1080-wide page gives 0.5.
         */
        public float getDisplayScale() {
            return drawingArea.width() / size.width;
        }

        @Override
        public @NonNull String toString() {
            return "PageStatus(key="
                    + key + ", pageIndex="
                    + pageIndex + ", errorImageIndex="
                    + errorImageIndex + ", surfaceSize="
                    + surfaceSize + ", size="
                    + size + ", drawingArea="
                    + drawingArea + ", displayedArea="
                    + displayedArea + ", linkBoundingBoxes="
                    + linkBoundingBoxes + ", isBlankPage="
                    + isBlankPage + ")";
        }
    }

    /**
     * A pending report, stored in OnAccessScrollNotifier under the page key until that page
     * becomes current.
     */
    public static class AccessScrollData {
        public final String key;
        public final ScaleType scaleType;

        public AccessScrollData(@NonNull String key, @NonNull ScaleType scaleType) {
            this.key = key;
            this.scaleType = scaleType;
        }
    }

    public static class Highlight {
        @Override
        public boolean equals(Object o) {
            if (o instanceof Highlight) {
                throw null;
            }
            return false;
        }

        @Override
        public int hashCode() {
            throw null;
        }

        @Override
        public @NonNull String toString() {
            return "Highlight(id=null, pageIndex=0, color=0, rect=null)";
        }
    }

    /**
     * A load request that fetches a bitmap through BitmapLoader at the requested size.
     */
    public static class ImageRequest extends LoadExecutor.LoadRequest<Bitmap> {
        public final BitmapLoader loader;
        public final String location;
        public final int width;
        public final int height;
        public final boolean exactSize;

        public ImageRequest(@Nullable Handler handler, @NonNull LoadExecutor.ResultCallback<Bitmap> callback,
                @NonNull BitmapLoader loader, @NonNull String location, int width, int height, boolean exactSize) {
            super(handler, callback);
            this.loader = loader;
            this.location = location;
            this.width = width;
            this.height = height;
            this.exactSize = exactSize;
        }

        @Override
        public void load() throws LoadError {
            // exactSize false asks the loader to keep the aspect ratio within width × height; the
            // result is passed to deliver, and a LoadError from the loader propagates out of load.
            BitmapLoader.LoadOptions options = new BitmapLoader.LoadOptions();
            options.width = width;
            options.height = height;
            options.keepAspectRatio = !exactSize;
            deliver(loader.load(location, options, null));
        }
    }

    public final LoadExecutor loadExecutor = new LoadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every post goes through queueEvent, so the runnable runs on the GL thread. Without a
     * context, either before the first surface or after a pause, it is parked in
     * pendingGlRunnables, except a GlPauseRunnable, which is dropped because glContext is already
     * null.
     */
    public final GlHandler glHandler = new GlHandler() {
        @Override
        public void post(@NonNull final GlRunnable e) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    final GL10 gl = glContext;
                    if (gl == null) {
                        if (!(e instanceof GlPauseRunnable)) {
                            pendingGlRunnables.add(e);
                        }
                        return;
                    }
                    e.run(gl);
                }
            });
        }
    };
    /**
     * Copy-on-write because the GL thread appends and iterates while createPager clears it from
     * the main thread.
     */
    public final List<GlRunnable> pendingGlRunnables = new CopyOnWriteArrayList<>();

    /**
     * Written only on the GL thread, by onSurfaceCreated and GlPauseRunnable; null means GL work
     * must wait.
     */
    public GL10 glContext;
    /**
     * Null until the first onSurfaceChanged; set on the GL thread and read by main-thread code
     * such as zoom centring and spring-back.
     */
    public Size surfaceSize;

    public Shadow shadow;
    public Gutter gutter;
    public LoadIndicator loadIndicator;
    public Image[] errorImages;

    public int backgroundColor = defaultBackgroundColor;
    public int pageLayoutAreaBackgroundColor = 0;
    public boolean spreadMode = false;
    public boolean verticalScroll = false;
    public ScaleType scaleType = ScaleType.FIT_CENTER;
    public PageDrawingStyle pageDrawingStyle = PageDrawingStyle.ALL_AT_ONCE;
    public PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
    public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    public boolean lockScrollDirection = false;
    /**
     * Gap between sheets in pixels; spring-back subtracts half of it from the overscroll before
     * measuring progress.
     */
    public int pageGap = 50;
    /**
     * Upper bound for pinch and zoomAt; the lower bound is always 1.
     */
    public float maxScale = 5.0f;
    public boolean keepScale = false;
    /**
     * Duration in milliseconds of animated sheet changes and spring-back.
     */
    public int slideAnimationDuration = 250;

    public final SpringBackManager springBackManager = new SpringBackManager();
    public final OnDrawingAreaChangedNotifier onDrawingAreaChangedNotifier = new OnDrawingAreaChangedNotifier();
    public final PageManipulationCompleteNotifier pageManipulationCompleteNotifier = new PageManipulationCompleteNotifier();
    public final OnPageDrawNotifier onPageDrawNotifier = new OnPageDrawNotifier();
    public final OnAccessScrollNotifier onAccessScrollNotifier = new OnAccessScrollNotifier();
    /**
     * Shared by animateToPage, movePage and flingPages, and advanced by computeScroll; a new
     * scroll or fling replaces the running one.
     */
    public final OverScroller scroller;
    public final ZoomAnimation zoomAnimation;
    public BookPager bookPager;
    public final Set<OnErrorListener> errorListeners = Collections.newSetFromMap(new ConcurrentHashMap<OnErrorListener, Boolean>());
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleGestureDetector;
    /**
     * Device maximum fling velocity, used as the reference for the 10% page-turn fling threshold.
     */
    public final int maxFlingVelocity;
    public final LinkHighlightManager linkHighlightManager;
    public BlankPageData[] blankPageDatas;
    public @Nullable
    OnPageChangedListener onPageChangedListener;
    public @Nullable
    OnDrawListener onDrawListener;
    public @Nullable
    ViewerStageChangeListener viewerStageChangeListener;
    public @Nullable
    OnDrawingAreaChangedListener onDrawingAreaChangedListener;
    public @Nullable
    PageManipulationCompleteListener pageManipulationCompleteListener;
    public @Nullable
    PinchGestureListener pinchGestureListener;
    public @Nullable
    OnAccessScrollListener onAccessScrollListener;
    public @Nullable
    TapEventListener tapEventListener;
    /**
     * True when the scroller drives the position inside the current sheet (a fling outside SCROLL
     * mode), false when it drives the whole pager offset; computeScroll applies the two
     * differently.
     */
    public boolean isPageScroll;
    /**
     * Set on each scroller step so computeScroll performs end-of-animation work exactly once, on
     * the first call after the scroller finishes.
     */
    public boolean wasAnimating;
    /**
     * One slot only: a later runAfterAnimation replaces a runnable that has not run yet.
     */
    public @Nullable
    Runnable onAnimationEnd;

    public BookView(Context context) {
        this(context, null);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The interpolator shapes startScroll moves; OverScroller flings use their own
        // deceleration curve.
        scroller = new OverScroller(context, new DecelerateInterpolator(2.0f));
        zoomAnimation = new ZoomAnimation(this);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        linkHighlightManager = new LinkHighlightManager(context);

        // GLSurfaceView requires setRenderer before setRenderMode; with RENDERMODE_WHEN_DIRTY,
        // frames are drawn only when requested.
        setRenderer(new BookRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Assign the {@link Book} to this view and display its first page.
     *
     * @param book to be displayed.
     */
    public void setContent(@Nullable Book book) {
        setContent(book, 0);
    }

    /**
     * Assign the {@link Book} to this view, and set current zoom and scroll for page at
     * {@code index}.
     *
     * @param book  to be displayed.
     * @param index page to be first displayed.
     */
    public void setContent(@Nullable Book book, int index) {
        // createPager always releases the current pager; a null book leaves no pager, so only the
        // background and indicator are drawn.
        BookPager pager = createPager(book);
        if (pager != null) {
            initPager(pager, index);
        }
        requestRender();
    }

    /**
     * Assign the {@link Book} to this view, and set current zoom and scroll for page has
     * {@code key}.
     *
     * @param book to be displayed.
     * @param key  page at corresponding key to be first displayed.
     */
    public void setContent(@Nullable Book book, @NonNull String key) {
        BookPager pager = createPager(book);
        if (pager != null) {
            // The key is looked up first as a page key and then as a location; with no match the
            // book opens at the first page.
            int index = pager.indexOfKey(key);
            if (index == -1) {
                index = pager.indexOfLocation(key);
            }
            initPager(pager, index == -1 ? 0 : index);
        }
        requestRender();
    }

    @Override
    public void onPause() {
        // Texture deletion is posted before the pause runnable, and the GL queue runs in order, so
        // the deletions still find glContext set.
        recycleTextures(loadIndicator, shadow);
        recycleTextures(errorImages);

        BookPager p = bookPager;
        if (p != null) {
            p.stopTiling();
        }

        // Drops the GL context once the pause runnable reaches the GL thread.
        glHandler.post(new GlPauseRunnable());
        super.onPause();
    }

    @Override
    public void onResume() {
        BookPager p = bookPager;
        if (p != null) {
            // Tiling restarts here; textures are reloaded in onSurfaceCreated when the new surface
            // arrives.
            p.startTiling();
        }
        super.onResume();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent event) {
        // getAction() is unmasked, so secondary-pointer down and up events match none of these
        // cases and only the first finger down and the last finger up count.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A new touch stops any running scroll so the finger takes over immediately.
                abortScroll();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Snaps to the nearest sheet when released while overscrolled.
                BookPager p = bookPager;
                if (isPagerReady(p) && !isScrollTransition()) {
                    // On release outside SCROLL mode an offset sheet is animated to the right
                    // sheet. rate is the fraction of the way past half the gap; if the sheet is
                    // still the snap page and rate exceeds the threshold it moves one sheet on,
                    // and if the current sheet has already changed, rate is inverted and a value
                    // at or below the threshold returns to the snap page. For example, width 1000,
                    // gap 50 and offset −600 give (600 − 25) / 1000 = 0.575, so a left-to-right
                    // book moves to the next sheet.
                    final float scroll = p.getScrollOffset();
                    if (scroll != 0.0f) {
                        final boolean leftSheet = p.rtl;
                        final int pageSize = verticalScroll ? surfaceSize.height : surfaceSize.width;
                        int indexToMove = p.getCurrentSheetIndex();
                        float rate = (Math.abs(scroll) - pageGap / 2.0f) / pageSize;
                        if (indexToMove != springBackManager.snapPage) {
                            rate = 1.0f - rate;
                        }
                        if (indexToMove == springBackManager.snapPage && rate > springBackManager.threshold) {
                            final boolean moveAtNext;
                            if (verticalScroll) {
                                moveAtNext = scroll < 0.0f;
                            } else {
                                moveAtNext = (scroll > 0.0f && leftSheet)
                                        || (scroll < 0.0f && !leftSheet);
                            }
                            if (moveAtNext) {
                                indexToMove++;
                            } else {
                                indexToMove--;
                            }
                        } else if (indexToMove != springBackManager.snapPage && rate <= springBackManager.threshold) {
                            indexToMove = springBackManager.snapPage;
                        }
                        // The spring-back always uses slideAnimationDuration, even with the NONE
                        // transition.
                        animateToPage(indexToMove, slideAnimationDuration);
                    }
                }
                break;
            }
        }

        LinkHighlightManager m = linkHighlightManager;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                BookPager p = bookPager;
                if (p != null) {
                    // A hit on a clickable area maps its bounds from page pixels to surface
                    // pixels: bounds (100, 50, 300, 150), scale 0.5 and drawing origin (20, 40)
                    // give (70, 65, 170, 115).
                    ClickableMap.HitTestResult result = p.hitTestClickable(x, y);
                    if (result != null) {
                        PageStatus status = p.findPageStatusAt(x, y);
                        if (status != null) {
                            float scale = status.getDisplayScale();
                            RectF bounds = result.bounds;
                            float left = bounds.left * scale + status.drawingArea.left;
                            float top = bounds.top * scale + status.drawingArea.top;
                            float right = bounds.width() * scale + left;
                            float bottom = bounds.height() * scale + top;
                            m.highlight = new LinkHighlightData(status, new RectF(left, top, right, bottom));
                            requestRenderIfIdle();
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                LinkHighlightData h = m.highlight;
                if (h != null) {
                    // Moving off the rectangle drops it, so a drag that starts on a link does not
                    // leave it lit.
                    if (!h.rect.contains(x, y)) {
                        m.clearHighlight();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                m.clearHighlight();
                break;
            }
        }

        // The scale detector sees every event; outside SCROLL mode the gesture detector is skipped
        // during a pinch, so a pinch does not also pan or fling.
        scaleGestureDetector.onTouchEvent(event);
        if (isScrollTransition() || !scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }

        PageManipulationCompleteNotifier n = pageManipulationCompleteNotifier;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Marks touch as active so computeScroll holds back its completion report until
                // the finger lifts.
                n.touchActive = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                n.touchActive = false;
                // If nothing is animating, completion is reported now; otherwise computeScroll
                // reports it once the scroller stops.
                if (!isAnimating()) {
                    n.resetZoomIfNeeded();
                    n.notifyComplete();
                }
                break;
            }
        }
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean performClick() {
        // Returns true without calling super, so no click listener or accessibility click event is
        // triggered.
        return true;
    }

    /**
     * Returns scrolling state.
     *
     * @return true if pages is animating or scrolling, otherwise false.
     */
    public boolean isAnimating() {
        // Covers both scroller movement and zoom animations, since both move the content.
        return !scroller.isFinished() || zoomAnimation.isAnimating();
    }

    public boolean isLandscape() {
        return getWidth() > getHeight();
    }

    /**
     * Returns currently opened {@link Book} content.
     *
     * @return current {@link Book}. This value may be same of the one passed
     * in {@link #setContent(Book, int)}. Returns {@code null} when the content is no set.
     */
    public @Nullable
    Book getBook() {
        BookPager p = bookPager;
        return p != null ? p.book : null;
    }

    /**
     * Returns whether the content reached the boundary where the book begins.
     */
    public final boolean isAtLeadingEdge() {
        // Vertical books start at offsetY 0; horizontal ones start at the upper x bound, or at the
        // lower x bound for right-to-left books.
        BookPager p = bookPager;
        if (!isPagerReady(p)) {
            return false;
        }
        if (verticalScroll) {
            return p.offsetY >= 0.0f;
        } else {
            if (p.rtl) {
                return p.offsetX <= p.getScrollXLowerBound();
            } else {
                return p.offsetX >= p.getScrollXUpperBound();
            }
        }
    }

    /**
     * Returns whether the content reached the boundary where the book ends.
     */
    public final boolean isAtTrailingEdge() {
        BookPager p = bookPager;
        if (!isPagerReady(p)) {
            return false;
        }
        // Mirrors isAtLeadingEdge: the lower y bound vertically, and the horizontal bounds
        // swapped.
        if (verticalScroll) {
            return p.offsetY <= p.getScrollYLowerBound();
        } else {
            if (p.rtl) {
                return p.offsetX >= p.getScrollXUpperBound();
            } else {
                return p.offsetX <= p.getScrollXLowerBound();
            }
        }
    }

    /**
     * Returns an index of display page.
     *
     * @return current opened book content page index. Returns 0 when the content is not set.
     */
    public int getCurrentPageIndex() {
        BookPager p = bookPager;
        return p == null ? 0 : p.pageIndex;
    }

    /**
     * Returns indices of currently displayed pages.
     *
     * @return indices of opened book content page. If the area is displayed only one page, list has one index, otherwise list has two indices.
     * Returns {@code null} when the content is not set.
     */
    public @Nullable
    List<Integer> getPageIndices() {
        BookPager p = bookPager;
        return p == null ? null : p.getVisiblePageIndices();
    }

    /**
     * Returns currently displayed pages.
     *
     * @return currently displayed pages. Returns {@code null} when the content is not set.
     */
    public @Nullable
    List<PageStatus> getPageStatuses() {
        BookPager p = bookPager;
        return p == null ? null : p.getPageStatuses();
    }

    /**
     * Returns key string that corresponds to index.
     *
     * @param index of the {@link Book} page.
     * @return key string of image which has index. Returns {@code null} when the content is not set.
     */
    public @Nullable
    String getPageKey(int index) {
        BookPager p = bookPager;
        return p == null ? null : p.getPageKey(index);
    }

    /**
     * Returns total page count.
     *
     * @return number of pages in the loaded book. Returns 0 when the content is not set.
     */
    public int getPageCount() {
        BookPager p = bookPager;
        return p == null ? 0 : p.getSheetItemCount();
    }

    /**
     * Returns real page count(= {@link BookView#getPageCount()} - blank page count).
     *
     * @return no blank page count. Returns  0 when the content is not set.
     */
    public int getRealPageCount() {
        // Uses the pager's blank page data rather than this view's blankPageDatas field; 20 items
        // with 2 blank entries gives 18.
        BookPager p = bookPager;
        int real = 0;
        if (p != null) {
            int allCount = p.getSheetItemCount();
            BlankPageData[] blankPageData = p.blankPageData;
            real = allCount - (blankPageData != null ? blankPageData.length : 0);
        }
        return real;
    }

    /**
     * Returns the {@link ScaleType} currently in effect.
     *
     * @return current scale type.
     */
    public @NonNull
    ScaleType getScaleType() {
        // In SCROLL mode the stored scale type is ignored: vertical scrolling fits width, and
        // horizontal scrolling fits height in landscape and fits centre otherwise.
        if (!isScrollTransition()) {
            return scaleType;
        }
        if (verticalScroll) {
            return ScaleType.FIT_WIDTH;
        } else {
            if (isLandscape()) {
                return ScaleType.FIT_HEIGHT;
            } else {
                return ScaleType.FIT_CENTER;
            }
        }
    }

    /**
     * Returns the progression direction of the opened book. When {@link #setVerticalScroll(boolean)} set to true,
     * it always returns {@code ProgressionDirection.TOP_TO_BOTTOM}, otherwise it depends on
     * {@link Book#isRtl()}.
     */
    public @NonNull
    ProgressionDirection getProgressionDirection() {
        if (verticalScroll) {
            return ProgressionDirection.TOP_TO_BOTTOM;
        } else {
            BookPager p = bookPager;
            // Reads the book's own direction, while gesture code uses the pager's rtl flag.
            if (p != null && p.book.isRtl()) {
                return ProgressionDirection.RIGHT_TO_LEFT;
            }
            return ProgressionDirection.LEFT_TO_RIGHT;
        }
    }

    /**
     * Returns zoom level. If content is not set, returns 1.
     *
     * @return current zoom level.
     */
    public float getZoomLevel() {
        BookPager p = bookPager;
        if (isPagerReady(p)) {
            return p.getZoomScale();
        }
        return 1.0f;
    }

    /**
     * Returns whether current zoom level differs from 1.
     *
     * @return true if the content is zoomed, otherwise false.
     */
    public boolean isZoomed() {
        BookPager p = bookPager;
        // False when no pager is laid out, whatever zoom was last applied.
        return isPagerReady(p) && p.getZoomScale() != 1.0f;
    }

    /**
     * Returns whether user be able to swipe content view.
     *
     * @return true if panning is enabled, otherwise false.
     */
    public boolean isPanEnabled() {
        // Panning needs spread mode and a scale type other than FIT_WIDTH; in SCROLL mode it also
        // needs horizontal scrolling in landscape.
        return spreadMode && scaleType != ScaleType.FIT_WIDTH && (!isScrollTransition() || !verticalScroll && isLandscape());
    }

    /**
     * Returns whether a motion mainly goes along the progression axis.
     */
    public boolean isSwipeAlongAxis(float velocityX, float velocityY) {
        // Equal speeds on both axes count as not along the axis, in either mode.
        float absX = Math.abs(velocityX);
        float absY = Math.abs(velocityY);
        if (verticalScroll) {
            return absX < absY;
        } else {
            return absX > absY;
        }
    }

    public boolean isScrollTransition() {
        return pageTransitionAnimation == PageTransitionAnimation.SCROLL;
    }

    /**
     * Sets a callback that will be invoked when content page were changed.
     *
     * @param l callback.
     */
    public void setOnPageChangedListener(@Nullable OnPageChangedListener l) {
        onPageChangedListener = l;
    }

    /**
     * Sets a callback that will be invoked when book drawing view changed.
     *
     * @param l callback.
     */
    public void setOnDrawListener(@Nullable OnDrawListener l) {
        onDrawListener = l;
    }

    public void setViewerStageChangeListener(@Nullable ViewerStageChangeListener l) {
        viewerStageChangeListener = l;
    }

    /**
     * Sets a callback that will be invoked when coordinates information of displayed pages were changed.
     * e.g. zoom ratio, sizes, and scroll position.
     *
     * @param l callback.
     */
    public void setOnDrawingAreaChangedListener(@Nullable OnDrawingAreaChangedListener l) {
        onDrawingAreaChangedListener = l;
        // Clearing the stored statuses makes the next change reach the new listener even if it
        // matches the previous one.
        onDrawingAreaChangedNotifier.lastStatuses = null;
    }

    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener l) {
        pageManipulationCompleteListener = l;
        // Resetting both values makes the next completion reach the new listener as a zoom
        // completion.
        pageManipulationCompleteNotifier.lastPageStatuses = null;
        pageManipulationCompleteNotifier.lastZoom = 0.0f;
    }

    /**
     * Sets if display two content pages in one view.
     *
     * @param spreadMode true to enable, otherwise false to disable.
     */
    public void setSpreadMode(boolean spreadMode) {
        setLayoutMode(spreadMode, scaleType);
    }

    /**
     * Sets the drawing mode for the spread page.
     *
     * @param spreadMode to enable or disable spread mode.
     * @param scaleType  type of scaling to transform image pixels to display pixels.
     */
    public void setLayoutMode(boolean spreadMode, @NonNull ScaleType scaleType) {
        // The annotation is not enforced at runtime, so null is rejected explicitly.
        if (scaleType == null) {
            throw new IllegalArgumentException("scaleType is null");
        }
        // Sheets are prepared again only when something actually changed.
        if (this.spreadMode != spreadMode || this.scaleType != scaleType) {
            this.spreadMode = spreadMode;
            this.scaleType = scaleType;
            BookPager p = bookPager;
            if (p != null) {
                p.onSheetsPrepared(true);
            }
        }
    }

    /**
     * Sets if scroll direction is aligned its major drag axis.
     */
    public void setLockScrollDirection(boolean lockScrollDirection) {
        this.lockScrollDirection = lockScrollDirection;
    }

    /**
     * Sets a callback that will be invoked when a pinch begins, progresses and ends.
     *
     * @param l callback.
     */
    public void setPinchGestureListener(@Nullable PinchGestureListener l) {
        pinchGestureListener = l;
    }

    /**
     * Registers on access scroll listener.
     *
     * @param listener {@link OnAccessScrollListener} instance.
     */
    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        onAccessScrollListener = listener;
    }

    /**
     * Sets a callback that will be invoked on single taps, double taps and long presses.
     *
     * @param l callback.
     */
    public void setTapEventListener(@Nullable TapEventListener l) {
        tapEventListener = l;
    }

    /**
     * Sets the {@link ScaleType} for displaying image.
     *
     * @param scaleType type of scaling to transform image pixels to display pixels.
     */
    public void setScaleType(@NonNull ScaleType scaleType) {
        setLayoutMode(spreadMode, scaleType);
    }

    /**
     * Sets background color.
     *
     * @param color A color value in the form 0xAARRGGBB. Do not pass a resource ID.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
        requestRenderIfIdle();
    }

    /**
     * Sets a color for placing a spread sheet area.
     *
     * @param color A color value in the form 0xAARRGGBB. Do not pass a resource ID.
     */
    public void setPageLayoutAreaBackgroundColor(@ColorInt int color) {
        pageLayoutAreaBackgroundColor = color;
        requestRenderIfIdle();
    }

    /**
     * Sets how pages and their sheet backgrounds are drawn.
     *
     * @param style drawing style.
     */
    public void setPageDrawingStyle(@NonNull PageDrawingStyle style) {
        this.pageDrawingStyle = style;
        requestRenderIfIdle();
    }

    /**
     * Sets animation type for page transition.
     *
     * @param animation animation type.
     */
    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        if (animation == null) {
            throw new IllegalArgumentException("animation is null");
        }
        if (animation != this.pageTransitionAnimation) {
            this.pageTransitionAnimation = animation;
            BookPager p = bookPager;
            if (p != null) {
                p.onSheetsPrepared(true);
            }
        }
    }

    /**
     * Sets gestures that user can move pages by flinging or swiping.
     */
    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        this.pageChangingGesture = gesture;
    }

    /**
     * Specifies the area to switch sheets
     *
     * @param threshold The ratio for the page to snap.
     */
    public void setPageTransitionThreshold(
            @FloatRange(from = 0.0, fromInclusive = false, to = 1.0, toInclusive = false) float threshold) {
        // Stored as given; the range in the annotation is not checked here.
        this.springBackManager.threshold = threshold;
    }

    /**
     * Sets the gutter scale. Set 0 to remove the gutter.
     *
     * @param scale The ratio.
     */
    public void setGutterScale(float scale) {
        // A scale of exactly 0 removes the gutter; any other value creates a new Gutter.
        if (scale == 0) {
            gutter = null;
        } else {
            gutter = new Gutter(getContext(), scale);
        }
        requestRenderIfIdle();
    }

    /**
     * Sets if enable to keep last scale rate when the sheet changed.
     *
     * <p>Value of default is false.</p>
     */
    public void setKeepScale(boolean keep) {
        if (keep != this.keepScale) {
            this.keepScale = keep;
            BookPager p = bookPager;
            if (p != null) {
                p.onSheetsPrepared(true);
            }
        }
    }

    /**
     * Sets gap size between pages.
     *
     * @param gap page gap in pixels, must be 0 or greater.
     */
    public void setPageGap(int gap) {
        if (gap < 0) {
            throw new IllegalArgumentException("page gap = " + gap);
        }
        if (gap != this.pageGap) {
            this.pageGap = gap;
            BookPager p = bookPager;
            if (p != null) {
                p.onSheetsPrepared(true);
            }
        }
    }

    /**
     * Sets shadow size. Set 0 to remove the shadow.
     *
     * @param size shadow size in pixels.
     */
    public void setShadowSize(int size) {
        // Deletion of the old shadow's textures is posted first; a new shadow is then loaded on
        // the GL thread, which asks for a render once loading is done.
        recycleTextures(shadow);

        if (size == 0) {
            shadow = null;
            requestRenderIfIdle();
        } else {
            shadow = new Shadow(size);
            deleteTextures(null, shadow);
        }
    }

    /**
     * Sets max scaling rate.
     *
     * @param scale max scaling rate, must be 1.0f or greater.
     */
    public void setMaxScale(@FloatRange(from = 1.0) float scale) {
        // Values below 1 are rejected, since zoom never goes below 1.
        if (scale < 1.0f) {
            throw new IllegalArgumentException("scale=" + scale);
        }
        this.maxScale = scale;
    }

    /**
     * Depending on {@code enable}, changes whether the pages scroll vertically.
     *
     * @param enable Whether change to vertical scrolling.
     */
    public void setVerticalScroll(boolean enable) {
        if (verticalScroll != enable) {
            verticalScroll = enable;
            BookPager p = bookPager;
            if (p != null) {
                p.onSheetsPrepared(true);
            }
        }
    }

    /**
     * Sets the color of the link highlight rectangle.
     *
     * @param color A color value in the form 0xAARRGGBB. Do not pass a resource ID.
     */
    public void setLinkRectColor(@ColorInt int color) {
        linkHighlightManager.color = color;
    }

    /**
     * Sets blank page arrangement data.
     *
     * @param list is {@link BlankPageData} list.
     */
    public void setBlankPageData(@Nullable BlankPageData[] list) {
        this.blankPageDatas = list;
    }

    /**
     * Specifies the slide animation duration.
     *
     * @param duration duration of animation (in milliseconds).
     */
    public void setSlideAnimationDuration(@IntRange(from = 0) int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        slideAnimationDuration = duration;
    }

    /**
     * Sets texture image displayed while loading a page image.
     */
    public void setLoadIndicator(@Nullable Bitmap[] images) {
        // A speed of 3 is used by default.
        setLoadIndicator(images, 3);
    }

    /**
     * Sets texture image displayed while loading a page image.
     */
    public void setLoadIndicator(@Nullable Bitmap[] images, int speed) {
        // Null removes the indicator; otherwise a new one is loaded on the GL thread after the old
        // textures are queued for deletion.
        recycleTextures(loadIndicator);
        if (images == null) {
            loadIndicator = null;
            requestRenderIfIdle();
        } else {
            loadIndicator = new LoadIndicator(images, speed);
            deleteTextures(null, loadIndicator);
        }
    }

    /**
     * Sets image which loading or downloading a page image was failed.
     *
     * @param images texture image to display.
     */
    public void setErrorImages(@Nullable Bitmap[] images) {
        recycleTextures(errorImages);

        if (images == null) {
            errorImages = null;
            requestRenderIfIdle();
        } else {
            // An empty array is rejected, while null removes the error images.
            if (images.length == 0) {
                throw new IllegalArgumentException("length of bitmaps is 0");
            }
            Image[] array = new Image[images.length];
            for (int i = 0; i < images.length; ++i) {
                array[i] = new Image(images[i]);
            }
            errorImages = array;
            deleteTextures(null, array);
        }

        // Each visible page has its page image cleared, so no visible page keeps an image from
        // before this call.
        List<Integer> indices = getPageIndices();
        if (indices != null) {
            for (int index : indices) {
                BookPager p = bookPager;
                if (p != null && index >= 0) {
                    p.setPageImage(index, null);
                    requestRenderIfIdle();
                }
            }
        }
    }

    /**
     * Shows the first error image on the page.
     *
     * @param index Index of content page.
     */
    public void setErrorImage(int index) {
        setErrorImage(index, 0);
    }

    /**
     * Sets texture image displayed when page image is failed to load.
     *
     * @param index      Index of content page.
     * @param imageIndex texture image to display.
     */
    public void setErrorImage(int index, int imageIndex) {
        // No pager or a negative page index is ignored silently, but missing error images or an
        // index past the end throw; a negative imageIndex fails on the array access.
        BookPager p = bookPager;
        if (p == null || index < 0) {
            return;
        }

        if (errorImages == null) {
            throw new IllegalArgumentException("ErrorImages=null");
        }
        if (imageIndex >= errorImages.length) {
            throw new IllegalArgumentException("ErrorImages.length=" + errorImages.length + ", imageIndex=" + imageIndex);
        }

        p.setPageImage(index, errorImages[imageIndex]);

        requestRenderIfIdle();
    }

    /**
     * Reloads the images of pages whose location or key equals {@code key}, or of all pages when
     * {@code key} is null.
     *
     * @param key location or key of the pages to refresh.
     */
    public void refreshPages(@Nullable String key) {
        final BookPager p = bookPager;
        if (p == null) {
            return;
        }

        // Before layout, reopening the current page takes the place of refreshing individual
        // pages.
        if (!p.isLayoutReady()) {
            p.setCurrentPage(p.pageIndex);
        } else {
            for (Sheet s : p.sheets) {
                for (Page page : s.pages) {
                    // Each page is examined while holding its monitor; pages without an index or
                    // item are skipped, and with a key only items whose location or key equals it
                    // are refreshed.
                    synchronized (page) {
                        if (page.index == -1) {
                            continue;
                        }
                        final PageItem item = page.item;
                        if (item == null) {
                            continue;
                        }
                        if (key != null) {
                            boolean matchesKey = item.getLocation().equals(key)
                                    || item.getKey().equals(key);
                            if (!matchesKey) {
                                continue;
                            }
                        }
                        // What happens depends on the layer state's ordinal: 2 posts a new item
                        // load, while 3, 4 and 5 request the viewport again at the layer's minimum
                        // scale.
                        int state = page.layer.loadState.ordinal();
                        if (state == 2) {
                            // The item id is rebuilt as index, underscore, key; for example, page
                            // 3 with key "p4" gives "3_p4".
                            String loadingKey = page.itemId = page.index + "_" + page.item.getKey();
                            page.handler.post(new Page.LoadItemRunnable(page, loadingKey));
                        } else if (state == 3 || state == 4 || state == 5) {
                            TiledLayer layer = page.layer;
                            PointF offset = layer.offset;
                            layer.updateViewport(offset.x, offset.y, layer.minScale, false);
                        }
                    }
                }
            }
        }

        requestRenderIfIdle();
    }

    /**
     * Moves to the page corresponding to the index
     */
    public void jumpToPage(int index) {
        BookPager p = bookPager;
        if (p == null) {
            return;
        }
        // Running animations are stopped first so the scroller cannot carry the view away from the
        // new page.
        abortScroll();
        abortZoom();
        synchronized (BookPager.LOCK) {
            p.setCurrentPage(index);
            if (!p.isLayoutReady()) {
                p.onSheetsPrepared(false);
            }
        }
        p.bookView.requestRender();
        onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
    }

    /**
     * Scrolls content page.
     *
     * @param dx the amount of pixels to scroll by horizontally.
     * @param dy the amount of pixels to scroll by vertically.
     */
    public void scrollPagerBy(float dx, float dy) {
        // Does nothing until the pager is laid out; sheet states are cleared after each move.
        BookPager p = bookPager;
        if (!isPagerReady(p)) {
            return;
        }
        p.scrollBy(dx, dy);
        p.clearSheetStates();
        requestRender();
    }

    /**
     * Runs the specified {@link Runnable} after current animation if running, otherwise runs it
     * immediately.
     *
     * @param isAnimating indicates whether if pages is animating, otherwise false.
     * @param runnable    A {@link Runnable} to be run if pages is animated, otherwise it's run immediately.
     */
    public final void runAfterAnimation(boolean isAnimating, @Nullable Runnable runnable) {
        // A null runnable is ignored; while animating, the runnable waits in onAnimationEnd until
        // computeScroll sees the scroller stop.
        if (runnable == null) {
            return;
        }
        if (isAnimating) {
            onAnimationEnd = runnable;
        } else {
            runnable.run();
        }
    }

    /**
     * Slides or scrolls the page corresponding to the {@code pageIndex}.
     */
    public boolean animateToPage(int pageIndex, int duration) {
        BookPager p = bookPager;
        if (!isPagerReady(p)) {
            return false;
        }

        // Offsets are truncated to int for OverScroller, so −1000.7 becomes −1000. isPageScroll
        // false makes computeScroll apply each step to the pager offset, and
        // postInvalidateOnAnimation starts the computeScroll cycle.
        final int dx = (int) p.offsetX;
        final int dy = (int) p.offsetY;
        final int newX = (int) p.getSheetPositionX(pageIndex);
        final int newY = (int) p.getSheetPositionY(pageIndex);
        isPageScroll = false;
        scroller.startScroll(dx, dy, newX - dx, newY - dy, duration);
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Moves to the next or the previous sheet.
     *
     * @return true if successful, otherwise false.
     */
    public boolean movePage(boolean next, @Nullable Runnable runAfter) {
        BookPager p = bookPager;
        // A refused sheet change still runs runAfter immediately, so callers always get their
        // continuation.
        if (!isPagerReady(p) || isAnimating()) {
            // Skips the page turn while not ready or animating.
            runAfterAnimation(false, runAfter);
            return false;
        }

        boolean ok = false;
        int threshold = next ? 1 : -1;
        int nextIndex = p.getCurrentSheetIndex() + threshold;
        // In SCROLL mode an edge already reached also counts as the end, even if more sheets
        // exist.
        if (isScrollTransition()) {
            if (nextIndex >= p.getSheetCount() || next && isAtTrailingEdge()) {
                runAfterAnimation(false, runAfter);
                notifyAfterLastPage(false);
                return false;
            }
            if (nextIndex < 0 || !next && isAtLeadingEdge()) {
                runAfterAnimation(false, runAfter);
                notifyBeforeFirstPage(false);
                return false;
            }
            if (nextIndex >= 0 && nextIndex < p.getSheetCount()) {
                int dx = (int) p.offsetX;
                int dy = (int) p.offsetY;
                // Only the coordinate along the scroll axis changes; the other keeps the current
                // offset.
                int newX = verticalScroll ? dx : (int) p.getSheetX(nextIndex, next);
                int newY = verticalScroll ? (int) p.getSheetY(nextIndex, next) : dy;
                int duration = slideAnimationDuration;
                isPageScroll = false;
                scroller.startScroll(dx, dy, newX - dx, newY - dy, duration);
                postInvalidateOnAnimation();
                ok = true;
            }
        } else {
            if (nextIndex >= p.getSheetCount()) {
                runAfterAnimation(false, runAfter);
                notifyAfterLastPage(false);
                return false;
            } else if (nextIndex < 0) {
                runAfterAnimation(false, runAfter);
                notifyBeforeFirstPage(false);
                return false;
            }
            int duration = pageTransitionAnimation == PageTransitionAnimation.NONE ? 0 : slideAnimationDuration;
            ok = animateToPage(nextIndex, duration);
            if (ok) {
                // The current sheet's own scroll is set before the slide: horizontally, exactly
                // one of next and rtl being true selects the minimum scroll x, and any other
                // combination uses 0; vertically, next uses the minimum scroll y and previous uses
                // 0.
                float screenScrollX = verticalScroll ?
                        p.getCurrentSheetX() :
                        (!next || !p.rtl) && (next || p.rtl) ?
                                p.getCurrentSheetMinScrollX() :
                                0.0f;
                float screenScrollY = verticalScroll ? (next ? p.getCurrentSheetMinScrollY() : 0.0f) : p.getCurrentSheetY();
                p.setScrollPosition(screenScrollX, screenScrollY, true);
                p.setCurrentSheetActive(false);
                requestRender();
            }
        }
        // runAfter waits for the animation when one started, and runs at once otherwise.
        runAfterAnimation(ok, runAfter);
        return ok;
    }

    /**
     * Fling pages that can be scrolled.
     *
     * @param velocityX the initial velocity along the X axis in pixels per second
     * @param velocityY the initial velocity along the Y axis in pixels per second
     */
    public void flingPages(float velocityX, float velocityY) {
        BookPager p = bookPager;
        if (!isPagerReady(p)) {
            return;
        }
        // In SCROLL mode the fling covers the pager's x bounds and y from its lower bound to 0;
        // otherwise it moves within the current sheet, from its minimum scroll to 0 on each axis.
        if (isScrollTransition()) {
            isPageScroll = false;
            scroller.fling((int) p.offsetX, (int) p.offsetY, (int) velocityX, (int) velocityY, (int) p.getScrollXLowerBound(), (int) p.getScrollXUpperBound(), (int) p.getScrollYLowerBound(), 0);
        } else {
            isPageScroll = true;
            scroller.fling((int) p.getCurrentSheetX(), (int) p.getCurrentSheetY(), (int) velocityX, (int) velocityY, (int) p.getCurrentSheetMinScrollX(), 0, (int) p.getCurrentSheetMinScrollY(), 0);
        }
        postInvalidateOnAnimation();
    }

    /**
     * Applies the scroller position to the pager, and notifies completion once the scroller stops.
     */
    @Override
    public final void computeScroll() {
        // Called by View during drawing after postInvalidateOnAnimation; each step applies the
        // scroller position, renders and posts again until the scroller finishes.
        final BookPager p = bookPager;
        if (!isPagerReady(p)) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            wasAnimating = true;
            if (isPageScroll) {
                p.setScrollPosition(scroller.getCurrX(), scroller.getCurrY(), true);
                p.setCurrentSheetActive(false);
            } else {
                // The step is passed as the old offset minus the new one; for example, an offset
                // of 100 with scroller x 80 scrolls by 20.
                p.scrollBy(p.offsetX - scroller.getCurrX(), p.offsetY - scroller.getCurrY());
                p.clearSheetStates();
            }
            requestRender();
            postInvalidateOnAnimation();
            onDrawingAreaChangedNotifier.notifyDrawingAreaChanged();
        } else {
            if (wasAnimating) {
                wasAnimating = false;
                // The slot is cleared before running, so a runnable that queues a new end action
                // is not wiped out afterwards.
                final Runnable onAnimationEnd = this.onAnimationEnd;
                this.onAnimationEnd = null;
                if (onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
                PageManipulationCompleteNotifier n = pageManipulationCompleteNotifier;
                // Completion waits while a finger is down, because onTouchEvent reports it on
                // release.
                if (!n.touchActive && !isAnimating()) {
                    n.resetZoomIfNeeded();
                    n.notifyComplete();
                }
            }
        }
    }

    /**
     * Stops page scrolling.
     */
    public void abortScroll() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * Stops a zooming animation.
     */
    public void abortZoom() {
        // Cancels the current zoom animator, if one exists.
        ZoomAnimation.Animator b = zoomAnimation.animator;
        if (b != null) {
            b.cancel();
        }
    }

    /**
     * Zooms at the given point and moves to keep the point position.
     *
     * @param focusX           the x coordinate of the point to zoom.
     * @param focusY           the y coordinate of the point to zoom.
     * @param newZoom          zoom ratio.
     */
    public final void zoomAt(float focusX, float focusY, float newZoom, boolean zoomButton, boolean adjustHorizontal) {
        final BookPager p = bookPager;

        // Checks that empty page displayed.
        if (!adjustHorizontal) {
            // adjustHorizontal true skips the blank-page guard, which is how resetZoomIfNeeded can
            // zoom a blank page back to 1.
            if (p != null && p.isBlankPage(getCurrentPageIndex())) {
                return;
            }
        }

        // The target is clamped to 1..maxScale, and the call is ignored while a zoom animation
        // runs or the page is not settled.
        if (newZoom < 1.0f) {
            newZoom = 1.0f;
        } else if (newZoom > maxScale) {
            newZoom = maxScale;
        }
        ZoomAnimation animation = zoomAnimation;
        if (!animation.isAnimating()) {
            BookPager target = animation.bookView.bookPager;
            if (target != null && target.isPageSettled()) {
                if (animation.bookView.isScrollTransition()) {
                    animation.animator = animation.new ContinuousSheetZoomAnimator(target, focusX, focusY, newZoom);
                } else {
                    // The sheet-by-sheet animator is built under BookPager.LOCK so its starting
                    // values come from a consistent sheet state.
                    synchronized (BookPager.LOCK) {
                        animation.animator = animation.new ContentZoomAnimator(target, focusX, focusY, newZoom, zoomButton);
                    }
                }
                animation.animator.run();
            }
        }
    }

    public final void notifyAfterLastPage(boolean success) {
        OnPageChangedListener l = onPageChangedListener;
        if (l == null) {
            return;
        }
        // The flag is passed on as the callback's second argument; movePage passes false, and
        // flings call the listener directly with true.
        l.onMoveToAfterLastPage(getProgressionDirection(), success);
    }

    public final void notifyBeforeFirstPage(boolean success) {
        OnPageChangedListener l = onPageChangedListener;
        if (l == null) {
            return;
        }
        l.onMoveToBeforeFirstPage(getProgressionDirection(), success);
    }

    /**
     * Notifies that content page has changed.
     */
    public void notifyPageChanged() {
        BookPager p = bookPager;
        OnPageChangedListener l = onPageChangedListener;
        if (p != null) {
            if (l != null) {
                // The first and last flags are true on sheet index 0 and on the final sheet.
                int position = p.getCurrentSheetIndex();
                l.onPageChanged(getCurrentPageIndex(), p.getVisiblePageIndices(),
                        position == 0,
                        position == p.getSheetCount() - 1);
                String key = p.getPageKey(getCurrentPageIndex());
                if (key != null) {
                    OnAccessScrollNotifier n = onAccessScrollNotifier;
                    // Removing the entry means each pending access scroll is reported at most
                    // once, and only while a page-changed listener is set.
                    AccessScrollData data = n.pendingScrolls.remove(key);
                    if (data != null) {
                        n.notifyPageShown(data);
                    }
                }
            }
        }
    }

    /**
     * Stores the index of the page before swipe. This page is used as target to calculate the
     * overscrolled times for the transition of page for {@link PageTransitionAnimation#NONE} or
     * {@link PageTransitionAnimation#SLIDE}.
     */
    public void saveSpringBackPage() {
        SpringBackManager j = springBackManager;
        BookPager p = bookPager;
        if (isPagerReady(p) && !isScrollTransition()) {
            // The snap page is recorded only while the sheets are aligned (offset 0), so calls
            // during a swipe keep the sheet the swipe started from.
            if (p.getScrollOffset() == 0.0f) {
                j.snapPage = p.getCurrentSheetIndex();
            }
        }
    }

    /**
     * Creates new {@link BookPager} with {@code book}.
     *
     * @param book to be displayed.
     * @return created {@link BookPager}.
     */
    public final @Nullable
    BookPager createPager(@Nullable Book book) {
        // Everything tied to the old content is reset so the new pager starts with no animations,
        // highlights, parked GL work or remembered statuses.
        abortScroll();
        abortZoom();
        releasePager();
        pendingGlRunnables.clear();
        linkHighlightManager.clearHighlight();
        onDrawingAreaChangedNotifier.lastStatuses = null;
        pageManipulationCompleteNotifier.lastPageStatuses = null;
        pageManipulationCompleteNotifier.lastZoom = 0.0f;
        onAccessScrollNotifier.pendingScrolls.clear();

        if (book != null) {
            bookPager = new BookPager(this, book);
        }
        // With a null book this returns null, because releasePager has already cleared the field.
        return bookPager;
    }

    /**
     * Initialize Pager.
     *
     * @param pager BookPager to initialize.
     * @param index index of the page to open. Values out of range are clamped to the first or
     *              last page.
     */
    public final void initPager(@NonNull BookPager pager, int index) {
        // The index is clamped to the item range; with 10 items, 12 becomes 9, and with no items
        // the result is −1.
        if (index < 0) {
            index = 0;
        } else if (index >= pager.getSheetItemCount()) {
            index = pager.getSheetItemCount() - 1;
        }
        pager.pageIndex = index;
        pager.startTiling();
        // Without a surface size, onSurfaceChanged sizes the pager and prepares its sheets later.
        if (surfaceSize != null) {
            pager.setViewSize(surfaceSize.width, surfaceSize.height);
            pager.onSheetsPrepared(true);
        }
    }

    /**
     * Releases the current pager and clears its size store.
     */
    public final void releasePager() {
        BookPager p = bookPager;
        if (p != null) {
            p.stopTiling();

            SheetSizeStore f = p.sheetSizeStore;
            // Request cancellation is posted to the size store's main handler, while its data and
            // listeners are cleared at once.
            f.mainHandler.post(new SheetSizeStore.CancelRequestsRunnable(f));
            f.items = null;
            f.sizes = null;
            f.prepared = false;
            f.singleSizes.clear();
            f.spreadSizes.clear();
            f.preparedListener = null;
            f.progressListener = null;
        }
        bookPager = null;
    }

    /**
     * Hands the specified textures to {@link BitmapTexture} on the GL thread, or at once when a
     * GL context is given, then requests a render.
     *
     * @param textures textures to set up.
     */
    public final void deleteTextures(@Nullable GL10 gl, @Nullable final BitmapTexture... textures) {
        // Loads the textures through BitmapTexture.loadTextures: at once with the given context,
        // or queued through glHandler when gl is null, and in both cases asks for a render
        // afterwards.
        if (textures == null) {
            return;
        }
        if (gl == null) {
            glHandler.post(new GlRunnable() {
                @Override
                public void run(@NonNull GL10 gl) {
                    BitmapTexture.loadTextures(gl, textures);
                    requestRenderIfIdle();
                }
            });
        } else {
            BitmapTexture.loadTextures(gl, textures);
            requestRenderIfIdle();
        }
    }

    /**
     * Deletes the GL textures of the specified textures on the GL thread.
     *
     * @param textures textures to release.
     */
    public final void recycleTextures(@Nullable final BitmapTexture... textures) {
        // Deletion always runs on the GL thread; textures that are null or never loaded (id 0) are
        // skipped.
        if (textures == null) {
            return;
        }
        glHandler.post(new GlRunnable() {
            @Override
            public void run(@NonNull GL10 gl) {
                for (BitmapTexture texture : textures) {
                    if (texture != null && texture.getTextureId() != 0) {
                        Ramen.deleteAllTextures(gl, texture.textureIds);
                    }
                }
            }
        });
    }

    /**
     * Calls when rendering canvas is needed. If the animation is running, execution is ignored.
     */
    public void requestRenderIfIdle() {
        // While animating, frames are already being requested by computeScroll or the zoom
        // animation, so an extra request is skipped.
        if (isAnimating()) {
            return;
        }
        requestRender();
    }

}
