package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.text.format.util.PathUtils2;
import com.talbeza.bookreader.container.ContentScrollDirection;
import com.talbeza.bookreader.container.SpineItemRef;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.BlankPageData;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.LoadExecutor;
import jp.welvimex.android.chogazo.core.Sheet;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.EpubKey;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.Marker;
import jp.welvimex.android.mars.core.MarsCompositor;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MediaPlaybackPolicy;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.PageCountsCacheChangeListener;
import jp.welvimex.android.mars.core.ViewerCore;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.ramen.Dispatcher;

/**
 * Hosts at most one of two viewers, a MarsView or a BookView, and both may be null. Where a method
 * handles both, it checks mMarsView first, so when both are set the BookView branch is skipped.
 */
public class BookPageView extends FrameLayout {
    private static final int DEFAULT_DURATION = 250;
    private static final int INVALID_PAGE_NUMBER = -1;
    private static final float DEFAULT_PAGE_TRANSITION_THRESHOLD = 0.5f;
    private static final int DEFAULT_FONT_SIZE_PX = 16;
    private static final float DEFAULT_MAX_CLAMPED_SCALE = 4.0f;
    private static final float MAX_PAGE_TRANSITION_THRESHOLD = 0.99f;
    private static final float MIN_PAGE_TRANSITION_THRESHOLD = 0.01f;
    private static final PageAreaComparator PAGEAREA_COMPARATOR = new PageAreaComparator();

    private PageChangeListener mPageChangeListener;
    private ViewerErrorListener mViewerErrorListener;
    @Nullable private BookView mCgvView;
    @Nullable private MarsView mMarsView;

    private final OnPageChangedListenerImpl mOnPageChangedListenerImpl = new OnPageChangedListenerImpl();
    private final OnAnalysisListenerImpl mOnAnalysisListenerImpl = new OnAnalysisListenerImpl();
    private final ViewerStageChangeListenerImpl mViewerStageChangeListenerImpl = new ViewerStageChangeListenerImpl();
    private final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();
    /**
     * Backed by a ConcurrentHashMap, so runnables can be added and removed from different threads,
     * and adding the same Runnable twice keeps one entry.
     */
    private final Set<Runnable> mReservationsAfterAnalyzing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ViewerErrorListenerImpl mViewerErrorListenerImpl = new ViewerErrorListenerImpl();
    private final OnErrorListenerImpl mOnErrorListenerImpl = new OnErrorListenerImpl();
    private final MediaPlaybackPolicy mMediaPlaybackPolicy = new MediaPlaybackPolicy();
    private final PageCountsCacheChangeListenerImpl mCacheListenerImpl = new PageCountsCacheChangeListenerImpl();
    private final OpfErrorHandlerImpl mOpfErrorHandler = new OpfErrorHandlerImpl();
    private final NavErrorHandlerImpl mNavErrorHandler = new NavErrorHandlerImpl();
    private final DisplayablePageProviderImpl mDisplayablePageRestrictor = new DisplayablePageProviderImpl();
    private final ArrayList<SearchFocusChangeListener> mSearchFocusChangeListenerList = new ArrayList<>();
    private final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);
    private AnalysisListener mAnalysisListener;
    private PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;
    private float mMaxClampedScale = DEFAULT_MAX_CLAMPED_SCALE;
    private int mSlideAnimationDuration = DEFAULT_DURATION;
    private int mCurlAnimationDuration = DEFAULT_DURATION;
    private boolean mFlickSwitchingEnabled = false;
    private PageChangingGesture mPageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private float mPageTransitionThreshold = DEFAULT_PAGE_TRANSITION_THRESHOLD;
    private boolean mKeepScale = false;
    /**
     * A semi-transparent orange: alpha 128 of 255 gives about 50% opacity.
     */
    private int mLinkRectColor = Color.argb(128, 255, 153, 0);
    private ContentScrollDirection mContentScrollDirection;
    private int mFileScrambleKey = 0;
    private DrawingColor mDrawingColor = DrawingColor.BLANK_SPACE_COLOR;
    private JavaScriptMessageListenerImpl mJavaScriptMessageListener = new JavaScriptMessageListenerImpl();
    @NonNull private DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    private MediaPlayingType mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    private MediaPlayingType mVideoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    @NonNull private final RectF mStartSelectionPosition = new RectF();
    @NonNull private final RectF mEndSelectionPosition = new RectF();
    @NonNull private final PointF mStartSelectionPoint = new PointF();
    @NonNull private final PointF mEndSelectionPoint = new PointF();
    @NonNull private final SearchStateListener mSearchStateListener = new SearchStateListener();
    private boolean mIsEnableMediaPlayerByMetaData = false;
    @Nullable private View mVideoLoadingView = null;
    @NonNull private TextHighlightSet mTextHighlightSet = new TextHighlightSet();
    @Nullable private String mCacheForCurrentBook = null;
    @Nullable private String mCacheForNextOpen = null;
    @Nullable private AdvertisementViewProvider mAdvertisementViewProvider = null;
    @Nullable private AdvertisementManager mAdvertisementManager = null;
    private int mJsMessageIdForInternalPlayer = -1;
    private final Configuration mConfiguration;
    private ScrollIndicatorView mScrollIndicatorView;
    private SelectionHandleView mSelectionHandleView;
    private CustomViewListener mCustomViewListener;
    private TapEventListener mTapEventListener;
    private SelectionListener mSelectionListener;
    private ScrollListener mScrollListener;
    private DrawListener mDrawListener;
    private ScaleListener mScaleListener;
    private FileScrambleListener mFileScrambleListener;
    @Nullable private ExternalMediaPlayerListener mExternalMediaPlayerListener;
    private EndOfBookListener mEndOfBookListener;
    @Nullable private UriConverter mHighlightUriConverter;
    private VideoPosterProvider mDefaultVideoPosterProvider;
    @Nullable private SelectionHandle mStartSelectionHandle;
    @Nullable private SelectionHandle mEndSelectionHandle;
    @Nullable private SelectionHandleParameters mStartSelectionParameters;
    @Nullable private SelectionHandleParameters mEndSelectionParameters;
    @Nullable private MotionEvent mLastMultiTouchEvent;
    @Nullable private PageJumpUriConverter mPageJumpUriConverter;
    @Nullable private SpanFormatConverter mSpanFormatConverter;
    @Nullable private VideoViewProxy mVideoViewProxy;

    public BookPageView(@NonNull Context context) {
        super(context);
        mConfiguration = new Configuration(context);
        initBookPageView(context);
    }

    /**
     * Every OPF problem callback returns the same value, true, so no category of problem is
     * handled differently from another.
     */
    public class OpfErrorHandlerImpl implements OpfErrorHandler {
        private OpfErrorHandlerImpl() {
        }

        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }

        @Override
        public boolean onUnknownGlobalDirection() {
            return true;
        }
    }

    public class OnAnalysisListenerImpl implements MarsView.OnAnalysisListener {

        private OnAnalysisListenerImpl() {
        }

        @Override
        public void onAnalysisStarted(boolean isStartedSuccessfully) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(isStartedSuccessfully);
        }

        @Override
        public void onAnalysisFinished(boolean isFinishedSuccessfully) {
            if (!isFinishedSuccessfully) {
                // The view is destroyed before listeners are notified, so a listener reacting to a
                // failed analysis already sees the viewer torn down.
                BookPageView.this.destroy();
            }
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(isFinishedSuccessfully);
        }
    }

    public class ViewerStageChangeListenerImpl implements BookView.ViewerStageChangeListener {

        private ViewerStageChangeListenerImpl() {
        }

        @Override
        public void onStageChanged(@NonNull BookView.ViewerStage newStage) {
            if (mCgvView == null) {
                return;
            }
            // ViewerStage の宣言順で判定する（0: 解析開始、2: 解析完了）
            switch (newStage.ordinal()) {
                case 0:
                    // Stage 0 reports a start with the flag false, unlike the Mars path, which
                    // forwards the real result.
                    mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(false);
                    break;

                case 2:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(true);
                    // The finished notice goes out before the page-changed notice, so listeners
                    // learn analysis is done before they get the first page.
                    notifyCgvPageChanged();
                    break;

                default:
                    break;
            }
        }
    }

    public class ViewerErrorListenerImpl implements jp.welvimex.android.mars.core.ViewerErrorListener {

        private ViewerErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull jp.welvimex.android.mars.core.ViewerError e) {
            BookPageView.this.onError(new ViewerError(ViewerError.ErrorType.valueOf(e), e));
        }
    }

    public class OnErrorListenerImpl implements BookView.OnErrorListener {

        // onError() で mErrorImageEnabled を見て setErrorImage() を発火するかどうかを決める。
        private boolean mErrorImageEnabled;

        private OnErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull CgvError e, int pageNum) {
            // Only size and base-tile errors are reported. Every other CgvError is dropped here
            // without reaching the error listener.
            if ((e instanceof GetSizeError) || (e instanceof DrawBaseTileError)) {
                ViewerError.ErrorType type = ViewerError.ErrorType.valueOf(e);
                BookPageView.this.onError(new ViewerError(type, e));

                // エラーの種類に応じて、エラーイメージを表示するか、
                // ページ画像を破棄して再描画させるかを切り替える。
                if (mCgvView != null && mErrorImageEnabled) {
                    if (e.isFatal()) {
                        // Fatal errors leave a permanent error image on the page.
                        mCgvView.setErrorImage(pageNum, 0);
                    } else {
                        BookView view = mCgvView;
                        BookPager pager = view.pager;
                        if (pager != null && pageNum >= 0) {
                            // Non-fatal errors clear the cached page image and refresh, which
                            // makes the page be drawn again. Negative page numbers are skipped.
                            pager.setPageImage(pageNum, null);
                            view.refresh();
                        }
                    }
                }
            }
        }

        public void setErrorImageEnabled(boolean enabled) {
            this.mErrorImageEnabled = enabled;
        }
    }

    public class PageCountsCacheChangeListenerImpl implements PageCountsCacheChangeListener {
        private PageCountsCacheChangeListenerImpl() {
        }

        @Override
        public void onCacheChanged(@NonNull PageCountCache[] oldCache) {
            // The cache is stored in encoded form and replaced on every change, so only the latest
            // snapshot is kept.
            mCacheForCurrentBook = CacheEncoder.encode(oldCache);
        }
    }

    /**
     * Sorts page areas by ascending page number.
     */
    public static class PageAreaComparator implements Comparator<PageArea> {
        private PageAreaComparator() {
        }

        @Override
        public int compare(PageArea o1, PageArea o2) {
            return o1.getPageNumber() - o2.getPageNumber();
        }
    }

    /**
     * Wraps a UriConverter for one URI at a time. Every request uses the same id, so cancel()
     * targets whichever request holds that id.
     */
    public static class PageJumpUriConverter {
        private final UriConverter mConverter;
        private static final String REQ_ID = "id";

        public PageJumpUriConverter(@NonNull FileProvider fileProvider, @NonNull SpineItemRef[] spineItemRefs, @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
            mConverter = new UriConverter(fileProvider, spineItemRefs, xhtmlDocumentCache);
        }

        public void request(@NonNull UriConverter.Type type, @NonNull String uri, @NonNull ResultCallback<String> callback) {
            mConverter.request(type, new UriConverter.RequestData[]{new UriConverter.RequestData(REQ_ID, uri)}, false, new UriConverter.Callback() {
                @Override
                public void onConverted(@Nullable UriConverter.ResponseData[] responseData) {
                    // Only one RequestData is sent, so only the first response is read. A null
                    // response passes null to the callback.
                    String uri = responseData != null ? responseData[0].mCfi : null;
                    callback.accept(uri);
                }
            });
        }

        public void cancel() {
            mConverter.cancelById(REQ_ID);
        }

        public void close() {
            mConverter.close();
        }
    }

    /**
     * Lets callers pass an optional callback without checking for null themselves.
     */
    private static <T> void accept(@Nullable ResultCallback<T> callback, @Nullable T result) {
        if (callback != null) {
            callback.accept(result);
        }
    }

    private void addSearchFocusChangeListener(@NonNull ResultCallback<SearchResult> callback) {
        // Without a MarsView nothing is registered, and the callback is never invoked.
        if (mMarsView == null) {
            return;
        }
        SearchFocusChangeListener listener = new SearchFocusChangeListener(callback);
        mSearchFocusChangeListenerList.add(listener);
        // The listener is kept in two places: the local list, which clearSearchListeners() uses,
        // and the core's state listeners.
        mMarsView.viewerCore.stateListeners.add(listener);
    }

    // PageAnimationType の宣言順で判定する。
    private void applyPageAnimationType() {
        if (mMarsView != null) {
            switch (mPageAnimationType.ordinal()) {
                case 0:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.CURL);
                    break;
                case 1:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.FADE);
                    break;
                default:
                    mMarsView.setPageTransitionAnimation(MarsView.PageTransitionAnimation.SLIDE);
                    break;
            }
        } else if (mCgvView != null) {
            // 縦スクロールのコンテンツは常にスクロール表示にする。
            if (mContentScrollDirection == ContentScrollDirection.TOP_TO_BOTTOM) {
                mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
                return;
            }
            if (mPageAnimationType.ordinal() == 3) {
                mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
            } else {
                mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SLIDE);
            }
        }
    }

    // PageChangingGesture の宣言順で判定する。
    private void applyPageChangingGesture() {
        if (mMarsView != null) {
            switch (mPageChangingGesture.ordinal()) {
                case 1:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.FLICK);
                    break;
                case 2:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.SWIPE);
                    break;
                case 3:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.DISABLE);
                    break;
                default:
                    mMarsView.setPageChangingGesture(MarsView.PageChangingGesture.FLICK_AND_SWIPE);
                    break;
            }
        } else if (mCgvView != null) {
            switch (mPageChangingGesture.ordinal()) {
                case 1:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.FLICK);
                    break;
                case 2:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.SWIPE);
                    break;
                case 3:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.DISABLE);
                    break;
                default:
                    mCgvView.setPageChangingGesture(BookView.PageChangingGesture.FLICK_AND_SWIPE);
                    break;
            }
        }
    }

    // 未指定（負値）の場合は上マージンの半分、指定時は上マージンの 9 割を上限とする。
    private float calculateHeaderTextSize() {
        float headerTextSize = mConfiguration.getHeaderTextSize();
        float maxTextSize = mConfiguration.getMargin().top * 0.9f;
        if (headerTextSize < 0.0f) {
            return mConfiguration.getMargin().top * 0.5f;
        }
        return Math.min(headerTextSize, maxTextSize);
    }

    private void clearSearchListeners() {
        // The search callback is cleared first, and the list is copied before it is cleared. Each
        // pending listener then gets an error notification taken from the snapshot.
        mSearchStateListener.setSearchCallback(null);
        ArrayList<SearchFocusChangeListener> listeners = new ArrayList<>(mSearchFocusChangeListenerList);
        mSearchFocusChangeListenerList.clear();
        for (SearchFocusChangeListener listener : listeners) {
            listener.notifyFocusChangeError();
        }
    }

    @NonNull
    private ArrayList<Marker> convertMarkers(@NonNull List<TextHighlight> highlights) {
        // Each highlight color is split into ARGB parts. For example, 0x80FF9900 becomes (128,
        // 255, 153, 0).
        ArrayList<Marker> markers = new ArrayList<>(highlights.size());
        for (TextHighlight highlight : highlights) {
            markers.add(new Marker(highlight.id, highlight.range,
                    ContentColor.fromArgb(Color.alpha(highlight.color), Color.red(highlight.color),
                            Color.green(highlight.color), Color.blue(highlight.color))));
        }
        return markers;
    }

    @NonNull
    private static int[] convertPageNumbersFromIndexes(@NonNull List<Integer> pageNumbers) {
        return convertPageNumbersFromIndexes(pageNumbers, true);
    }

    // afterPage が -2 の広告は先頭に 1 件だけ配置する。
    private BlankPageData[] convertToCgvBlankPageData(AdvertisementDeployment[] deployments) {
        if (deployments == null) {
            return null;
        }
        ArrayList<BlankPageData> blankPages = new ArrayList<>();
        boolean hasLeadingPage = false;
        for (AdvertisementDeployment deployment : deployments) {
            int afterPage = deployment.afterPage;
            // Positions are shifted down by one: afterPage 3 gives position 2. Entries with
            // afterPage below -2 are dropped.
            if (afterPage > -2) {
                blankPages.add(new BlankPageData(PathUtils2.newBuilder("advertisement-").append(deployment.id).toString(),
                        deployment.afterPage - 1));
            } else if (afterPage == -2 && !hasLeadingPage) {
                // The first -2 entry is inserted at index 0, and later -2 entries are ignored.
                blankPages.add(0, new BlankPageData(PathUtils2.newBuilder("advertisement-").append(deployment.id).toString(), -2));
                hasLeadingPage = true;
            }
        }
        return blankPages.toArray(new BlankPageData[0]);
    }

    @NonNull
    private static BookView.PageDrawingStyle convertToPageDrawingStyle(@NonNull DrawingColor color) {
        // Only BACKGROUND_COLOR draws per layer. Every other DrawingColor draws all at once.
        return color == DrawingColor.BACKGROUND_COLOR ? BookView.PageDrawingStyle.PER_LAYER
                : BookView.PageDrawingStyle.ALL_AT_ONCE;
    }

    @Nullable
    private Runnable createScrollAnimationCallback(@Nullable ResultCallback<Void> callback) {
        // A null callback yields a null Runnable, meaning nothing runs when the scroll finishes.
        if (callback == null) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                callback.accept(null);
            }
        };
    }

    private void destroyCgvView() {
        if (mCgvView != null) {
            // The steps run in order: pause, stop the loader threads, drop queued tasks, release,
            // detach, and forget the view. Null dispatcher slots are skipped.
            mCgvView.onPause();
            LoadExecutor loadExecutor = mCgvView.loadExecutor;
            for (Dispatcher dispatcher : loadExecutor.dispatchers) {
                if (dispatcher != null) {
                    dispatcher.quit();
                }
            }
            loadExecutor.tasks.clear();
            mCgvView.release();
            removeView(mCgvView);
            mCgvView = null;
        }
    }

    private void destroyMarsView() {
        if (mMarsView != null) {
            // Stop first so no frame uses the layers or core while they are being torn down.
            mMarsView.stop();
            MarsCompositor compositor = mMarsView.compositor;
            compositor.primaryLayer.destroy();
            compositor.secondaryLayer.destroy();
            ViewerCore viewerCore = mMarsView.viewerCore;
            viewerCore.finish();
            // The native context is freed before its handle is nulled, because nulling it first
            // would lose the handle.
            viewerCore.nativeDestroyContext(viewerCore.nativeContext);
            viewerCore.nativeContext = null;
            viewerCore.session = null;
            viewerCore.document = null;
            viewerCore.pendingRequests.clear();
            // Clearing every listener list means no late callback from the core reaches this view.
            viewerCore.pageListeners.clear();
            viewerCore.errorListeners.clear();
            viewerCore.stateListeners.clear();
            viewerCore.analysisListeners.clear();
            viewerCore.messageListeners.clear();
            // The view is marked inactive before it is detached and the field is nulled.
            mMarsView.active = false;
            removeView(mMarsView);
            mMarsView = null;
        }
    }

    // 表示中のシートのページから、コンテンツパスに対応する URI またはページキーを探す。
    @Nullable
    private String getCgvConnectedUriFromContentPath(@NonNull String contentPath) {
        if (mCgvView == null) {
            return null;
        }
        BookPager pager = mCgvView.pager;
        List<Integer> pageIndexes;
        if (pager == null) {
            pageIndexes = null;
        } else {
            // Each sheet contributes up to two page indexes, and a negative index marks an empty
            // slot.
            pageIndexes = new ArrayList<>(3);
            for (Sheet sheet : pager.sheets) {
                int firstIndex = sheet.getPageIndex(0);
                if (firstIndex >= 0) {
                    pageIndexes.add(firstIndex);
                }
                int secondIndex = sheet.getPageIndex(1);
                if (secondIndex >= 0) {
                    pageIndexes.add(secondIndex);
                }
            }
        }
        // A null pager means there are no visible pages, so the result is null.
        if (pageIndexes == null) {
            return null;
        }
        // For EPUB books, a key matches when the path extracted under the XHTML, IMAGE or PDF
        // prefix equals contentPath. For other books, the key is compared directly.
        boolean isEpub = mCgvView.getBook() instanceof EpubBook;
        for (int pageIndex : pageIndexes) {
            String uri = mCgvView.getPageUri(pageIndex);
            if (contentPath.equals(uri)) {
                // The return value can be either the page URI or the sheet item key, depending on
                // which one matched.
                return uri;
            }
            // The pager is read again on each iteration instead of reusing the earlier local.
            BookPager currentPager = mCgvView.pager;
            SheetItem item;
            String key;
            if (currentPager != null && (item = currentPager.getSheetItem(pageIndex)) != null) {
                key = item.content.getKey();
            } else {
                key = null;
            }
            // Pages without a sheet item or key cannot match and are skipped.
            if (key == null) {
                continue;
            }
            if (isEpub) {
                if (contentPath.equals(EpubKey.extractPath(key, "//XHTML:"))
                        || contentPath.equals(EpubKey.extractPath(key, "//IMAGE:"))
                        || contentPath.equals(EpubKey.extractPath(key, "//PDF:"))) {
                    return key;
                }
                continue;
            }
            if (contentPath.equals(key)) {
                return key;
            }
        }
        return null;
    }
}
