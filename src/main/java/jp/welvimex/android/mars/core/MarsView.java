package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.welvimex.android.mars.core.selection.Range;
import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionBoundsFixBehavior;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * EPUB (reflowable) view. The native side of {@link ViewerCore} lays out and draws;
 * this view is its display surface, and where page positions are set and asked for.
 * <p>
 * Requests made before the book has loaded (while {@link #loadCompleted} is false) are
 * queued in {@link #pendingActions}, and MarsViewInitialReferenceLoadListener runs them in order once loading completes.
 */
public class MarsView extends SurfaceView implements SurfaceHolder.Callback {

    /** Page-turn animation */
    public enum PageTransitionAnimation {
        CURL,
        FADE,
        SLIDE
    }

    /** Gestures that count as a page turn */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    /** A spine index and a character index within that item */
    public static class CharIndexContainer {
        public final int itemIndex;
        public final int charIndex;

        public CharIndexContainer(int itemIndex, int charIndex) {
            this.itemIndex = itemIndex;
            this.charIndex = charIndex;
        }
    }

    /** An item's path and a rate within the item [0.0, 1.0) */
    public static class RateInItemContainer {
        @NonNull public final String itemId;
        public final float rate;

        public RateInItemContainer(@NonNull String itemId, float rate) {
            this.itemId = itemId;
            this.rate = rate;
        }
    }

    /** A page index and the string that marks a position on that page */
    public static class CssSelectorContainer {
        public final int pageIndex;
        @NonNull public final String selector;

        public CssSelectorContainer(int pageIndex, @NonNull String selector) {
            this.pageIndex = pageIndex;
            this.selector = selector;
        }
    }

    /**
     * Where the book opens first. Depending on type, reference, charIndexContainer,
     * rateInItemContainer or cssSelectorContainer is used.
     */
    public static class InitialReference {
        public enum Type {
            UNSPECIFIED,
            CFI,
            ACS_POSITION,
            CHAR_INDEX,
            RATE_IN_ITEM,
            CSS_SELECTOR
        }

        @NonNull public final Type type;
        @Nullable public final String reference;
        @Nullable public final CharIndexContainer charIndexContainer;
        @Nullable public final RateInItemContainer rateInItemContainer;
        @Nullable public final CssSelectorContainer cssSelectorContainer;

        public InitialReference(@NonNull Type type, @Nullable String reference,
                                @Nullable CharIndexContainer charIndexContainer,
                                @Nullable RateInItemContainer rateInItemContainer,
                                @Nullable CssSelectorContainer cssSelectorContainer) {
            this.type = type;
            this.reference = reference;
            this.charIndexContainer = charIndexContainer;
            this.rateInItemContainer = rateInItemContainer;
            this.cssSelectorContainer = cssSelectorContainer;
        }

        /** No position given (the book opens at its start). */
        @NonNull
        public static InitialReference unspecified() {
            return new InitialReference(Type.UNSPECIFIED, null, null, null, null);
        }
    }

    /** How pages are laid out and the text styled. {@link #applyContentViewStyle()} sends it to the native side. */
    public static class ContentViewStyle {
        /** Gap between adjacent pages (px) */
        public int pageSpacing;
        @NonNull public ContentColor foregroundColor = ContentColor.NONE;
        @NonNull public ContentColor linkColor = ContentColor.NONE;
        @NonNull public ContentColor backgroundColor = ContentColor.NONE;
        @NonNull public ContentColor pageBackgroundColor = ContentColor.NONE;
        @ColorInt public int selectionBackgroundColor;
        @ColorInt public int selectionForegroundColor;
        @ColorInt public int searchHitFocusedBackgroundColor;
        @ColorInt public int searchHitFocusedForegroundColor;
        @ColorInt public int searchHitUnfocusedBackgroundColor;
        @ColorInt public int searchHitUnfocusedForegroundColor;
        /** Margin colour. Must be opaque */
        @ColorInt public int blankSpaceColor = Color.WHITE;
        /** Text size (CSS px) */
        public int fontSize = 16;
        public float lineHeight;
        public int marginTop;
        public int marginBottom;
        public int marginLeft;
        public int marginRight;
        /** Show pages as spreads */
        public boolean syntheticSpread;
        @NonNull public String userStyleSheet = "";
        @NonNull public String minimalUserStyleSheet = "";
        @NonNull public FontFamily fontFamily = FontFamily.DEFAULT;
        public boolean showsHeader;
        public boolean showsPageNumber;
        @NonNull public String headerFontFamily = "";
        public float headerTextSize;
    }

    /** Display settings */
    public static class Settings {
        /** Lay pages out vertically and scroll */
        public boolean verticalScroll;
    }

    /** Positions of both ends of the selection */
    public static class SelectionBoundsParams {
        @NonNull public final RectF startBounds;
        @NonNull public final RectF endBounds;
        /** The selection's start lies after its end */
        public final boolean reversed;

        public SelectionBoundsParams(@NonNull RectF startBounds, @NonNull RectF endBounds, boolean reversed) {
            this.startBounds = startBounds;
            this.endBounds = endBounds;
            this.reversed = reversed;
        }
    }

    /** Receives the result of a text request */
    public interface TextReceiveListener {
        void onGotText(@NonNull String text);

        void onFailGettingText();
    }

    /** Receives the start, change and end of a text selection */
    public interface SelectionEventListener {
        void onSelectionStarted();

        void onSelectionChanged(@NonNull SelectionBoundsParams boundsParams);

        void onSelectionFinished(@NonNull String cfi);
    }

    /** Receives touch events during a selection. Returns true when it consumed the event */
    public interface TouchEventWithSelectingListener {
        boolean onTouchEventWithSelecting(@NonNull PointF point, int action);
    }

    /** Receives the start and end of analysis */
    public interface OnAnalysisListener {
        void onAnalysisStarted(boolean isStartedSuccessfully);

        void onAnalysisFinished(boolean isFinishedSuccessfully);
    }

    /** Receives the completion of a page's drawing */
    public interface OnDrawListener {
        void onPageDrawFinished();

        void onPageDrawMiss();
    }

    /** Receives messages from the content's scripts */
    public interface JavaScriptMessageListener {
        void onReceivedJavaScriptMessage(int msgId, @NonNull String msgBodyText);
    }

    /** Supplies the default video poster image */
    public interface DefaultVideoPosterProvider extends ViewerCore.ViewerClient {
    }

    /** Receives taps */
    public interface TapEventListener {
        enum TapType {
            SINGLE_TAP,
            DOUBLE_TAP
        }

        enum TargetType {
            NONE,
            MARKER,
            IMAGE,
            VIDEO,
            INTERNAL_LINK,
            EXTERNAL_LINK,
            UNKNOWN
        }

        /** Where a tap landed and what it hit */
        class TapEvent {
            @NonNull public final TapType type;
            @NonNull public final TargetType target;
            public final float x;
            public final float y;
            /** The content consumed the tap */
            public final boolean consumed;
            @Nullable public final Uri uri;
            @Nullable public final String text;

            public TapEvent(@NonNull TapType type, @NonNull TargetType target, float x, float y,
                            boolean consumed, @Nullable Uri uri, @Nullable String text) {
                this.type = type;
                this.target = target;
                this.x = x;
                this.y = y;
                this.consumed = consumed;
                this.uri = uri;
                this.text = text;
            }
        }

        void onTap(@NonNull TapEvent event);
    }

    /** The page shown changed */
    public interface OnPageChangedListener {
        /**
         * @param newBlockIndex index of the leading page shown
         * @param pageOffset that page's index within its spine item
         * @param numberOfPages total number of pages
         */
        void onPageChanged(int newBlockIndex, int pageOffset, int numberOfPages, boolean byUser, boolean animated);
    }

    /** A scroll or zoom gesture ended */
    public interface PageManipulationCompleteListener {
        void onScrollComplete(@NonNull List<PageStatus> statuses);

        void onZoomComplete(@NonNull List<PageStatus> statuses);
    }

    /** State of the page shown */
    public static class PageStatus {
        /** Page index */
        public final int pageIndex;
        /** Part of the page shown (percent of the page) */
        @NonNull public final RectF shownRect;

        public PageStatus(int pageIndex, @NonNull RectF shownRect) {
            this.pageIndex = pageIndex;
            this.shownRect = shownRect;
        }
    }

    /** Receives the start, progress and end of a pinch, with the scale at that point */
    public interface PinchGestureListener {
        void onPinch(float scale);

        void onPinchBegin(float scale);

        void onPinchEnd(float scale);
    }

    /** The spine item path shown, and whether it is fitted to width and height */
    public interface OnAccessScrollListener {
        void onPageShown(@NonNull String spineItemPath, boolean fitWidth, boolean fitHeight);
    }

    /** A move before the first page or past the last was asked for */
    public interface OnRequestMovingBlockListener {
        void onRequestLeadingBlock(boolean isFirstPage);

        void onRequestTrailingBlock(boolean isLastPage);
    }

    /**
     * The focus (focusX, focusY) where a zoom began, and the centre spread's position and scale at that point.
     * The same one is used while zooming continues around the same focus.
     */
    public static class ZoomBeginData {
        public final float focusX;
        public final float focusY;
        @NonNull public final Rect bounds;
        public final float scale;

        public ZoomBeginData(float focusX, float focusY, @NonNull MarsScroller scroller) {
            this.focusX = focusX;
            this.focusY = focusY;
            this.bounds = scroller.viewerCore.getSpreadBounds(1);
            this.scale = scroller.getFitScale();
        }
    }

    /** Receivers waiting for a reading position. receivers get one position, b the positions of every page shown */
    public static class BookmarkRequests {
        @NonNull public final ArrayList<BookmarkReceiver<String>> receivers = new ArrayList<>();
        @NonNull public final ArrayList<BookmarkReceiver<List<String>>> b = new ArrayList<>();
    }

    /**
     * Holds the reading positions (ACS positions) of the pages shown. It asks the native side each time the page changes,
     * and requests made before the reply (ViewerCoreReadingPositionIdsHandler) arrives wait in {@link #bookmarkRequests}.
     */
    public class ReadingPositionManager extends SimpleViewerStateListener {
        @NonNull public final BookmarkRequests bookmarkRequests = new BookmarkRequests();
        /** Reading positions of the left and right pages */
        @NonNull public final ArrayList<ReadingPositionIdentifier> positions = new ArrayList<>();
        /** The one in positions for the leading page shown */
        public int currentIndex;
        /** Key of the latest request. Older replies are dropped */
        public int requestKey;
        /** positions belong to the current page */
        public boolean current;

        public boolean isPositionCurrent() {
            return current && currentIndex < positions.size() && positions.get(currentIndex).valid;
        }

        /** ACS positions of the pages shown (invalid pages left out) */
        @NonNull
        public List<String> getAcsPositions() {
            ArrayList<String> list = new ArrayList<>(positions.size());
            for (ReadingPositionIdentifier position : positions) {
                if (position.valid) {
                    list.add(position.getAcsPosition());
                }
            }
            return list;
        }

        /** The page changed: ask for the current reading position */
        public void request() {
            current = false;
            final int key = ++requestKey;
            viewerCore.checkNotDestroyed();
            final int position = viewerCore.commandBuffer.position();
            while (true) {
                try {
                    viewerCore.commandBuffer.put(CMD_REQUEST_READING_POSITIONS);
                    viewerCore.commandBuffer.putInt(key);
                    break;
                } catch (BufferOverflowException e) {
                    viewerCore.expandBuffer(position);
                }
            }
            viewerCore.flushCommands();
        }

        @Override
        public void onReceiveReadingPositionIds(int key, @NonNull ArrayList<ReadingPositionIdentifier> identifiers) {
            if (key != requestKey) {
                return;
            }
            positions.clear();
            positions.addAll(identifiers);
            // Bound on the right, the right page leads
            final int leading = viewerCore.isRightToLeft() ? 1 : 0;
            if (leading < positions.size() && positions.get(leading).valid) {
                currentIndex = leading;
            } else {
                currentIndex = 1 - leading;
            }
            current = true;
            final String bookmark = isPositionCurrent() ? positions.get(currentIndex).getAcsPosition() : null;
            final ArrayList<BookmarkReceiver<String>> receivers = new ArrayList<>(bookmarkRequests.receivers);
            bookmarkRequests.receivers.clear();
            for (BookmarkReceiver<String> receiver : receivers) {
                receiver.onBookmarkReturned(bookmark);
            }
            final List<String> bookmarks = getAcsPositions();
            final ArrayList<BookmarkReceiver<List<String>>> listReceivers = new ArrayList<>(bookmarkRequests.b);
            bookmarkRequests.b.clear();
            for (BookmarkReceiver<List<String>> receiver : listReceivers) {
                receiver.onBookmarkReturned(bookmarks.isEmpty() ? null : bookmarks);
            }
        }
    }

    /** Tells {@link PageManipulationCompleteListener} that a zoom completed */
    public class PageManipulationCompleteNotifier {
        /** A zoom ended */
        public void notifyZoomComplete() {
            if (pageManipulationCompleteListener != null) {
                pageManipulationCompleteListener.onZoomComplete(getPageStatuses());
            }
        }

        /** A page move ended */
        public void notifyScrollComplete() {
            if (pageManipulationCompleteListener != null) {
                pageManipulationCompleteListener.onScrollComplete(getPageStatuses());
            }
        }
    }

    @NonNull public final ViewerCore viewerCore;
    @NonNull public final ContentViewStyle contentViewStyle = new ContentViewStyle();
    @NonNull public final Settings settings = new Settings();
    @NonNull public final SelectionManager selectionManager = new SelectionManager();
    /** Requests made before the book finished loading */
    @NonNull public final ArrayList<Runnable> pendingActions = new ArrayList<>();
    /** The book has finished loading */
    public boolean loadCompleted;
    /** After loading, waiting to restore the initial position from a CFI */
    public boolean awaitingCfiRecovery;
    /** The display surface can be used (from surfaceCreated to surfaceDestroyed) */
    public boolean active;

    /*
     * Numbers of commands that ViewerCore has no method for (native bytecode).
     */
    static final byte CMD_APPLY_STYLE = 50;
    static final byte CMD_MEDIA_PLAYBACK_POLICY = 51;
    static final byte CMD_INJECTING_JAVASCRIPT = 52;
    static final byte CMD_EVALUATE_JAVASCRIPT = 53;
    static final byte CMD_SEND_PAGE_MESSAGE = 54;
    static final byte CMD_CLEAR_SEARCH = 30;
    static final byte CMD_TAP = 33;
    static final byte CMD_SET_SELECTION = 36;
    static final byte CMD_CLEAR_SELECTION = 37;
    static final byte CMD_REQUEST_READING_POSITIONS = 41;

    /** Pinch gesture */
    @NonNull public final ScaleGestureDetector scaleGestureDetector;
    /** Spread layout and scrolling */
    @NonNull public final MarsScroller scroller;
    /** Page turn (curl) */
    @NonNull public final CurlController curlController;
    @NonNull public final MarsCompositor compositor;
    /** Notice that a zoom completed */
    @NonNull public final PageManipulationCompleteNotifier pageManipulationCompleteNotifier = new PageManipulationCompleteNotifier();
    @NonNull public final ReadingPositionManager readingPositionManager = new ReadingPositionManager();
    /** Gestures that count as a page turn */
    @NonNull public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /** Upper limit of the zoom scale */
    public float maxScale = 4.0f;
    /** Start of the current zoom. Kept until the focus changes */
    @Nullable public ZoomBeginData zoomBegin;
    /** Keep the zoom scale across page moves */
    public boolean keepScale;
    public int slideAnimationDuration = 250;
    public int curlAnimationDuration = 250;
    /** A drag further than this fraction of the page width moves to the next page */
    public float pageTransitionThreshold = 0.5f;
    @Nullable public GestureDetector gestureDetector;
    @Nullable public OnRequestMovingBlockListener onRequestMovingBlockListener;
    @Nullable public OnAnalysisListener onAnalysisListener;
    @Nullable public OnDrawListener onDrawListener;
    @Nullable public OnPageChangedListener onPageChangedListener;
    @Nullable public OnAccessScrollListener onAccessScrollListener;
    @Nullable public PinchGestureListener pinchGestureListener;
    @Nullable public PageManipulationCompleteListener pageManipulationCompleteListener;
    @Nullable public JavaScriptMessageListener javaScriptMessageListener;
    @Nullable public PageCountsCacheChangeListener pageCountsCacheChangeListener;
    /** Pages per spine item from the last page-count cache received */
    @Nullable public int[] pageCountsInItems;
    /** Analysing (loading and laying out). The view opens its book as soon as it is made, so it starts out analysing */
    public boolean analyzing = true;
    /** The page shown that was last reported */
    @Nullable public List<Integer> notifiedPageIndices;

    public MarsView(@NonNull Context context) {
        super(context);
        viewerCore = new ViewerCore(context.getApplicationContext());
        scroller = new MarsScroller(context, viewerCore, contentViewStyle);
        compositor = new MarsCompositor(viewerCore);
        curlController = new CurlController(context, viewerCore, new CurlEventListenerImpl());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListenerImpl());
        viewerCore.stateListeners.add(new StateListenerImpl());
        viewerCore.stateListeners.add(readingPositionManager);
        viewerCore.feedbackListeners.add(new FeedbackListenerImpl());
        viewerCore.pageCountsCacheListener = new PageCountsCacheListenerImpl();
        getHolder().addCallback(this);
    }

    /** Passes state changes from the native side on to this view's receivers */
    public class StateListenerImpl extends SimpleViewerStateListener {
        @Override
        public void onChangeViewerStates() {
            final ViewerProcessingStage stage = viewerCore.processingStage;
            // Analysis ends once loading and layout are over and the page count is known
            final boolean nowAnalyzing = stage == ViewerProcessingStage.LOADING
                    || stage == ViewerProcessingStage.FORMATTING || viewerCore.pageCount <= 0;
            if (nowAnalyzing != analyzing) {
                analyzing = nowAnalyzing;
                if (onAnalysisListener != null) {
                    if (nowAnalyzing) {
                        onAnalysisListener.onAnalysisStarted(true);
                    } else {
                        onAnalysisListener.onAnalysisFinished(true);
                    }
                }
            }
            final List<Integer> pageIndices = getFocusedPageIndices();
            if (pageIndices != null && !pageIndices.equals(notifiedPageIndices)) {
                notifiedPageIndices = pageIndices;
                final float scale = getZoomScale();
                scroller.needsRelayout = true;
                scroller.relayoutIfNeeded();
                compositor.scale = 1.0f;
                if (keepScale && scale != 1.0f && !scroller.isPageUnready()) {
                    // The new page too is shown at the same scale, centred
                    final float centerX = scroller.viewWidth / 2.0f;
                    final float centerY = scroller.viewHeight / 2.0f;
                    applyZoom(new ZoomBeginData(centerX, centerY, scroller), centerX, centerY, scale);
                }
                readingPositionManager.request();
                if (onPageChangedListener != null) {
                    onPageChangedListener.onPageChanged(pageIndices.get(0), viewerCore.pageOffset,
                            viewerCore.pageCount, false, false);
                }
                pageManipulationCompleteNotifier.notifyScrollComplete();
            }
        }

        @Override
        public void onProfileChanged() {
            scroller.needsRelayout = true;
            scroller.relayoutIfNeeded();
        }

        @Override
        public void onCriticalFailure() {
            analyzing = false;
            if (onAnalysisListener != null) {
                onAnalysisListener.onAnalysisFinished(false);
            }
        }
    }

    /** Passes results from the native side on to this view's receivers */
    public class FeedbackListenerImpl implements ViewerFeedbackListener {
        @Override
        public void onPageJumpFinished(@NonNull PageJumpListener listener, boolean succeeded) {
            listener.onJumpToPageFinished(succeeded);
        }

        @Override
        public void onDelayedTaskFinished(int key, boolean succeeded) {
        }

        @Override
        public void onTaskFinished(int key, boolean succeeded) {
        }

        @Override
        public void onHrefRequested(@NonNull String href) {
            // A link in the text: show the item it points to
            if (loadCompleted) {
                stopMotion();
                viewerCore.showItemByHref(href);
                viewerCore.flushCommands();
            } else {
                pendingActions.add(new MarsViewShowItemByHrefTask(MarsView.this, href));
            }
        }

        @Override
        public void onIdNotified(@NonNull String id) {
        }

        @Override
        public void onNoteIdNotified(@NonNull String noteId) {
        }

        @Override
        public void onHrefNotified(@NonNull String href) {
        }

        @Override
        public void onNoteTextNotified(int range, @NonNull String noteText) {
        }

        @Override
        public void onFeedbackNotified() {
            if (onDrawListener != null) {
                onDrawListener.onPageDrawFinished();
            }
        }

        @Override
        public void onJavaScriptMessage(int messageId, @NonNull String message) {
            if (javaScriptMessageListener != null) {
                javaScriptMessageListener.onReceivedJavaScriptMessage(messageId, message);
            }
        }

        @Override
        public void onSelectionBoundsChanged(@NonNull String id, @NonNull SelectionBounds bounds,
                                             @NonNull SelectionBoundsFixBehavior fixBehavior) {
            if (bounds.kind == SelectionBounds.Kind.COLLAPSED || bounds.range == null) {
                // The selection was cleared
                if (selectionManager.selecting) {
                    selectionManager.selecting = false;
                    SelectionManager.assertUiThread();
                    if (selectionManager.selectionListener != null) {
                        selectionManager.selectionListener.onSelectionFinished(id);
                    }
                }
                return;
            }
            final Range range = bounds.range;
            selectionManager.selectionRect = new Rect(range.start.getRect());
            selectionManager.selectionRect.union(range.end.getRect());
            selectionManager.updateSelection(id, new SelectionBoundsParams(
                    new RectF(range.start.getRect()), new RectF(range.end.getRect()), range.reversed));
        }
    }

    /** Keeps the page-count cache update, then hands it to the receiver that was set */
    public class PageCountsCacheListenerImpl implements PageCountsCacheChangeListener {
        @Override
        public void onCacheChanged(@NonNull PageCountCache[] caches) {
            if (caches.length > 0) {
                pageCountsInItems = caches[caches.length - 1].pageCounts;
            }
            if (pageCountsCacheChangeListener != null) {
                pageCountsCacheChangeListener.onCacheChanged(caches);
            }
        }
    }

    /** Zooms by pinching */
    public class ScaleListenerImpl implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            if (scroller.isPageUnready()) {
                return false;
            }
            zoomBegin = new ZoomBeginData(detector.getFocusX(), detector.getFocusY(), scroller);
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinchBegin(getZoomScale());
            }
            return true;
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            final ZoomBeginData begin = zoomBegin;
            if (begin == null) {
                return false;
            }
            float scale = getZoomScale() * detector.getScaleFactor();
            if (scale < 1.0f) {
                scale = 1.0f;
            } else if (scale > maxScale) {
                scale = maxScale;
            }
            applyZoom(begin, detector.getFocusX(), detector.getFocusY(), scale);
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinch(scale);
            }
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinchEnd(getZoomScale());
            }
            pageManipulationCompleteNotifier.notifyZoomComplete();
        }
    }

    /** Tells the native side of a curl page turn as a page move */
    public class CurlEventListenerImpl implements CurlController.CurlEventListener {
        @Override
        public void onRedraw() {
            scroller.requestRedraw();
        }

        @Override
        public void onCurlStart(@NonNull PhysicalDirection direction) {
        }

        @Override
        public void onCurlReset() {
            compositor.setAttachMode(MarsCompositor.AttachMode.SINGLE_CENTER_ONLY);
        }

        @Override
        public boolean shouldCurl(@NonNull PhysicalDirection direction, @NonNull CurlController.CurlTriggerType type) {
            return canMove(direction);
        }

        @Override
        public boolean canAttachDual(@NonNull PhysicalDirection direction) {
            return canMove(direction);
        }

        @Override
        public void setAttachMode(@NonNull MarsCompositor.AttachMode mode) {
            compositor.setAttachMode(mode);
        }

        @Override
        public boolean canStartCurl(@NonNull PhysicalDirection direction, @NonNull CurlController.CurlTriggerType type) {
            return pageChangingGesture != PageChangingGesture.DISABLE && canMove(direction);
        }
    }

    /**
     * Moves to the initial position. For each kind of position it asks the native side for the page index
     * and shows the page found. With UNSPECIFIED, or when none is found, the book stays at its start.
     *
     * @param animated whether the move is animated (if not, the page is shown at page offset 0)
     */
    public static void applyInitialReference(@NonNull MarsView view, @NonNull InitialReference reference,
                                             boolean animated) {
        final ViewerCore core = view.viewerCore;
        final ResultCallback<Integer> showPage = new ResultCallback<Integer>() {
            @Override
            public void accept(Integer pageIndex) {
                if (pageIndex != null && pageIndex >= 0 && core.nativeContext != null) {
                    // No result is needed, so the id of a null listener is passed
                    core.nativeShowPage(core.nativeContext, core.pageJumpListeners.add(null), pageIndex);
                }
            }
        };
        switch (reference.type) {
            case CFI:
                new MarsViewPageIndexAtCfiRequest(view, reference.reference, showPage).run();
                break;
            case ACS_POSITION:
                new MarsViewPageIndexAtAcsPositionRequest(view, reference.reference, showPage).run();
                break;
            case CSS_SELECTOR:
                if (reference.cssSelectorContainer != null) {
                    showPage.accept(reference.cssSelectorContainer.pageIndex);
                }
                break;
            case CHAR_INDEX:
                if (reference.charIndexContainer != null) {
                    view.requestPageIndexAtCharIndex(reference.charIndexContainer.itemIndex,
                            reference.charIndexContainer.charIndex, showPage);
                }
                break;
            case RATE_IN_ITEM:
                if (reference.rateInItemContainer != null) {
                    // A rate within an item can't be looked up per page, so the item's first page is shown
                    new MarsViewPageIndexAtUriRequest(view, reference.rateInItemContainer.itemId, showPage).run();
                }
                break;
            case UNSPECIFIED:
            default:
                break;
        }
    }

    /**
     * Asks for the index of the page that holds a character index within a spine item.
     * Called before loading, it asks once loading has completed.
     */
    public void requestPageIndexAtCharIndex(final int itemIndex, final int charIndex,
                                            @NonNull final ResultCallback<Integer> callback) {
        final Runnable request = new Runnable() {
            @Override
            public void run() {
                final int callbackId = ViewerCore.NavigationPointNotifier.register(
                        viewerCore.navigationPointNotifier, callback);
                viewerCore.mainHandler.post(new ViewerCoreCommandRunner(viewerCore,
                        new ViewerCorePageIndexAtCharIndexCommand(viewerCore, callbackId, itemIndex, charIndex)));
            }
        };
        if (loadCompleted) {
            request.run();
        } else {
            pendingActions.add(request);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        viewerCore.checkNotDestroyed();
        viewerCore.nativeAttachDisplay(viewerCore.nativeContext, holder.getSurface());
        active = true;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        viewerCore.checkNotDestroyed();
        viewerCore.nativeResizeDisplay(viewerCore.nativeContext, width, height);
        scroller.viewWidth = width;
        scroller.viewHeight = height;
        curlController.viewWidth = width;
        curlController.viewHeight = height;
        scroller.needsRelayout = true;
        scroller.relayoutIfNeeded();
        if (viewerCore.renderer != null) {
            viewerCore.renderer.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        active = false;
        if (viewerCore.nativeContext != null) {
            viewerCore.nativeDetachDisplay(viewerCore.nativeContext);
        }
    }

    /**
     * Sets the selection and the receiver of events during the selection.
     */
    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        selectionManager.selectionListener = listener;
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener listener) {
        selectionManager.touchEventListener = listener;
    }

    /**
     * Registers the supplier of video poster images with the native side.
     */
    public void setDefaultVideoPosterProvider(@Nullable DefaultVideoPosterProvider provider) {
        viewerCore.checkNotDestroyed();
        viewerCore.nativeSetViewerClient(viewerCore.nativeContext, provider);
    }

    public void setOpfErrorHandler(@Nullable OpfErrorHandler handler) {
        viewerCore.opfErrorHandler = handler;
    }

    public void setNavErrorHandler(@Nullable NavErrorHandler handler) {
        viewerCore.navErrorHandler = handler;
    }

    public void setPageCountsCacheChangeListener(@Nullable PageCountsCacheChangeListener listener) {
        pageCountsCacheChangeListener = listener;
    }

    /**
     * Hands a saved page-count cache on for the next book opened.
     */
    public void setPageCountCaches(@Nullable PageCountCache[] caches) {
        viewerCore.storedPageCountsCacheProvider.caches = caches;
    }

    public void setDisplayablePageRestrictor(@Nullable DisplayablePageProvider provider) {
        viewerCore.displayablePageProvider = provider;
    }

    public void setMarkers(@NonNull ArrayList<Marker> markers) {
        viewerCore.setMarkers(markers);
        viewerCore.flushCommands();
    }

    /**
     * Stops any scroll, curl or zoom in progress before the native side is told to move pages and the like.
     */
    public void stopMotion() {
        scroller.overScroller.forceFinished(true);
        curlController.reset();
        zoomBegin = null;
    }

    /** Clears the previous search results and selection before a new search. */
    public void clearSearchAndSelection() {
        clearSearchResults();
        if (selectionManager.selecting) {
            clearSelectionHandles();
        }
    }

    /** Stops any scroll and the like in progress before moving to the next or previous search result. */
    public void prepareForSearch() {
        stopMotion();
    }

    /** Clears the search highlights and resets the count and focus to not searched. */
    public void clearSearchResults() {
        putCommand(CMD_CLEAR_SEARCH);
        viewerCore.searchMatchCount = -1;
        viewerCore.searchMatchFocus = -1;
        viewerCore.flushCommands();
    }

    /** Registers the receiver of the search state. */
    public void addStateListener(@NonNull ViewerStateListener listener) {
        viewerCore.stateListeners.add(listener);
    }

    /** Ends the text selection. The selection's receiver is told the range at that point. */
    public void clearSelectionHandles() {
        putCommand(CMD_CLEAR_SELECTION);
        viewerCore.flushCommands();
        final String range = selectionManager.selectedText;
        selectionManager.selecting = false;
        selectionManager.selectionBounds = null;
        selectionManager.selectionRect = null;
        SelectionManager.assertUiThread();
        if (selectionManager.selectionListener != null) {
            selectionManager.selectionListener.onSelectionFinished(range != null ? range : "");
        }
    }

    /** Sets the selection from the start (x1, y1) to the end (x2, y2). */
    public void setSelection(float x1, float y1, float x2, float y2) {
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put(CMD_SET_SELECTION);
                viewerCore.commandBuffer.putFloat(x1);
                viewerCore.commandBuffer.putFloat(y1);
                viewerCore.commandBuffer.putFloat(x2);
                viewerCore.commandBuffer.putFloat(y2);
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        viewerCore.flushCommands();
    }

    /**
     * Passes a tap on to the native side (the text's scripts and links) and tells the receiver where it landed.
     * The native side decides what was hit in the text, so here it is reported with no target (NONE).
     */
    public void handleTap(@NonNull TapEventListener.TapType type, @NonNull MotionEvent event,
                          @NonNull TapEventListener listener) {
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put(CMD_TAP);
                viewerCore.commandBuffer.put((byte) type.ordinal());
                viewerCore.putMotionEvent(event);
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        viewerCore.flushCommands();
        listener.onTap(new TapEventListener.TapEvent(type, TapEventListener.TargetType.NONE,
                event.getX(), event.getY(), false, null, null));
    }

    /** Indexes of the pages shown (ascending). null while there are no pages yet. */
    @Nullable
    public List<Integer> getFocusedPageIndices() {
        viewerCore.checkNotDestroyed();
        if (viewerCore.currentPage < 0) {
            return null;
        }
        final ArrayList<Integer> list = new ArrayList<>(2);
        if (viewerCore.leftPage >= 0) {
            list.add(viewerCore.leftPage);
        }
        if (viewerCore.rightPage >= 0 && viewerCore.rightPage != viewerCore.leftPage) {
            list.add(viewerCore.rightPage);
        }
        if (list.isEmpty()) {
            list.add(viewerCore.currentPage);
        }
        Collections.sort(list);
        return list;
    }

    /** Indexes of the pages shown within their spine item. null while there are no pages yet. */
    @Nullable
    public List<Integer> getPageOffsetsInItem() {
        final List<Integer> pages = getFocusedPageIndices();
        if (pages == null) {
            return null;
        }
        final ArrayList<Integer> list = new ArrayList<>(pages.size());
        final int first = pages.get(0);
        for (int page : pages) {
            list.add(viewerCore.pageOffset + (page - first));
        }
        return list;
    }

    /** Pages per spine item. null while the native side has not counted them. */
    @Nullable
    public List<Integer> getPendingPageIndices() {
        final int[] counts = pageCountsInItems;
        if (counts == null) {
            return null;
        }
        final ArrayList<Integer> list = new ArrayList<>(counts.length);
        for (int count : counts) {
            list.add(count);
        }
        return list;
    }

    /** Total number of pages. 0 or less while not yet known. */
    public int getPageCount() {
        viewerCore.checkNotDestroyed();
        return viewerCore.pageCount;
    }

    /** Current zoom scale (1.0 shows the whole page). */
    public float getZoomScale() {
        return compositor.scale;
    }

    /**
     * Scales the centre spread by scale so that the point at begin's focus comes to (focusX, focusY).
     */
    public void applyZoom(@NonNull ZoomBeginData begin, float focusX, float focusY, float scale) {
        if (scroller.isPageUnready() || begin.scale <= 0.0f) {
            return;
        }
        final float ratio = scale / begin.scale;
        final Rect b = begin.bounds;
        final int left = Math.round(focusX - (begin.focusX - b.left) * ratio);
        final int top = Math.round(focusY - (begin.focusY - b.top) * ratio);
        viewerCore.setSpreadBoundsValues(1, left, top,
                left + Math.round(b.width() * ratio), top + Math.round(b.height() * ratio));
        compositor.scale = scale;
        scroller.layoutLeftPage();
        scroller.layoutRightPage();
        scroller.requestRedraw();
    }

    /** State of the page shown */
    @NonNull
    public List<PageStatus> getPageStatuses() {
        final List<Integer> pages = getFocusedPageIndices();
        final ArrayList<PageStatus> statuses = new ArrayList<>();
        if (pages == null) {
            return statuses;
        }
        // The part of the centre spread that fits in the view, as a percentage of the spread
        final Rect bounds = viewerCore.getSpreadBounds(1);
        final float w = bounds.width();
        final float h = bounds.height();
        final RectF shown = new RectF(
                w > 0 ? Math.max(0, -bounds.left) / w * 100.0f : 0.0f,
                h > 0 ? Math.max(0, -bounds.top) / h * 100.0f : 0.0f,
                w > 0 ? (Math.min(bounds.right, scroller.viewWidth) - bounds.left) / w * 100.0f : 0.0f,
                h > 0 ? (Math.min(bounds.bottom, scroller.viewHeight) - bounds.top) / h * 100.0f : 0.0f);
        for (int page : pages) {
            statuses.add(new PageStatus(page, new RectF(shown)));
        }
        return statuses;
    }

    /** Whether there is a page to move to on the direction side */
    public boolean canMove(@NonNull PhysicalDirection direction) {
        final Boolean forward = isForward(direction);
        if (forward == null || viewerCore.nativeContext == null) {
            return false;
        }
        final List<Integer> pages = getFocusedPageIndices();
        if (pages == null) {
            return false;
        }
        return forward ? pages.get(pages.size() - 1) + 1 < viewerCore.pageCount : pages.get(0) > 0;
    }

    /**
     * Whether a direction on screen is the way the book goes: down when scrolling vertically, otherwise set by the binding.
     * null for the direction across the page order.
     */
    @Nullable
    public Boolean isForward(@NonNull PhysicalDirection direction) {
        if (settings.verticalScroll) {
            switch (direction) {
                case DOWN:
                    return Boolean.TRUE;
                case UP:
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        final boolean rtl = viewerCore.isRightToLeft();
        switch (direction) {
            case LEFT:
                return rtl;
            case RIGHT:
                return !rtl;
            default:
                return null;
        }
    }

    /** Moves to the next page in a direction on screen. false when it can't. */
    public boolean moveInDirection(@NonNull PhysicalDirection direction, @Nullable Runnable callback) {
        final Boolean forward = isForward(direction);
        if (forward == null) {
            if (callback != null) {
                callback.run();
            }
            return false;
        }
        return forward ? moveToNextPage(callback) : moveToPreviousPage(callback);
    }

    /** Moves to the next page. At the end it reports a move past the last page and returns false. */
    public boolean moveToNextPage(@Nullable Runnable callback) {
        return movePage(true, callback);
    }

    /** Moves to the previous page. At the start it reports a move before the first page and returns false. */
    public boolean moveToPreviousPage(@Nullable Runnable callback) {
        return movePage(false, callback);
    }

    public final boolean movePage(boolean forward, @Nullable final Runnable callback) {
        viewerCore.checkNotDestroyed();
        final List<Integer> pages = getFocusedPageIndices();
        final int target;
        if (pages == null || !loadCompleted) {
            target = -1;
        } else if (forward) {
            final int next = pages.get(pages.size() - 1) + 1;
            target = next < viewerCore.pageCount ? next : -1;
            if (target < 0 && onRequestMovingBlockListener != null) {
                onRequestMovingBlockListener.onRequestTrailingBlock(true);
            }
        } else {
            target = pages.get(0) - 1;
            if (target < 0 && onRequestMovingBlockListener != null) {
                onRequestMovingBlockListener.onRequestLeadingBlock(true);
            }
        }
        if (target < 0) {
            if (callback != null) {
                callback.run();
            }
            return false;
        }
        showPage(target, callback == null ? null : new PageJumpListener() {
            @Override
            public void onJumpToPageFinished(boolean succeeded) {
                callback.run();
            }
        });
        return true;
    }

    /** Shows the page at pageIndex. The result goes to listener. */
    public void showPage(int pageIndex, @Nullable PageJumpListener listener) {
        stopMotion();
        viewerCore.checkNotDestroyed();
        viewerCore.flushCommands();
        final int listenerId = viewerCore.pageJumpListeners.add(listener);
        viewerCore.nativeShowPage(viewerCore.nativeContext, listenerId, pageIndex);
    }

    /** Shows the page that holds character charIndex of spine item itemIndex. */
    public void showPageAtCharIndex(int itemIndex, int charIndex, @Nullable final PageJumpListener listener) {
        requestPageIndexAtCharIndex(itemIndex, charIndex, new ResultCallback<Integer>() {
            @Override
            public void accept(Integer pageIndex) {
                if (pageIndex == null || pageIndex < 0) {
                    if (listener != null) {
                        listener.onJumpToPageFinished(false);
                    }
                    return;
                }
                showPage(pageIndex, listener);
            }
        });
    }

    /** Has the text's script run script as the reply to message id msgId. */
    public void evaluateJavaScript(int msgId, @NonNull String script) {
        putIntAndString(CMD_EVALUATE_JAVASCRIPT, msgId, script);
    }

    /** Sends a message to the script of the page at pageIndex. */
    public void sendPageMessage(int pageIndex, @NonNull String message) {
        putIntAndString(CMD_SEND_PAGE_MESSAGE, pageIndex, message);
    }

    public void setJavaScriptMessageListener(@Nullable JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }

    /** Script inserted into the text as each page loads. */
    public void setInjectingJavaScript(@NonNull String script) {
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put(CMD_INJECTING_JAVASCRIPT);
                ViewerCore.putString(viewerCore.commandBuffer, script);
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        viewerCore.flushCommands();
    }

    public void setMediaPlaybackPolicy(@NonNull MediaPlaybackPolicy policy) {
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put(CMD_MEDIA_PLAYBACK_POLICY);
                viewerCore.commandBuffer.put((byte) (policy.pauseAudioOnPageChange ? 1 : 0));
                viewerCore.commandBuffer.put((byte) (policy.pauseAudioOnFileChange ? 1 : 0));
                viewerCore.commandBuffer.put((byte) (policy.pauseAudioOnClose ? 1 : 0));
                viewerCore.commandBuffer.put((byte) (policy.pauseVideoOnPageChange ? 1 : 0));
                viewerCore.commandBuffer.put((byte) (policy.pauseVideoOnFileChange ? 1 : 0));
                viewerCore.commandBuffer.put((byte) (policy.pauseVideoOnClose ? 1 : 0));
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        viewerCore.flushCommands();
    }

    /**
     * Sends {@link #contentViewStyle} and the display settings to the native side. Layout runs again after that.
     */
    public void applyContentViewStyle() {
        final ContentViewStyle style = contentViewStyle;
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                final java.nio.ByteBuffer b = viewerCore.commandBuffer;
                b.put(CMD_APPLY_STYLE);
                putColor(b, style.foregroundColor);
                putColor(b, style.linkColor);
                putColor(b, style.backgroundColor);
                putColor(b, style.pageBackgroundColor);
                putColor(b, new ContentColor(style.selectionBackgroundColor));
                putColor(b, new ContentColor(style.selectionForegroundColor));
                putColor(b, new ContentColor(style.searchHitFocusedBackgroundColor));
                putColor(b, new ContentColor(style.searchHitFocusedForegroundColor));
                putColor(b, new ContentColor(style.searchHitUnfocusedBackgroundColor));
                putColor(b, new ContentColor(style.searchHitUnfocusedForegroundColor));
                putColor(b, new ContentColor(style.blankSpaceColor));
                b.putInt(style.fontSize);
                b.putFloat(style.lineHeight);
                b.putInt(style.marginTop);
                b.putInt(style.marginBottom);
                b.putInt(style.marginLeft);
                b.putInt(style.marginRight);
                b.putInt(style.pageSpacing);
                b.put((byte) (style.syntheticSpread ? 1 : 0));
                b.put((byte) style.fontFamily.ordinal());
                b.put((byte) (style.showsHeader ? 1 : 0));
                b.put((byte) (style.showsPageNumber ? 1 : 0));
                ViewerCore.putString(b, style.headerFontFamily);
                b.putFloat(style.headerTextSize);
                ViewerCore.putString(b, style.userStyleSheet);
                ViewerCore.putString(b, style.minimalUserStyleSheet);
                b.put((byte) (settings.verticalScroll ? 1 : 0));
                b.put((byte) (scroller.screenOrientation != null ? scroller.screenOrientation.ordinal() : 0));
                b.put((byte) compositor.gutterMode.ordinal());
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        scroller.spreadEnabled = style.syntheticSpread;
        viewerCore.flushCommands();
        scroller.needsRelayout = true;
        scroller.relayoutIfNeeded();
    }

    /** Stops drawing and animation. Called before it is destroyed. */
    public void stop() {
        stopMotion();
        viewerCore.renderer = null;
        active = false;
    }

    public void setMaxScale(float scale) {
        maxScale = scale;
    }

    public void setKeepScale(boolean keep) {
        keepScale = keep;
    }

    public void setSlideAnimationDuration(int duration) {
        slideAnimationDuration = duration;
    }

    public void setCurlAnimationDuration(int duration) {
        curlAnimationDuration = duration;
    }

    public void setPageTransitionThreshold(float threshold) {
        pageTransitionThreshold = threshold;
    }

    public void setPageTransitionAnimation(@NonNull PageTransitionAnimation animation) {
        scroller.pageTransitionAnimation = animation;
    }

    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        pageChangingGesture = gesture;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        settings.verticalScroll = verticalScroll;
    }

    public void setScreenOrientation(@NonNull ScreenOrientation orientation) {
        scroller.screenOrientation = orientation;
    }

    public void setGutterMode(@NonNull GutterMode mode) {
        compositor.gutterMode = mode;
    }

    /** Whether fixed-layout pages are fitted to the view's left and right edges (fitted to width). */
    public void setFitPrepaginatedToSideEdge(boolean fit) {
        scroller.spreadFitType = fit ? SpreadFitType.WIDTH : SpreadFitType.CENTER;
    }

    /** Gesture detector that receives taps and the like. */
    public void setGestureDetector(@Nullable GestureDetector detector) {
        gestureDetector = detector;
    }

    public void setOnRequestMovingBlockListener(@Nullable OnRequestMovingBlockListener listener) {
        onRequestMovingBlockListener = listener;
    }

    public void setOnAnalysisListener(@Nullable OnAnalysisListener listener) {
        onAnalysisListener = listener;
    }

    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        onDrawListener = listener;
    }

    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        onAccessScrollListener = listener;
    }

    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        pinchGestureListener = listener;
    }

    public void setPageManipulationCompleteListener(@Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
    }

    /**
     * While selecting, events go to the handles first, then to the pinch, then to taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewerCore.nativeContext == null) {
            return false;
        }
        if (selectionManager.selecting && selectionManager.handleTouchEvent(event)) {
            return true;
        }
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
            flingDetector.onTouchEvent(event);
            handleSwipe(event);
        }
        return true;
    }

    /** Where the finger went down. Used to judge a swipe */
    @NonNull public final PointF touchDownPoint = new PointF();
    /** This touch moved the page by a fling */
    public boolean flung;

    /** Moves the page by a fling */
    @NonNull public final GestureDetector flingDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (pageChangingGesture != PageChangingGesture.FLICK && pageChangingGesture != PageChangingGesture.FLICK_AND_SWIPE
                            || getZoomScale() != 1.0f) {
                        return false;
                    }
                    final PhysicalDirection direction;
                    if (settings.verticalScroll) {
                        direction = velocityY < 0 ? PhysicalDirection.DOWN : PhysicalDirection.UP;
                    } else {
                        direction = velocityX < 0 ? PhysicalDirection.RIGHT : PhysicalDirection.LEFT;
                    }
                    flung = moveInDirection(direction, null);
                    return flung;
                }
            });

    /**
     * When the finger lifts after moving {@link #pageTransitionThreshold} (a fraction of the view's width or height)
     * or more along the page order, it moves to the adjacent page. Not while zoomed in.
     */
    public final void handleSwipe(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.set(event.getX(), event.getY());
                flung = false;
                break;
            case MotionEvent.ACTION_UP: {
                if (flung || getZoomScale() != 1.0f
                        || pageChangingGesture != PageChangingGesture.SWIPE && pageChangingGesture != PageChangingGesture.FLICK_AND_SWIPE) {
                    break;
                }
                final float dx = event.getX() - touchDownPoint.x;
                final float dy = event.getY() - touchDownPoint.y;
                if (settings.verticalScroll) {
                    if (Math.abs(dy) >= scroller.viewHeight * pageTransitionThreshold && scroller.viewHeight > 0) {
                        moveInDirection(dy < 0 ? PhysicalDirection.DOWN : PhysicalDirection.UP, null);
                    }
                } else if (Math.abs(dx) >= scroller.viewWidth * pageTransitionThreshold && scroller.viewWidth > 0) {
                    // Moving left brings in the right page
                    moveInDirection(dx < 0 ? PhysicalDirection.RIGHT : PhysicalDirection.LEFT, null);
                }
                break;
            }
            default:
                break;
        }
    }

    public final void putCommand(byte command) {
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put(command);
                return;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
    }

    public final void putIntAndString(byte command, int value, @NonNull String text) {
        viewerCore.checkNotDestroyed();
        final int position = viewerCore.commandBuffer.position();
        while (true) {
            try {
                viewerCore.commandBuffer.put(command);
                viewerCore.commandBuffer.putInt(value);
                ViewerCore.putString(viewerCore.commandBuffer, text);
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        viewerCore.flushCommands();
    }

    /** One byte for whether there is a colour, then RGBA. */
    public static void putColor(@NonNull java.nio.ByteBuffer buffer, @NonNull ContentColor color) {
        buffer.put((byte) (color.hasColor ? 1 : 0));
        buffer.putInt(color.toRgba());
    }
}
