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
 * EPUB (reflowable) を表示するビュー。描画とレイアウトは {@link ViewerCore} のネイティブ側が行い、
 * このビューはその表示面 (Surface) と、ページ位置の指定・問い合わせの窓口になる。
 * <p>
 * 書籍の読み込みが終わるまで ({@link #loadCompleted} が false の間) の問い合わせは
 * {@link #pendingActions} に積まれ、読み込み完了時に MarsView$2 が順に実行する。
 */
public class MarsView extends SurfaceView implements SurfaceHolder.Callback {

    /** ページめくりのアニメーション */
    public enum PageTransitionAnimation {
        CURL,
        FADE,
        SLIDE
    }

    /** ページめくりとして扱うジェスチャー */
    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    /** spine のインデックスと、そのアイテム内の文字インデックス */
    public static class CharIndexContainer {
        public final int itemIndex;
        public final int charIndex;

        public CharIndexContainer(int itemIndex, int charIndex) {
            this.itemIndex = itemIndex;
            this.charIndex = charIndex;
        }
    }

    /** アイテムのパスと、アイテム内の割合 [0.0, 1.0) */
    public static class RateInItemContainer {
        @NonNull public final String itemId;
        public final float rate;

        public RateInItemContainer(@NonNull String itemId, float rate) {
            this.itemId = itemId;
            this.rate = rate;
        }
    }

    /** ページのインデックスと、そのページの位置を表す文字列 */
    public static class CssSelectorContainer {
        public final int pageIndex;
        @NonNull public final String selector;

        public CssSelectorContainer(int pageIndex, @NonNull String selector) {
            this.pageIndex = pageIndex;
            this.selector = selector;
        }
    }

    /**
     * 書籍を開いたときに最初に表示する位置。type に応じて、reference、charIndexContainer、
     * rateInItemContainer、cssSelectorContainer のいずれかを使う。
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

        /** 位置の指定なし (書籍の先頭から開く)。 */
        @NonNull
        public static InitialReference a() {
            return new InitialReference(Type.UNSPECIFIED, null, null, null, null);
        }
    }

    /** ページの並べ方と本文の体裁。{@link #applyContentViewStyle()} でネイティブに送る。 */
    public static class ContentViewStyle {
        /** 隣り合うページの間隔 (px) */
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
        /** 余白の色。不透明でなければならない */
        @ColorInt public int blankSpaceColor = Color.WHITE;
        /** 文字の大きさ (CSS px) */
        public int fontSize = 16;
        public float lineHeight;
        public int marginTop;
        public int marginBottom;
        public int marginLeft;
        public int marginRight;
        /** 見開きで表示する */
        public boolean syntheticSpread;
        @NonNull public String userStyleSheet = "";
        @NonNull public String minimalUserStyleSheet = "";
        @NonNull public FontFamily fontFamily = FontFamily.DEFAULT;
        public boolean showsHeader;
        public boolean showsPageNumber;
        @NonNull public String headerFontFamily = "";
        public float headerTextSize;
    }

    /** 表示の設定 */
    public static class Settings {
        /** ページを縦に並べてスクロールする */
        public boolean verticalScroll;
    }

    /** 選択範囲の両端の位置 */
    public static class SelectionBoundsParams {
        @NonNull public final RectF startBounds;
        @NonNull public final RectF endBounds;
        /** 選択の始点が終点より後ろにある */
        public final boolean reversed;

        public SelectionBoundsParams(@NonNull RectF startBounds, @NonNull RectF endBounds, boolean reversed) {
            this.startBounds = startBounds;
            this.endBounds = endBounds;
            this.reversed = reversed;
        }
    }

    /** テキスト取得の結果を受け取る */
    public interface TextReceiveListener {
        void onGotText(@NonNull String text);

        void onFailGettingText();
    }

    /** テキスト選択の開始・変更・終了を受け取る */
    public interface SelectionEventListener {
        void onSelectionStarted();

        void onSelectionChanged(@NonNull SelectionBoundsParams boundsParams);

        void onSelectionFinished(@NonNull String cfi);
    }

    /** 選択中のタッチイベントを受け取る。イベントを消費した場合はtrueを返す */
    public interface TouchEventWithSelectingListener {
        boolean onTouchEventWithSelecting(@NonNull PointF point, int action);
    }

    /** 解析の開始と終了を受け取る */
    public interface OnAnalysisListener {
        void onAnalysisStarted(boolean isStartedSuccessfully);

        void onAnalysisFinished(boolean isFinishedSuccessfully);
    }

    /** ページの描画の完了を受け取る */
    public interface OnDrawListener {
        void onPageDrawFinished();

        void onPageDrawMiss();
    }

    /** コンテンツのスクリプトからのメッセージを受け取る */
    public interface JavaScriptMessageListener {
        void onReceivedJavaScriptMessage(int msgId, @NonNull String msgBodyText);
    }

    /** 既定の動画ポスター画像を与える */
    public interface DefaultVideoPosterProvider extends ViewerCore.ViewerClient {
    }

    /** タップを受け取る */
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

        /** タップの位置と対象 */
        class TapEvent {
            @NonNull public final TapType type;
            @NonNull public final TargetType target;
            public final float x;
            public final float y;
            /** コンテンツがタップを消費した */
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

    /** 表示中のページが変わった */
    public interface OnPageChangedListener {
        /**
         * @param newBlockIndex 先頭に表示しているページのインデックス
         * @param pageOffset そのページの、spine アイテム内でのインデックス
         * @param numberOfPages 総ページ数
         */
        void onPageChanged(int newBlockIndex, int pageOffset, int numberOfPages, boolean byUser, boolean animated);
    }

    /** スクロールや拡大縮小の操作が終わった */
    public interface PageManipulationCompleteListener {
        void onScrollComplete(@NonNull List<PageStatus> statuses);

        void onZoomComplete(@NonNull List<PageStatus> statuses);
    }

    /** 表示中のページの状態 */
    public static class PageStatus {
        /** ページのインデックス */
        public final int a;
        /** ページのうち表示している部分 (ページに対する百分率) */
        @NonNull public final RectF c;

        public PageStatus(int a, @NonNull RectF c) {
            this.a = a;
            this.c = c;
        }
    }

    /** ピンチ操作の開始・途中・終了を、その時点の倍率とともに受け取る */
    public interface PinchGestureListener {
        void onPinch(float scale);

        void onPinchBegin(float scale);

        void onPinchEnd(float scale);
    }

    /** 表示した spine アイテムのパスと、幅・高さに合わせて表示しているか */
    public interface OnAccessScrollListener {
        void onPageShown(@NonNull String spineItemPath, boolean fitWidth, boolean fitHeight);
    }

    /** 先頭より前・末尾より後ろへの移動が求められた */
    public interface OnRequestMovingBlockListener {
        void onRequestLeadingBlock(boolean isFirstPage);

        void onRequestTrailingBlock(boolean isLastPage);
    }

    /**
     * 拡大縮小を始めたときの焦点 (a, b) と、その時点の中央の見開きの位置・倍率。
     * 同じ焦点で続けて拡大縮小するあいだは同じものを使う。
     */
    public static class ZoomBeginData {
        public final float a;
        public final float b;
        @NonNull public final Rect bounds;
        public final float scale;

        public ZoomBeginData(float a, float b, @NonNull MarsScroller scroller) {
            this.a = a;
            this.b = b;
            this.bounds = scroller.viewerCore.getSpreadBounds(1);
            this.scale = scroller.getFitScale();
        }
    }

    /** 読書位置を待っている受け手。receivers は1件、b は表示中の全ページ分を受け取る */
    public static class BookmarkRequests {
        @NonNull public final ArrayList<BookmarkReceiver<String>> receivers = new ArrayList<>();
        @NonNull public final ArrayList<BookmarkReceiver<List<String>>> b = new ArrayList<>();
    }

    /**
     * 表示中のページの読書位置 (ACS 位置) を保持する。ページが変わるたびにネイティブに問い合わせ、
     * 返事 (ViewerCore$8) が届くまでの問い合わせは {@link #bookmarkRequests} で待たせる。
     */
    public class ReadingPositionManager extends SimpleViewerStateListener {
        @NonNull public final BookmarkRequests bookmarkRequests = new BookmarkRequests();
        /** 左右のページの読書位置 */
        @NonNull public final ArrayList<ReadingPositionIdentifier> positions = new ArrayList<>();
        /** positions のうち、先頭に表示しているページのもの */
        public int currentIndex;
        /** 最後の問い合わせのキー。これより古い返事は捨てる */
        public int requestKey;
        /** positions が今のページのものである */
        public boolean current;

        public boolean isPositionCurrent() {
            return current && currentIndex < positions.size() && positions.get(currentIndex).valid;
        }

        /** 表示中のページの ACS 位置 (無効なページは除く) */
        @NonNull
        public List<String> a() {
            ArrayList<String> list = new ArrayList<>(positions.size());
            for (ReadingPositionIdentifier position : positions) {
                if (position.valid) {
                    list.add(position.getAcsPosition());
                }
            }
            return list;
        }

        /** ページが変わった。今の読書位置を問い合わせる */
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
            // 右綴じでは右のページが先頭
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
            final List<String> bookmarks = a();
            final ArrayList<BookmarkReceiver<List<String>>> listReceivers = new ArrayList<>(bookmarkRequests.b);
            bookmarkRequests.b.clear();
            for (BookmarkReceiver<List<String>> receiver : listReceivers) {
                receiver.onBookmarkReturned(bookmarks.isEmpty() ? null : bookmarks);
            }
        }
    }

    /** 拡大縮小の完了を {@link PageManipulationCompleteListener} に知らせる */
    public class PageManipulationCompleteNotifier {
        /** 拡大縮小が終わった */
        public void a() {
            if (pageManipulationCompleteListener != null) {
                pageManipulationCompleteListener.onZoomComplete(getPageStatuses());
            }
        }

        /** ページの移動が終わった */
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
    /** 書籍の読み込みが終わるまでに要求された処理 */
    @NonNull public final ArrayList<Runnable> pendingActions = new ArrayList<>();
    /** 書籍の読み込みが終わった */
    public boolean loadCompleted;
    /** 読み込み後、初期位置を CFI から復元するのを待っている */
    public boolean awaitingCfiRecovery;
    /** 表示面が使える (surfaceCreated から surfaceDestroyed まで) */
    public boolean active;

    /*
     * ViewerCore にメソッドのない命令の番号 (ネイティブのバイトコード)。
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

    /** ピンチ操作 */
    @NonNull public final ScaleGestureDetector i;
    /** 見開きの配置とスクロール */
    @NonNull public final MarsScroller j;
    /** ページめくり (カール) */
    @NonNull public final CurlController k;
    @NonNull public final MarsCompositor compositor;
    /** 拡大縮小の完了の通知 */
    @NonNull public final PageManipulationCompleteNotifier s = new PageManipulationCompleteNotifier();
    @NonNull public final ReadingPositionManager readingPositionManager = new ReadingPositionManager();
    /** ページめくりとして扱うジェスチャー */
    @NonNull public PageChangingGesture L = PageChangingGesture.FLICK_AND_SWIPE;
    /** 拡大率の上限 */
    public float P = 4.0f;
    /** 今の拡大縮小の始まり。焦点が変わるまで使い続ける */
    @Nullable public ZoomBeginData T;
    /** ページを移っても拡大率を保つ */
    public boolean keepScale;
    public int slideAnimationDuration = 250;
    public int curlAnimationDuration = 250;
    /** ドラッグをページ幅のこの割合より進めたら次のページに移る */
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
    /** 最後に届いたページ数キャッシュの、spine アイテムごとのページ数 */
    @Nullable public int[] pageCountsInItems;
    /** 解析中 (読み込み・レイアウト中)。ビューは作られてすぐ書籍を開くので、最初は解析中 */
    public boolean analyzing = true;
    /** 最後に知らせた表示中のページ */
    @Nullable public List<Integer> notifiedPageIndices;

    public MarsView(@NonNull Context context) {
        super(context);
        viewerCore = new ViewerCore(context.getApplicationContext());
        j = new MarsScroller(context, viewerCore, contentViewStyle);
        compositor = new MarsCompositor(viewerCore);
        k = new CurlController(context, viewerCore, new CurlEventListenerImpl());
        i = new ScaleGestureDetector(context, new ScaleListenerImpl());
        viewerCore.stateListeners.add(new StateListenerImpl());
        viewerCore.stateListeners.add(readingPositionManager);
        viewerCore.feedbackListeners.add(new FeedbackListenerImpl());
        viewerCore.pageCountsCacheListener = new PageCountsCacheListenerImpl();
        getHolder().addCallback(this);
    }

    /** ネイティブからの状態の変化を、このビューの受け手に伝える */
    public class StateListenerImpl extends SimpleViewerStateListener {
        @Override
        public void onChangeViewerStates() {
            final ViewerProcessingStage stage = viewerCore.processingStage;
            // 読み込み・レイアウトが終わり、ページ数がわかったところで解析の終わり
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
                final float scale = p();
                j.needsRelayout = true;
                j.relayoutIfNeeded();
                compositor.scale = 1.0f;
                if (keepScale && scale != 1.0f && !j.isPageUnready()) {
                    // 新しいページも同じ拡大率で、中央を中心に表示する
                    final float centerX = j.viewWidth / 2.0f;
                    final float centerY = j.viewHeight / 2.0f;
                    D(new ZoomBeginData(centerX, centerY, j), centerX, centerY, scale);
                }
                readingPositionManager.request();
                if (onPageChangedListener != null) {
                    onPageChangedListener.onPageChanged(pageIndices.get(0), viewerCore.pageOffset,
                            viewerCore.pageCount, false, false);
                }
                s.notifyScrollComplete();
            }
        }

        @Override
        public void onProfileChanged() {
            j.needsRelayout = true;
            j.relayoutIfNeeded();
        }

        @Override
        public void onCriticalFailure() {
            analyzing = false;
            if (onAnalysisListener != null) {
                onAnalysisListener.onAnalysisFinished(false);
            }
        }
    }

    /** ネイティブからの処理結果を、このビューの受け手に伝える */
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
            // 本文中のリンク: 移動先のアイテムを表示する
            if (loadCompleted) {
                a();
                viewerCore.showItemByHref(href);
                viewerCore.flushCommands();
            } else {
                pendingActions.add(new MarsView$9(MarsView.this, href));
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
                // 選択が解除された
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

    /** ページ数キャッシュの更新を覚えてから、設定された受け手に渡す */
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

    /** ピンチで拡大縮小する */
    public class ScaleListenerImpl implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            if (j.isPageUnready()) {
                return false;
            }
            T = new ZoomBeginData(detector.getFocusX(), detector.getFocusY(), j);
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinchBegin(p());
            }
            return true;
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            final ZoomBeginData begin = T;
            if (begin == null) {
                return false;
            }
            float scale = p() * detector.getScaleFactor();
            if (scale < 1.0f) {
                scale = 1.0f;
            } else if (scale > P) {
                scale = P;
            }
            D(begin, detector.getFocusX(), detector.getFocusY(), scale);
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinch(scale);
            }
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            if (pinchGestureListener != null) {
                pinchGestureListener.onPinchEnd(p());
            }
            s.a();
        }
    }

    /** カールでのページめくりを、ページの移動としてネイティブに伝える */
    public class CurlEventListenerImpl implements CurlController.CurlEventListener {
        @Override
        public void onRedraw() {
            j.requestRedraw();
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
            return L != PageChangingGesture.DISABLE && canMove(direction);
        }
    }

    /**
     * 初期位置へ移動する。位置の種類ごとにネイティブにページのインデックスを問い合わせ、
     * 見つかったページを表示する。UNSPECIFIED、または見つからなかった場合は書籍の先頭のまま。
     *
     * @param animated 移動をアニメーションで見せるかどうか（見せない場合はページオフセット0で表示する）
     */
    public static void applyInitialReference(@NonNull MarsView view, @NonNull InitialReference reference,
                                             boolean animated) {
        final ViewerCore core = view.viewerCore;
        final ResultCallback<Integer> showPage = new ResultCallback<Integer>() {
            @Override
            public void accept(Integer pageIndex) {
                if (pageIndex != null && pageIndex >= 0 && core.nativeContext != null) {
                    // 結果を受け取る必要はないため、null のリスナーの id を渡す
                    core.nativeShowPage(core.nativeContext, core.pageJumpListeners.add(null), pageIndex);
                }
            }
        };
        switch (reference.type) {
            case CFI:
                new MarsView$4(view, reference.reference, showPage).run();
                break;
            case ACS_POSITION:
                new MarsView$5(view, reference.reference, showPage).run();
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
                    // アイテム内の割合はページ単位では引けないため、アイテムの先頭ページを表示する
                    new MarsView$7(view, reference.rateInItemContainer.itemId, showPage).run();
                }
                break;
            case UNSPECIFIED:
            default:
                break;
        }
    }

    /**
     * spine のアイテム内の文字インデックスがあるページのインデックスを問い合わせる。
     * 読み込み前に呼ばれた場合は、読み込み完了後に問い合わせる。
     */
    public void requestPageIndexAtCharIndex(final int itemIndex, final int charIndex,
                                            @NonNull final ResultCallback<Integer> callback) {
        final Runnable request = new Runnable() {
            @Override
            public void run() {
                final int callbackId = ViewerCore.NavigationPointNotifier.register(
                        viewerCore.navigationPointNotifier, callback);
                viewerCore.mainHandler.post(new ViewerCore$27(viewerCore,
                        new ViewerCore$25(viewerCore, callbackId, itemIndex, charIndex)));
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
        j.viewWidth = width;
        j.viewHeight = height;
        k.viewWidth = width;
        k.viewHeight = height;
        j.needsRelayout = true;
        j.relayoutIfNeeded();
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
     * 選択範囲と選択中のイベントの受け手を設定する。
     */
    public void setSelectionEventListener(@Nullable SelectionEventListener listener) {
        selectionManager.selectionListener = listener;
    }

    public void setTouchEventWithSelectingListener(@Nullable TouchEventWithSelectingListener listener) {
        selectionManager.touchEventListener = listener;
    }

    /**
     * 動画のポスター画像の提供元をネイティブに登録する。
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
     * 保存しておいたページ数キャッシュを、次に開く書籍のために渡す。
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
     * ネイティブにページの移動などを命じる前に、進行中のスクロール・カール・拡大縮小を止める。
     */
    public void a() {
        j.overScroller.forceFinished(true);
        k.reset();
        T = null;
    }

    /** 新しい検索の前に、前回の検索結果と選択を消す。 */
    public void g() {
        clearSearchResults();
        if (selectionManager.selecting) {
            clearSelectionHandles();
        }
    }

    /** 検索の次・前への移動の前に、進行中のスクロールなどを止める。 */
    public void prepareForSearch() {
        a();
    }

    /** 検索結果の強調を消し、件数とフォーカスを未検索に戻す。 */
    public void clearSearchResults() {
        putCommand(CMD_CLEAR_SEARCH);
        viewerCore.searchMatchCount = -1;
        viewerCore.searchMatchFocus = -1;
        viewerCore.flushCommands();
    }

    /** 検索の状態の受け手を登録する。 */
    public void d(@NonNull ViewerStateListener listener) {
        viewerCore.stateListeners.add(listener);
    }

    /** テキスト選択を終える。選択の受け手には、その時点の範囲を伝える。 */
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

    /** 選択範囲を、始点 (x1, y1) から終点 (x2, y2) までにする。 */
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
     * タップをネイティブ (本文のスクリプトやリンク) に渡し、受け手にタップの位置を知らせる。
     * 対象の判定はネイティブが本文に対して行うため、ここでは対象なし (NONE) として知らせる。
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

    /** 表示中のページのインデックス (昇順)。ページがまだないときは null。 */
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

    /** 表示中のページの、spine アイテム内でのインデックス。ページがまだないときは null。 */
    @Nullable
    public List<Integer> l() {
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

    /** spine アイテムごとのページ数。ネイティブがまだ数えていなければ null。 */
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

    /** 総ページ数。まだわからないときは 0 以下。 */
    public int n() {
        viewerCore.checkNotDestroyed();
        return viewerCore.pageCount;
    }

    /** 今の拡大率 (1.0 がページ全体を表示する大きさ)。 */
    public float p() {
        return compositor.scale;
    }

    /**
     * begin の焦点にあった点が (focusX, focusY) に来るように、中央の見開きを scale 倍にする。
     */
    public void D(@NonNull ZoomBeginData begin, float focusX, float focusY, float scale) {
        if (j.isPageUnready() || begin.scale <= 0.0f) {
            return;
        }
        final float ratio = scale / begin.scale;
        final Rect b = begin.bounds;
        final int left = Math.round(focusX - (begin.a - b.left) * ratio);
        final int top = Math.round(focusY - (begin.b - b.top) * ratio);
        viewerCore.setSpreadBoundsValues(1, left, top,
                left + Math.round(b.width() * ratio), top + Math.round(b.height() * ratio));
        compositor.scale = scale;
        j.layoutLeftPage();
        j.layoutRightPage();
        j.requestRedraw();
    }

    /** 表示中のページの状態 */
    @NonNull
    public List<PageStatus> getPageStatuses() {
        final List<Integer> pages = getFocusedPageIndices();
        final ArrayList<PageStatus> statuses = new ArrayList<>();
        if (pages == null) {
            return statuses;
        }
        // 中央の見開きのうちビューに収まっている部分を、見開きに対する百分率で表す
        final Rect bounds = viewerCore.getSpreadBounds(1);
        final float w = bounds.width();
        final float h = bounds.height();
        final RectF shown = new RectF(
                w > 0 ? Math.max(0, -bounds.left) / w * 100.0f : 0.0f,
                h > 0 ? Math.max(0, -bounds.top) / h * 100.0f : 0.0f,
                w > 0 ? (Math.min(bounds.right, j.viewWidth) - bounds.left) / w * 100.0f : 0.0f,
                h > 0 ? (Math.min(bounds.bottom, j.viewHeight) - bounds.top) / h * 100.0f : 0.0f);
        for (int page : pages) {
            statuses.add(new PageStatus(page, new RectF(shown)));
        }
        return statuses;
    }

    /** direction の側に移れるページがあるか */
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
     * 画面上の方向が書籍の進む向きか。縦スクロールでは下が進む向き、横では綴じ方向で決まる。
     * 並びと交わる方向は null。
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

    /** 画面上の方向の隣のページへ移る。移れないときは false。 */
    public boolean q(@NonNull PhysicalDirection direction, @Nullable Runnable callback) {
        final Boolean forward = isForward(direction);
        if (forward == null) {
            if (callback != null) {
                callback.run();
            }
            return false;
        }
        return forward ? r(callback) : s(callback);
    }

    /** 次のページへ移る。末尾では末尾より後ろへの移動を知らせて false。 */
    public boolean r(@Nullable Runnable callback) {
        return movePage(true, callback);
    }

    /** 前のページへ移る。先頭では先頭より前への移動を知らせて false。 */
    public boolean s(@Nullable Runnable callback) {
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
        z(target, callback == null ? null : new PageJumpListener() {
            @Override
            public void onJumpToPageFinished(boolean succeeded) {
                callback.run();
            }
        });
        return true;
    }

    /** pageIndex のページを表示する。結果は listener に届く。 */
    public void z(int pageIndex, @Nullable PageJumpListener listener) {
        a();
        viewerCore.checkNotDestroyed();
        viewerCore.flushCommands();
        final int listenerId = viewerCore.pageJumpListeners.add(listener);
        viewerCore.nativeShowPage(viewerCore.nativeContext, listenerId, pageIndex);
    }

    /** spine アイテム itemIndex の charIndex 文字目があるページを表示する。 */
    public void u(int itemIndex, int charIndex, @Nullable final PageJumpListener listener) {
        requestPageIndexAtCharIndex(itemIndex, charIndex, new ResultCallback<Integer>() {
            @Override
            public void accept(Integer pageIndex) {
                if (pageIndex == null || pageIndex < 0) {
                    if (listener != null) {
                        listener.onJumpToPageFinished(false);
                    }
                    return;
                }
                z(pageIndex, listener);
            }
        });
    }

    /** 本文のスクリプトに、メッセージ id msgId への返事として script を実行させる。 */
    public void j(int msgId, @NonNull String script) {
        putIntAndString(CMD_EVALUATE_JAVASCRIPT, msgId, script);
    }

    /** pageIndex のページのスクリプトにメッセージを送る。 */
    public void sendPageMessage(int pageIndex, @NonNull String message) {
        putIntAndString(CMD_SEND_PAGE_MESSAGE, pageIndex, message);
    }

    public void setJavaScriptMessageListener(@Nullable JavaScriptMessageListener listener) {
        javaScriptMessageListener = listener;
    }

    /** 各ページを読み込むときに本文に差し込むスクリプト。 */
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
     * {@link #contentViewStyle} と表示の設定をネイティブに送る。送った後はレイアウトし直しになる。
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
                b.put((byte) (j.screenOrientation != null ? j.screenOrientation.ordinal() : 0));
                b.put((byte) compositor.gutterMode.ordinal());
                break;
            } catch (BufferOverflowException e) {
                viewerCore.expandBuffer(position);
            }
        }
        j.spreadEnabled = style.syntheticSpread;
        viewerCore.flushCommands();
        j.needsRelayout = true;
        j.relayoutIfNeeded();
    }

    /** 描画とアニメーションを止める。破棄の前に呼ぶ。 */
    public void stop() {
        a();
        viewerCore.renderer = null;
        active = false;
    }

    public void setMaxScale(float scale) {
        P = scale;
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
        j.pageTransitionAnimation = animation;
    }

    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        L = gesture;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        settings.verticalScroll = verticalScroll;
    }

    public void setScreenOrientation(@NonNull ScreenOrientation orientation) {
        j.screenOrientation = orientation;
    }

    public void setGutterMode(@NonNull GutterMode mode) {
        compositor.gutterMode = mode;
    }

    /** 固定レイアウトのページを、ビューの左右の端に合わせる (幅に合わせる) かどうか。 */
    public void setFitPrepaginatedToSideEdge(boolean fit) {
        j.spreadFitType = fit ? SpreadFitType.WIDTH : SpreadFitType.CENTER;
    }

    /** タップなどを受け取るジェスチャー検出。 */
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
     * 選択中はハンドルの操作、次にピンチ、タップの順に渡す。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewerCore.nativeContext == null) {
            return false;
        }
        if (selectionManager.selecting && selectionManager.handleTouchEvent(event)) {
            return true;
        }
        i.onTouchEvent(event);
        if (!i.isInProgress()) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
            flingDetector.onTouchEvent(event);
            handleSwipe(event);
        }
        return true;
    }

    /** 指を置いた位置。スワイプの判定に使う */
    @NonNull public final PointF touchDownPoint = new PointF();
    /** このタッチでフリックによりページを移した */
    public boolean flung;

    /** フリックでページを移す */
    @NonNull public final GestureDetector flingDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (L != PageChangingGesture.FLICK && L != PageChangingGesture.FLICK_AND_SWIPE
                            || p() != 1.0f) {
                        return false;
                    }
                    final PhysicalDirection direction;
                    if (settings.verticalScroll) {
                        direction = velocityY < 0 ? PhysicalDirection.DOWN : PhysicalDirection.UP;
                    } else {
                        direction = velocityX < 0 ? PhysicalDirection.RIGHT : PhysicalDirection.LEFT;
                    }
                    flung = q(direction, null);
                    return flung;
                }
            });

    /**
     * 指を離したとき、並びの向きに {@link #pageTransitionThreshold} (ビューの幅・高さに対する割合)
     * 以上動かしていれば隣のページへ移る。拡大中は移らない。
     */
    public final void handleSwipe(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.set(event.getX(), event.getY());
                flung = false;
                break;
            case MotionEvent.ACTION_UP: {
                if (flung || p() != 1.0f
                        || L != PageChangingGesture.SWIPE && L != PageChangingGesture.FLICK_AND_SWIPE) {
                    break;
                }
                final float dx = event.getX() - touchDownPoint.x;
                final float dy = event.getY() - touchDownPoint.y;
                if (settings.verticalScroll) {
                    if (Math.abs(dy) >= j.viewHeight * pageTransitionThreshold && j.viewHeight > 0) {
                        q(dy < 0 ? PhysicalDirection.DOWN : PhysicalDirection.UP, null);
                    }
                } else if (Math.abs(dx) >= j.viewWidth * pageTransitionThreshold && j.viewWidth > 0) {
                    // 左へ動かすと右のページが現れる
                    q(dx < 0 ? PhysicalDirection.RIGHT : PhysicalDirection.LEFT, null);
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

    /** 色の有無を1バイト、続けて RGBA。 */
    public static void putColor(@NonNull java.nio.ByteBuffer buffer, @NonNull ContentColor color) {
        buffer.put((byte) (color.hasColor ? 1 : 0));
        buffer.putInt(color.toRgba());
    }
}
