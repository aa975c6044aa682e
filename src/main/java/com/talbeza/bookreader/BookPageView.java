/*
 * Hosts one book at a time inside a FrameLayout, rendering reflowable EPUB containers with a
 * MarsView and fixed layout containers with a BookView held in mCgvView, both placed beneath a
 * selection-handle overlay and a scroll-indicator overlay. openBook tears down the previous book
 * through destroy and creates at most one view, copying settings cached in fields into it; later
 * setters forward changes to whichever view exists. Requests answer at once when the value is
 * known, or later through core state listeners, pending actions, bookmark receivers or
 * reservations run after analysis. Commands for the MarsView core are written to its command
 * buffer, rewritten after growth on overflow, then flushed.
 */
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

import com.talbeza.android.util.PathUtils2;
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
import android.net.Uri;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import jp.welvimex.android.mars.core.FontAssignment;
import jp.welvimex.android.mars.core.MarsInitParams;
import android.graphics.Bitmap;
import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;
import java.util.Locale;
import java.util.Objects;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.mars.core.GutterMode;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.setting.FontFamily;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import com.talbeza.bookreader.container.DynamicAdvertisement;
import com.talbeza.bookreader.container.cfi.CfiParser;
import java.net.URI;
import java.nio.BufferOverflowException;
import jp.welvimex.android.chogazo.core.BlankSheetItem;
import jp.welvimex.android.mars.core.PageJumpListener;
import com.talbeza.bookreader.container.AbstractFixedLayoutContainer;
import com.talbeza.bookreader.container.AbstractReflowableEpubContainer;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.PageProgressionDirection;
import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.MarsViewInitialReferenceLoadListener;
import jp.welvimex.android.mars.core.MarsViewPageIndexAtCfiRequest;
import jp.welvimex.android.mars.core.MarsViewPageIndexAtAcsPositionRequest;
import jp.welvimex.android.mars.core.MarsViewPageIndexAtUriRequest;
import jp.welvimex.android.mars.core.MarsViewShowItemByHrefTask;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.MarsViewTextReceiverAdapter;
import jp.welvimex.android.mars.core.ViewerCorePageIndexAtCfiCommand;
import jp.welvimex.android.mars.core.ViewerCorePageIndexAtAcsPositionCommand;
import jp.welvimex.android.mars.core.ViewerCorePageIndexAtUriCommand;
import jp.welvimex.android.mars.core.ViewerCoreCommandRunner;
import jp.welvimex.android.mars.core.epub.PageProgression;
import java.math.BigDecimal;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.mars.core.BitmapReceiver;
import android.util.AttributeSet;
import com.talbeza.bookreader.container.Publication;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import jp.welvimex.android.mars.core.MarsScroller;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;
import android.os.Handler;
import java.io.InputStream;
import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.NavErrorHandler;
import org.json.JSONObject;
import jp.welvimex.android.chogazo.core.ClickableMap;

public class BookPageView extends FrameLayout {
    /**
     * Starting value, in milliseconds, for both the slide and the curl page animation; initCgvView
     * and initMarsView pass the stored durations to each new view.
     */
    private static final int DEFAULT_DURATION = 250;
    private static final int INVALID_PAGE_NUMBER = -1;
    /**
     * Starting fraction for mPageTransitionThreshold; it already lies inside the 0.01 to 0.99
     * range that setPageTransitionThreshold enforces.
     */
    private static final float DEFAULT_PAGE_TRANSITION_THRESHOLD = 0.5f;
    private static final int DEFAULT_FONT_SIZE_PX = 16;
    /**
     * Starting value of mMaxClampedScale, given to each new view as its maximum zoom; on the
     * MarsView, setScale clamps requests to the view's maxScale.
     */
    private static final float DEFAULT_MAX_CLAMPED_SCALE = 4.0f;
    /**
     * Upper and lower bounds of the transition threshold; setPageTransitionThreshold clamps to the
     * same two values, written there as literals.
     */
    private static final float MAX_PAGE_TRANSITION_THRESHOLD = 0.99f;
    private static final float MIN_PAGE_TRANSITION_THRESHOLD = 0.01f;
    /**
     * One shared comparator instance sorts PageArea arrays by ascending page number in both
     * page-manipulation listeners.
     */
    private static final PageAreaComparator PAGEAREA_COMPARATOR = new PageAreaComparator();

    /**
     * Public listener that OnPageChangedListenerImpl calls with the old page, the new page and the
     * stay time; while it is null page changes are still tracked but not reported.
     */
    private PageChangeListener mPageChangeListener;
    private ViewerErrorListener mViewerErrorListener;
    /**
     * Fixed layout view and reflowable view. destroy clears both and openBook creates at most one
     * of them; most methods test mMarsView first and only then mCgvView.
     */
    @Nullable private BookView mCgvView;
    @Nullable private MarsView mMarsView;

    /**
     * These listener instances live as long as this view, so the same object, and any page or
     * analysis state it holds, serves whichever content view is created for each book.
     */
    private final OnPageChangedListenerImpl mOnPageChangedListenerImpl = new OnPageChangedListenerImpl();
    private final OnAnalysisListenerImpl mOnAnalysisListenerImpl = new OnAnalysisListenerImpl();
    private final ViewerStageChangeListenerImpl mViewerStageChangeListenerImpl = new ViewerStageChangeListenerImpl();
    /**
     * Tracks whether an analysis is running so that start and finish reach mAnalysisListener in
     * pairs, and runs the reservations in mReservationsAfterAnalyzing after a finish.
     */
    private final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();
    /**
     * Requests waiting for the current analysis to finish, such as page-number requests made while
     * a BookView analyses. The set is backed by a ConcurrentHashMap, so adding and clearing are
     * thread-safe, and the same Runnable added twice is kept once. destroy clears it.
     */
    private final Set<Runnable> mReservationsAfterAnalyzing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ViewerErrorListenerImpl mViewerErrorListenerImpl = new ViewerErrorListenerImpl();
    private final OnErrorListenerImpl mOnErrorListenerImpl = new OnErrorListenerImpl();
    /**
     * One policy object, refilled by updateMediaPlaybackPolicy and handed to the MarsView each
     * time an audio or video playing type changes.
     */
    private final MediaPlaybackPolicy mMediaPlaybackPolicy = new MediaPlaybackPolicy();
    /**
     * Stores each changed page-count cache, encoded as a string, in mCacheForCurrentBook.
     */
    private final PageCountsCacheChangeListenerImpl mCacheListenerImpl = new PageCountsCacheChangeListenerImpl();
    private final OpfErrorHandlerImpl mOpfErrorHandler = new OpfErrorHandlerImpl();
    private final NavErrorHandlerImpl mNavErrorHandler = new NavErrorHandlerImpl();
    /**
     * Gives the MarsView the last page it may display, derived from the preview page count, and
     * the fallback page.
     */
    private final DisplayablePageProviderImpl mDisplayablePageRestrictor = new DisplayablePageProviderImpl();
    /**
     * Mirrors the SearchFocusChangeListener objects registered in viewerCore.stateListeners, so
     * clearSearchListeners can end every pending searchNext or searchPrevious callback with an
     * error.
     */
    private final ArrayList<SearchFocusChangeListener> mSearchFocusChangeListenerList = new ArrayList<>();
    /**
     * Draws link-area highlight views for the BookView; it is fed touch events and page statuses,
     * and reset whenever the visible pages are rebuilt.
     */
    private final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);
    private AnalysisListener mAnalysisListener;
    /**
     * Settings from here on are kept even with no open view, and initCgvView or initMarsView copy
     * them into each new view.
     */
    private PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;
    private float mMaxClampedScale = DEFAULT_MAX_CLAMPED_SCALE;
    private int mSlideAnimationDuration = DEFAULT_DURATION;
    private int mCurlAnimationDuration = DEFAULT_DURATION;
    private boolean mFlickSwitchingEnabled = false;
    private PageChangingGesture mPageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private float mPageTransitionThreshold = DEFAULT_PAGE_TRANSITION_THRESHOLD;
    private boolean mKeepScale = false;
    /**
     * Link rectangle color for the BookView, semi-transparent with alpha 128 of 255.
     */
    private int mLinkRectColor = Color.argb(128, 255, 153, 0);
    /**
     * Scroll direction read from an EPUB publication by the fixed-layout openBook. TOP_TO_BOTTOM
     * forces scroll animation, vertical scrolling and a zero page gap on the BookView; destroy
     * resets it to null.
     */
    private ContentScrollDirection mContentScrollDirection;
    /**
     * Passed to the native open call of a reflowable book; it is read when a book is opened, so a
     * change affects later opens only.
     */
    private int mFileScrambleKey = 0;
    /**
     * Chooses the BookView page drawing style through convertToPageDrawingStyle.
     */
    private DrawingColor mDrawingColor = DrawingColor.BLANK_SPACE_COLOR;
    private JavaScriptMessageListenerImpl mJavaScriptMessageListener = new JavaScriptMessageListenerImpl();
    /**
     * Maps page numbers with and without dynamic advertisement pages for fixed layout EPUB books;
     * filled by updateDynamicAdvertisement and cleared by destroy.
     */
    @NonNull private DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    /**
     * Both start at pausing on page change; updateMediaPlaybackPolicy turns them into flags of
     * mMediaPlaybackPolicy.
     */
    private MediaPlayingType mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    private MediaPlayingType mVideoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    /**
     * Scratch rectangles and points shared by SelectionEventListenerImpl and
     * TouchEventWithSelectingListenerImpl: the positions hold the start and end character bounds,
     * and the points hold the centers used while a handle is dragged.
     */
    @NonNull private final RectF mStartSelectionPosition = new RectF();
    @NonNull private final RectF mEndSelectionPosition = new RectF();
    @NonNull private final PointF mStartSelectionPoint = new PointF();
    @NonNull private final PointF mEndSelectionPoint = new PointF();
    /**
     * Registered once on each MarsView; its callback is swapped for every startSearch and fires a
     * single time.
     */
    @NonNull private final SearchStateListener mSearchStateListener = new SearchStateListener();
    /**
     * Set by openBook when the first "mediaplayer" access meta property of the publication equals
     * "external", ignoring case; it makes the DEPEND_ON_CONTENTS player type use the external
     * player.
     */
    private boolean mIsEnableMediaPlayerByMetaData = false;
    @Nullable private View mVideoLoadingView = null;
    /**
     * Text highlights that survive destroy; initMarsView re-applies them to each new MarsView, and
     * setTextHighlightData replaces the whole set.
     */
    @NonNull private TextHighlightSet mTextHighlightSet = new TextHighlightSet();
    /**
     * mCacheForCurrentBook holds the encoded page-count cache of the open book, updated by the
     * cache listener and cleared by destroy; mCacheForNextOpen holds a cache given through
     * loadCacheData until the next initMarsView moves it over.
     */
    @Nullable private String mCacheForCurrentBook = null;
    @Nullable private String mCacheForNextOpen = null;
    /**
     * Replaced on each setAdvertisementDeployments call and null when the last deployment data was
     * not accepted.
     */
    @Nullable private AdvertisementViewProvider mAdvertisementViewProvider = null;
    @Nullable private AdvertisementManager mAdvertisementManager = null;
    /**
     * Message id of the page script that last reported internal playback, or -1;
     * pauseInternalMediaIfNecessary uses it once and resets it.
     */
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
    /**
     * Copy of the last event with two or more pointers, owned by this view and recycled when
     * replaced or on destroy; pinch begin and end read their touch points from it.
     */
    @Nullable private MotionEvent mLastMultiTouchEvent;
    /**
     * Converters created per reflowable book in openBook and closed in destroy; all three share
     * one file provider, spine list and XHTML document cache.
     */
    @Nullable private PageJumpUriConverter mPageJumpUriConverter;
    @Nullable private SpanFormatConverter mSpanFormatConverter;
    /**
     * Plays video in a custom view for the open reflowable book; created in openBook and destroyed
     * by destroy.
     */
    @Nullable private VideoViewProxy mVideoViewProxy;

    /**
     * Builds the configuration, then adds the two overlay views that content views are later
     * inserted beneath.
     */
    public BookPageView(@NonNull Context context) {
        super(context);
        mConfiguration = new Configuration(context);
        initBookPageView(context);
    }

    /**
     * Returns true from all seven OpfErrorHandler callbacks, whatever the problem reported.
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

    /**
     * Forwards MarsView analysis events to the shared notifier; a failed analysis first tears the
     * whole view down through destroy, so the finish notice is sent after mMarsView is already
     * null.
     */
    public class OnAnalysisListenerImpl implements MarsView.OnAnalysisListener {

        private OnAnalysisListenerImpl() {
        }

        @Override
        public void onAnalysisStarted(boolean isStartedSuccessfully) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(isStartedSuccessfully);
        }

        @Override
        public void onAnalysisFinished(boolean isFinishedSuccessfully) {
            // destroy also clears mReservationsAfterAnalyzing, so requests reserved for a failed
            // analysis are dropped rather than run by the notifier below.
            if (!isFinishedSuccessfully) {
                BookPageView.this.destroy();
            }
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(isFinishedSuccessfully);
        }
    }

    /**
     * Turns BookView stage changes into analysis notices by ordinal, so a change in the order of
     * the ViewerStage constants would change which stages are handled.
     */
    public class ViewerStageChangeListenerImpl implements BookView.ViewerStageChangeListener {

        private ViewerStageChangeListenerImpl() {
        }

        @Override
        public void onStageChanged(@NonNull BookView.ViewerStage newStage) {
            // Stage changes that arrive after the BookView has been destroyed are ignored.
            if (mCgvView == null) {
                return;
            }
            // ViewerStage の宣言順で判定する（0: 解析開始、2: 解析完了）
            switch (newStage.ordinal()) {
                case 0:
                    // The false is the flag handed on to onAnalysisStarted; if an analysis is
                    // already marked running, nothing is sent.
                    mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(false);
                    break;

                case 2:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(true);
                    // After a successful finish the current pages are reported with forced
                    // notification, so they are announced even when their numbers equal the last
                    // notice, for example after a re-analysis.
                    notifyCgvPageChanged();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Wraps each MarsView core error in this package's ViewerError, picking the type with
     * ErrorType.valueOf.
     */
    public class ViewerErrorListenerImpl implements jp.welvimex.android.mars.core.ViewerErrorListener {

        private ViewerErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull jp.welvimex.android.mars.core.ViewerError e) {
            BookPageView.this.onError(new ViewerError(ViewerError.ErrorType.valueOf(e), e));
        }
    }

    /**
     * Reports only GetSizeError and DrawBaseTileError from the BookView; every other CgvError is
     * dropped here.
     */
    public class OnErrorListenerImpl implements BookView.OnErrorListener {

        // onError() で mErrorImageEnabled を見て setErrorImage() を発火するかどうかを決める。
        private boolean mErrorImageEnabled;

        private OnErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull CgvError e, int pageNum) {
            // The error reaches mViewerErrorListener before any image handling, whether or not
            // error images are enabled.
            if ((e instanceof GetSizeError) || (e instanceof DrawBaseTileError)) {
                ViewerError.ErrorType type = ViewerError.ErrorType.valueOf(e);
                BookPageView.this.onError(new ViewerError(type, e));

                // エラーの種類に応じて、エラーイメージを表示するか、
                // ページ画像を破棄して再描画させるかを切り替える。
                if (mCgvView != null && mErrorImageEnabled) {
                    // A non-retryable error shows error image 0, the single loading image that
                    // updateCgvConfiguration installed; a retryable one clears the cached page
                    // image and requests a render so the page is drawn again.
                    if (!e.isRetryable()) {
                        mCgvView.setErrorImage(pageNum, 0);
                    } else {
                        BookView view = mCgvView;
                        BookPager pager = view.bookPager;
                        // A negative pageNum or a missing pager skips the retry.
                        if (pager != null && pageNum >= 0) {
                            pager.setPageImage(pageNum, null);
                            view.requestRenderIfIdle();
                        }
                    }
                }
            }
        }

        /**
         * Set by updateCgvConfiguration: true only while a loading image is configured, so
         * setErrorImage is not asked for an image that was never installed.
         */
        public void setErrorImageEnabled(boolean enabled) {
            this.mErrorImageEnabled = enabled;
        }
    }

    /**
     * Keeps the current book's page-count cache as a string whenever the MarsView reports a
     * change, so getCacheData can hand it out for a later open.
     */
    public class PageCountsCacheChangeListenerImpl implements PageCountsCacheChangeListener {
        private PageCountsCacheChangeListenerImpl() {
        }

        @Override
        public void onCacheChanged(@NonNull PageCountCache[] oldCache) {
            mCacheForCurrentBook = CacheEncoder.encode(oldCache);
        }
    }

    /**
     * Orders PageArea objects by ascending page number, using the difference of the two numbers.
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
     * Converts a span-format or DOM-position URI into a CFI for page jumps. Every request uses the
     * same id, so cancel stops whichever conversion is pending; destroy calls close when the book
     * goes away.
     */
    public static class PageJumpUriConverter {
        private final UriConverter mConverter;
        private static final String REQ_ID = "id";

        public PageJumpUriConverter(@NonNull FileProvider fileProvider, @NonNull SpineItemRef[] spineItemRefs, @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
            mConverter = new UriConverter(fileProvider, spineItemRefs, xhtmlDocumentCache);
        }

        public void request(@NonNull UriConverter.Type type, @NonNull String uri, @NonNull ResultCallback<String> callback) {
            // One request is sent, not lazily, and only the first response entry is read; a null
            // response array becomes a null result.
            mConverter.request(type, new UriConverter.RequestData[]{new UriConverter.RequestData(REQ_ID, uri)}, false, new UriConverter.Callback() {
                @Override
                public void onConverted(@Nullable UriConverter.ResponseData[] responseData) {
                    String uri = responseData != null ? responseData[0].mCfi : null;
                    callback.accept(uri);
                }
            });
        }

        /**
         * Cancels by the shared id, which covers the last request made.
         */
        public void cancel() {
            mConverter.cancelById(REQ_ID);
        }

        public void close() {
            mConverter.close();
        }
    }

    /**
     * Null-safe delivery used by methods whose callback parameter is optional.
     */
    private static <T> void accept(@Nullable ResultCallback<T> callback, @Nullable T result) {
        if (callback != null) {
            callback.accept(result);
        }
    }

    /**
     * Registers a one-shot search result listener in both mSearchFocusChangeListenerList and the
     * core's state listeners; without a MarsView it does nothing.
     */
    private void addSearchFocusChangeListener(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView == null) {
            return;
        }
        SearchFocusChangeListener listener = new SearchFocusChangeListener(callback);
        mSearchFocusChangeListenerList.add(listener);
        mMarsView.viewerCore.stateListeners.add(listener);
    }

    // PageAnimationType の宣言順で判定する。
    private void applyPageAnimationType() {
        // The MarsView gets CURL for ordinal 0, FADE for 1 and SLIDE for everything else, so
        // SCROLL falls back to SLIDE there.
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
            // Ordinal 3 is SCROLL; every other type becomes SLIDE on the BookView.
            if (mPageAnimationType.ordinal() == 3) {
                mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SCROLL);
            } else {
                mCgvView.setPageTransitionAnimation(BookView.PageTransitionAnimation.SLIDE);
            }
        }
    }

    // PageChangingGesture の宣言順で判定する。
    private void applyPageChangingGesture() {
        // Ordinals follow the declaration order of PageChangingGesture: 1 is FLICK, 2 SWIPE, 3
        // DISABLE, and 0 (FLICK_AND_SWIPE) goes through the default branch; reordering the enum
        // would remap the gestures.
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
            // Same ordinal mapping for the BookView.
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
        // Example: with a top margin of 40, an unset size of -1 gives 20, a size of 30 stays 30,
        // and a size of 50 is cut to 36.
        if (headerTextSize < 0.0f) {
            return mConfiguration.getMargin().top * 0.5f;
        }
        return Math.min(headerTextSize, maxTextSize);
    }

    /**
     * Leaves no search callback pending: the start-search callback ends with ERROR through
     * setSearchCallback(null), and each focus listener reports ERROR.
     */
    private void clearSearchListeners() {
        mSearchStateListener.setSearchCallback(null);
        // The loop works on a snapshot while the shared list is already empty, so listeners
        // notified here are no longer tracked.
        ArrayList<SearchFocusChangeListener> listeners = new ArrayList<>(mSearchFocusChangeListenerList);
        mSearchFocusChangeListenerList.clear();
        for (SearchFocusChangeListener listener : listeners) {
            listener.notifyFocusChangeError();
        }
    }

    /**
     * Builds one Marker per highlight with its id and range, splitting the packed ARGB color into
     * the four channels that ContentColor takes.
     */
    @NonNull
    private ArrayList<Marker> convertMarkers(@NonNull List<TextHighlight> highlights) {
        ArrayList<Marker> markers = new ArrayList<>(highlights.size());
        for (TextHighlight highlight : highlights) {
            markers.add(new Marker(highlight.id, highlight.range,
                    ContentColor.fromArgb(Color.alpha(highlight.color), Color.red(highlight.color),
                            Color.green(highlight.color), Color.blue(highlight.color))));
        }
        return markers;
    }

    /**
     * Sorted 1-based page numbers from 0-based indexes.
     */
    @NonNull
    private static int[] convertPageNumbersFromIndexes(@NonNull List<Integer> pageNumbers) {
        return convertPageNumbersFromIndexes(pageNumbers, true);
    }

    // afterPage が -2 の広告は先頭に 1 件だけ配置する。
    private BlankPageData[] convertToCgvBlankPageData(AdvertisementDeployment[] deployments) {
        // A null deployment array gives null, which initCgvView hands straight to
        // setBlankPageData.
        if (deployments == null) {
            return null;
        }
        ArrayList<BlankPageData> blankPages = new ArrayList<>();
        boolean hasLeadingPage = false;
        for (AdvertisementDeployment deployment : deployments) {
            int afterPage = deployment.afterPage;
            // Other deployments are placed at afterPage - 1: an ad with afterPage 3 gets position
            // 2, and afterPage -1 also yields -2 but is appended at the end. Values below -2 are
            // skipped.
            if (afterPage > -2) {
                blankPages.add(new BlankPageData(PathUtils2.newBuilder("advertisement-").append(deployment.id).toString(),
                        deployment.afterPage - 1));
            } else if (afterPage == -2 && !hasLeadingPage) {
                // The first deployment with afterPage -2 is inserted at index 0 with position -2;
                // later ones with -2 are skipped.
                blankPages.add(0, new BlankPageData(PathUtils2.newBuilder("advertisement-").append(deployment.id).toString(), -2));
                hasLeadingPage = true;
            }
        }
        return blankPages.toArray(new BlankPageData[0]);
    }

    @NonNull
    private static BookView.PageDrawingStyle convertToPageDrawingStyle(@NonNull DrawingColor color) {
        // BACKGROUND_COLOR maps to PER_LAYER drawing and BLANK_SPACE_COLOR to ALL_AT_ONCE.
        return color == DrawingColor.BACKGROUND_COLOR ? BookView.PageDrawingStyle.PER_LAYER
                : BookView.PageDrawingStyle.ALL_AT_ONCE;
    }

    /**
     * Wraps the optional callback in a Runnable for the views that calls accept(null) when run; no
     * callback gives a null Runnable.
     */
    @Nullable
    private Runnable createScrollAnimationCallback(@Nullable ResultCallback<Void> callback) {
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

    /**
     * Pauses the BookView, quits its loader dispatchers, discards queued load requests, releases
     * the pager, then removes and forgets the view.
     */
    private void destroyCgvView() {
        if (mCgvView != null) {
            mCgvView.onPause();
            LoadExecutor loadExecutor = mCgvView.loadExecutor;
            for (Dispatcher dispatcher : loadExecutor.dispatchers) {
                if (dispatcher != null) {
                    dispatcher.quit();
                }
            }
            // Queued image requests, including those made by requestPageThumbnailAtNumber, are
            // discarded here.
            loadExecutor.requestQueue.clear();
            mCgvView.releasePager();
            removeView(mCgvView);
            mCgvView = null;
        }
    }

    /**
     * Shuts the MarsView down in order: stop it, destroy both compositors, flush buffered
     * commands, destroy the native context, drop the native references and clear every core
     * listener list, then mark it inactive and remove it.
     */
    private void destroyMarsView() {
        if (mMarsView != null) {
            mMarsView.stop();
            MarsCompositor compositor = mMarsView.compositor;
            compositor.primaryCompositor.destroy();
            compositor.secondaryCompositor.destroy();
            ViewerCore viewerCore = mMarsView.viewerCore;
            // Buffered commands are flushed while the native context still exists, before
            // nativeDestroyContext releases it.
            viewerCore.flushCommands();
            viewerCore.nativeDestroyContext(viewerCore.nativeContext);
            viewerCore.nativeContext = null;
            viewerCore.renderer = null;
            viewerCore.graphicsContext = null;
            // Clearing these lists also drops search, page-count, open and direction listeners
            // registered by pending requests, so their callbacks receive no further calls.
            viewerCore.navigationPointNotifier.callbacks.clear();
            viewerCore.spreadStateListeners.clear();
            viewerCore.errorListeners.clear();
            viewerCore.stateListeners.clear();
            viewerCore.blockingTaskListeners.clear();
            viewerCore.feedbackListeners.clear();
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
        BookPager pager = mCgvView.bookPager;
        List<Integer> pageIndexes;
        // Visible page indexes come from both slots of each sheet, skipping negative ones; without
        // a pager nothing is searched and null is returned.
        if (pager == null) {
            pageIndexes = null;
        } else {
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
        if (pageIndexes == null) {
            return null;
        }
        boolean isEpub = mCgvView.getBook() instanceof EpubBook;
        for (int pageIndex : pageIndexes) {
            // A direct match on the page location returns that location; otherwise the page key is
            // compared.
            String uri = pager.getPageLocation(pageIndex);
            if (contentPath.equals(uri)) {
                return uri;
            }
            BookPager currentPager = mCgvView.bookPager;
            SheetItem item;
            String key;
            if (currentPager != null && (item = currentPager.getSheetItem(pageIndex)) != null) {
                key = item.item.getKey();
            } else {
                key = null;
            }
            if (key == null) {
                continue;
            }
            // For EPUB books the path is extracted from the key under each of three prefixes and
            // any match returns the whole key; for other books the key itself must equal the path.
            if (isEpub) {
                if (contentPath.equals(EpubKey.extractValue(key, "//XHTML:"))
                        || contentPath.equals(EpubKey.extractValue(key, "//IMAGE:"))
                        || contentPath.equals(EpubKey.extractValue(key, "//PDF:"))) {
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

    /**
     * Forwards each sheet the BookView shows to the scroll indicator overlay.
     */
    public class OnCgvAccessScrollListenerImpl implements BookView.OnAccessScrollListener {
        private OnCgvAccessScrollListenerImpl() {
        }

        @Override
        public void onPageShown(@NonNull String cfi, boolean isLeftPage, boolean isRightPage) {
            mScrollIndicatorView.setSheetStatus(cfi, isLeftPage, isRightPage);
        }
    }

    /**
     * One class serves both view types and forwards draw results to mDrawListener, read at each
     * call so a listener set later is used.
     */
    public class OnDrawListenerImpl implements MarsView.OnDrawListener, BookView.OnDrawListener {
        private OnDrawListenerImpl() {
        }

        @Override
        public void onPageDrawFinished() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawFinished();
            }
        }

        @Override
        public void onPageDrawMiss() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        }
    }

    /**
     * 指定のUriの参照先ページのインデックスを返します。
     * <p>
     * 無効なUri (有効な参照先ページがない) などを指定している場合は-1を返します。
     *
     * @param uri CFI/spineIndex/charIndexUri。
     * @return 指定のUriの参照先ページのインデックス。
     */
    private int getPageIndexAtCgvReference(@NonNull Uri uri) {
        // Resolution order: spine-index form, then char-index form, then a CFI or key looked up in
        // the pager.
        if (mCgvView == null) {
            return -1;
        }
        if (UriUtils.isSpineIndex(uri.toString())) {
            int spineIndex = UriUtils.convertToPageNumberFromSpineIndex(uri.toString());
            // The 1-based number from the URI is mapped through
            // getPageNumberWithOriginalPageNumber, which accounts for dynamic advertisement pages,
            // and made 0-based; a number below 1 gives -1.
            return spineIndex >= 1 ? mDynamicAdvertisementManager.getPageNumberWithOriginalPageNumber(spineIndex) - 1 : -1;
        }

        final MarsView.CharIndexContainer charIndexContainer = UriUtils.convertToCharIndexContainer(uri.toString());
        if (charIndexContainer != null) {
            // The parsed value is returned only when it lies in [0, mCgvView.getRealPageCount()). Anything
            // outside that range gives -1.
            return ((charIndexContainer.itemIndex >= 0) && (charIndexContainer.itemIndex < mCgvView.getRealPageCount()))
                    ? charIndexContainer.itemIndex
                    : -1;
        }

        Uri normalizedUri = UriUtils.normalizeUri(uri);
        if (normalizedUri == null) {
            return -1;
        }
        // A normalized URI that convertCgvUri cannot turn into a CFI throws instead of giving -1,
        // so callers such as goPageAtReference and requestPageNumberAtReference see the exception.
        String cfi = UriUtils.convertCgvUri(normalizedUri);
        if (cfi == null) {
            throw new IllegalArgumentException("cfi is null");
        }
        BookPager pager = mCgvView.bookPager;
        int pageIndex = (pager != null) ? pager.indexOfKey(cfi) : -1;
        // indexOfLocation is tried only when indexOfKey returned -1. A -1 from both lookups, or a missing
        // pager, passes straight through as -1.
        if (pageIndex == -1) {
            pager = mCgvView.bookPager;
            pageIndex = (pager != null) ? pager.indexOfLocation(cfi) : -1;
        }
        return pageIndex;
    }

    /**
     * Converts a span-format or DOM-position URI to a CFI through the page jump converter, then
     * jumps with goPageAtReference; without a converter, without a result or with the MarsView
     * gone by then, false is reported.
     */
    private void goPageAtReferenceUsingUriConverter(
            @NonNull final UriConverter.Type type,
            @NonNull Uri uri,
            @Nullable final ResultCallback<Boolean> callback) {
        if (mPageJumpUriConverter == null) {
            accept(callback, false);
            return;
        }

        mPageJumpUriConverter.request(type, uri.toString(), new ResultCallback<String>() {
            @Override
            public void accept(@Nullable String cfi) {
                if (mMarsView == null || cfi == null) {
                    BookPageView.accept(callback, false);
                    return;
                }

                goPageAtReference(Uri.parse("#" + cfi), callback);
            }
        });
    }

    /**
     * Adds the selection-handle and scroll-indicator overlays and installs the default handles;
     * content views are later added at index 0, so they sit beneath these overlays.
     */
    private void initBookPageView(@NonNull Context context) {
        mSelectionHandleView = new SelectionHandleView(context);
        addView(mSelectionHandleView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);
        mScrollIndicatorView = new ScrollIndicatorView(context);
        addView(mScrollIndicatorView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @NonNull
    private BookView initCgvView() {
        // Index 0 keeps the BookView under the overlay views added in the constructor.
        mCgvView = new BookView(getContext());
        addView(mCgvView, 0, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Cached settings are copied first, so the view starts with values set while no book was
        // open.
        mCgvView.setMaxScale(mMaxClampedScale);
        mCgvView.setKeepScale(mKeepScale);
        mCgvView.setSlideAnimationDuration(mSlideAnimationDuration);
        mCgvView.setLinkRectColor(mLinkRectColor);
        mCgvView.setPageTransitionThreshold(mPageTransitionThreshold);

        mCgvView.setTapEventListener(new TapEventListenerImpl());

        mCgvView.setOnDrawListener(new OnDrawListenerImpl());
        mCgvView.setOnPageChangedListener(mOnPageChangedListenerImpl);
        mCgvView.setOnAccessScrollListener(new OnCgvAccessScrollListenerImpl());
        mCgvView.errorListeners.add(mOnErrorListenerImpl);

        mCgvView.setPinchGestureListener(new OnScaleListenerImpl());
        mCgvView.setPageManipulationCompleteListener(new OnCgvPageManipulationCompleteListenerImpl());
        // Advertisement blank pages are set only here, so deployments set after this point take
        // effect at the next open.
        if (mAdvertisementManager != null) {
            mCgvView.setBlankPageData(convertToCgvBlankPageData(mAdvertisementManager.getAdvertisementDeployments()));
        }
        mCgvView.setOnDrawingAreaChangedListener(new OnDrawingAreaChangedListenerImpl());
        mCgvView.setViewerStageChangeListener(mViewerStageChangeListenerImpl);
        mCgvView.setPageDrawingStyle(convertToPageDrawingStyle(mDrawingColor));
        // Animation, gesture and configuration are applied last, once mCgvView points to the new
        // view, since each of these methods reads the field.
        applyPageAnimationType();
        applyPageChangingGesture();
        updateCommonConfiguration();
        updateCgvConfiguration();

        return mCgvView;
    }

    @NonNull
    private MarsView initMarsView() {
        // mMarsView is assigned first because helpers called below, such as setJavaScriptResources
        // and addTextHighlights, read the field.
        mMarsView = new MarsView(getContext());
        // The three configured font families are copied from the builder into the params by hand
        // and the other three string fields are set empty; the same values are then sent both as
        // native init params and as the six font assignments.
        MarsInitParams.Builder builder = new MarsInitParams.Builder();
        builder.a = mConfiguration.getStandardFontFamily();
        builder.b = mConfiguration.getSerifFontFamily();
        builder.c = mConfiguration.getSansSerifFontFamily();
        builder.d = true;
        MarsInitParams marsInitParams = new MarsInitParams(null);
        marsInitParams.a = builder.a;
        marsInitParams.b = builder.b;
        marsInitParams.c = builder.c;
        marsInitParams.d = "";
        marsInitParams.e = "";
        marsInitParams.f = "";
        marsInitParams.g = true;

        // フォントファミリーなどの初期化パラメータをViewerCoreに適用する
        mMarsView.viewerCore.nativeSetChromiumParams(marsInitParams);
        ViewerCore viewerCore = mMarsView.viewerCore;
        viewerCore.setFontAssignment(FontAssignment.STANDARD, marsInitParams.a);
        viewerCore.setFontAssignment(FontAssignment.SANS_SERIF, marsInitParams.c);
        viewerCore.setFontAssignment(FontAssignment.SERIF, marsInitParams.b);
        viewerCore.setFontAssignment(FontAssignment.CURSIVE, marsInitParams.d);
        viewerCore.setFontAssignment(FontAssignment.FANTASY, marsInitParams.e);
        viewerCore.setFontAssignment(FontAssignment.FIXED, marsInitParams.f);
        // Flushes the font assignments before anything else is sent to the core.
        viewerCore.flushCommands();
        // A fresh view starts with no stored page-count cache, no known page progression and
        // loadCompleted false; requestPageProgressionDirection waits until the progression is set
        // again.
        mMarsView.viewerCore.storedPageCountsCacheProvider.caches = null;
        mMarsView.viewerCore.pageProgression = null;
        mMarsView.loadCompleted = false;

        // Index 0 keeps the MarsView beneath the overlays.
        addView(mMarsView, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        mMarsView.setMaxScale(mMaxClampedScale);
        mMarsView.setSlideAnimationDuration(mSlideAnimationDuration);
        mMarsView.setCurlAnimationDuration(mCurlAnimationDuration);
        mMarsView.setPageTransitionThreshold(mPageTransitionThreshold);
        // Taps are detected with GestureListenerImpl, which routes them through
        // MarsView.handleTap.
        mMarsView.setGestureDetector(new GestureDetector(getContext().getApplicationContext(), new GestureListenerImpl()));
        mMarsView.setOnRequestMovingBlockListener(new OnRequestMovingBlockListenerImpl());
        mMarsView.setOnAnalysisListener(mOnAnalysisListenerImpl);
        mMarsView.viewerCore.errorListeners.add(mViewerErrorListenerImpl);
        mMarsView.setOnDrawListener(new OnDrawListenerImpl());
        mMarsView.setSelectionEventListener(new SelectionEventListenerImpl());
        mMarsView.setOnPageChangedListener(mOnPageChangedListenerImpl);
        mMarsView.setTouchEventWithSelectingListener(new TouchEventWithSelectingListenerImpl());
        mMarsView.setDefaultVideoPosterProvider(new DefaultVideoPosterProviderImpl());
        mMarsView.setKeepScale(mKeepScale);
        mMarsView.setOnAccessScrollListener(new OnMarsAccessScrollListenerImpl());
        mMarsView.setPinchGestureListener(new OnScaleListenerImpl());
        mMarsView.setPageManipulationCompleteListener(new OnMarsPageManipulationCompleteListenerImpl());
        updateMediaPlaybackPolicy();
        mMarsView.setPageCountsCacheChangeListener(mCacheListenerImpl);

        mMarsView.setOpfErrorHandler(mOpfErrorHandler);
        mMarsView.setNavErrorHandler(mNavErrorHandler);
        mMarsView.setDisplayablePageRestrictor(mDisplayablePageRestrictor);

        // The search listener is registered once per view; startSearch only swaps its callback.
        mMarsView.addStateListener(mSearchStateListener);
        ArrayList<TextHighlight> textHighlights = mTextHighlightSet.toTextHighlights();
        // Stored highlights are re-applied: if any uses a span-format range, all of them go
        // through the highlight converter as markers only, without a callback; otherwise their
        // ranges are set directly as markers.
        if (KoboUriHelper.hasSpanFormatRange(textHighlights)) {
            TextHighlight[] array = new TextHighlight[textHighlights.size()];
            textHighlights.toArray(array);
            addTextHighlights(UriConverter.Type.SPAN_FORMAT, array, null, true, false);
        } else if (!textHighlights.isEmpty()) {
            mMarsView.setMarkers(convertMarkers(textHighlights));
        }
        applyPageAnimationType();
        applyPageChangingGesture();
        updateCommonConfiguration();
        updateMarsConfiguration();
        // Must follow the mMarsView assignment, since it dereferences the field without a check.
        setJavaScriptResources();
        // Consumes any cache given by loadCacheData for this open.
        loadPageCountsCache();

        return mMarsView;
    }

    private boolean isLandscape(){
        // A square view, including one not yet laid out with both sizes 0, counts as portrait.
        return getWidth() > getHeight();
    }

    private boolean isUsingExternalPlayer(@NonNull Configuration.MediaPlayerType playerType) {
        // EXTERNAL_ALWAYS uses the external player in every case; DEPEND_ON_CONTENTS does so only
        // when the publication metadata asked for it.
        return (playerType == Configuration.MediaPlayerType.EXTERNAL_ALWAYS) ||
               (playerType == Configuration.MediaPlayerType.DEPEND_ON_CONTENTS && mIsEnableMediaPlayerByMetaData);
    }

    private void loadPageCountsCache() {
        if (mMarsView == null) {
            return;
        }
        if (mCacheForNextOpen != null) {
            // キャッシュが適用可能でデコードできればロード、それ以外の場合はキャッシュ無しで動く
            if (CacheDecoder.hasApplicableCacheVersion(mCacheForNextOpen)) {
                PageCountCache[] cache = CacheDecoder.decode(mCacheForNextOpen);
                if (cache != null) {
                    mMarsView.setPageCountCaches(cache);
                }
            }
            // The cache string moves to the current book even when its version was not applicable
            // or decoding failed, so getCacheData keeps returning it.
            mCacheForCurrentBook = mCacheForNextOpen;
            mCacheForNextOpen = null;
        }
    }

    @NonNull
    private void loadScript(@NonNull StringBuilder sb, @NonNull String scriptName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open(scriptName)));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reports the BookView's current pages through the private forced overload; nothing is sent
     * while the view has no page indices.
     */
    private void notifyCgvPageChanged() {
        if (mCgvView == null) {
            return;
        }

        final int currentPageIndex = mCgvView.getCurrentPageIndex();
        final List<Integer> pageIndices = mCgvView.getPageIndices();
        if (pageIndices == null) {
            return;
        }
        mOnPageChangedListenerImpl.onPageChanged(
                currentPageIndex,
                pageIndices,
                currentPageIndex == 0,
                currentPageIndex == (mCgvView.getPageCount() - 1),
                true);
    }

    private void onError(@NonNull ViewerError viewerError) {
        // The listener field is read once into a local before the null check and the call.
        final ViewerErrorListener l = mViewerErrorListener;
        if (l != null) {
            l.onError(viewerError);
        }
    }

    private void pauseInternalMediaIfNecessary() {
        // Acts only after a page script reported internal playback; resetting the id means one
        // pause per reported playback.
        if (mJsMessageIdForInternalPlayer >= 0 && mMarsView != null) {
            mMarsView.evaluateJavaScript(mJsMessageIdForInternalPlayer, "_PUBLUS_READER.pauseInternalMedia();");
            mJsMessageIdForInternalPlayer = -1;
        }
    }

    /**
     * Converts the span-format range to a CFI and asks requestTextForRange for its text; no
     * converter, no CFI or a closed view gives null.
     */
    private void requestTextForRangeUsingSpanFormat(@NonNull String spanFormatRange, @NonNull final ResultCallback<String> callback) {
        if (mSpanFormatConverter == null) {
            accept(callback, null);
            return;
        }

        mSpanFormatConverter.requestCfiFromSpanFormat(spanFormatRange, new ResultCallback<String>() {
            @Override
            public void accept(@Nullable String cfi) {
                if (mMarsView == null || cfi == null) {
                    BookPageView.accept(callback, null);
                    return;
                }

                requestTextForRange(Uri.parse("#" + cfi), callback);
            }
        });
    }

    private void setJavaScriptResources() {
        // Builds the script handed to setInjectingJavaScript: a global object whose
        // externalPlayerMedia array lists the media kinds played externally, followed by the asset
        // media_controller.js. Example: external audio only gives ['audio'], both give ['audio',
        // 'video'], neither gives [].
        boolean isUseExternalAudioPlayer = isUsingExternalPlayer(mConfiguration.getAudioPlayerType());
        boolean isUseExternalVideoPlayer = isUsingExternalPlayer(mConfiguration.getVideoPlayerType());

        StringBuilder sb = new StringBuilder();
        sb.append("var _PUBLUS_READER = {};\n");
        sb.append("_PUBLUS_READER.externalPlayerMedia = [");
        // 外部プレイヤーがどの媒体について利用されるかを設定、ただし外部プレイヤーを利用しない場合は除く
        if (isUseExternalAudioPlayer || isUseExternalVideoPlayer) {
            if (isUseExternalAudioPlayer) {
                sb.append("'audio'");
            }
            if (isUseExternalVideoPlayer) {
                if (isUseExternalAudioPlayer) {
                    sb.append(", ");
                }
                sb.append("'video'");
            }
        }
        sb.append("];\n");
        loadScript(sb, "publus_reader/media_controller.js");

        // mMarsView must be set before this call.
        mMarsView.setJavaScriptMessageListener(mJavaScriptMessageListener);
        mMarsView.setInjectingJavaScript(sb.toString());
    }

    /**
     * Gives the start-search callback to the shared search listener, which first ends any older
     * callback with ERROR; without a MarsView nothing is stored.
     */
    private void setStartSearchCallback(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView == null) {
            return;
        }

        mSearchStateListener.setSearchCallback(callback);
    }

    /**
     * openBook calls this before touching any view.
     */
    private static void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BookPageView must be invoked from the main thread.");
        }
    }

    /**
     * Unboxes the list into a new int array in the same order.
     */
    @NonNull
    private static int[] toArray(@NonNull List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0, count = list.size(); i < count; ++i) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Constants are mapped by ordinal in applyPageAnimationType, which also reads ordinal 3 as
     * SCROLL, so the declaration order is part of that mapping.
     */
    public enum PageAnimationType {
        CURL,
        FADE,
        SLIDE,
        SCROLL
    }

    /**
     * PAUSE_ON_FILE_CHANGE turns off only the page-change pause; pausing on file change and on
     * close stays on for both values.
     */
    public enum MediaPlayingType {
        PAUSE_ON_PAGE_CHANGE, PAUSE_ON_FILE_CHANGE
    }

    private void updateCgvConfiguration() {
        if (mCgvView == null) {
            return;
        }
        // Reapplies the default layout and every BookView setting from the configuration;
        // requestAnalysis and onSizeChanged call it again after changes.
        updateDefaultLayout(mCgvView.getBook());
        // Landscape spread ordinals: 0 shows single pages fitted to the center, 1 shows single
        // pages fitted to width in landscape and to the center otherwise, and any other value
        // shows two-page spreads in landscape only.
        switch (mConfiguration.getLandscapeSyntheticSpread().ordinal()) {
            case 0:
                mCgvView.setLayoutMode(false, BookView.ScaleType.FIT_CENTER);
                break;
            case 1:
                mCgvView.setLayoutMode(false,
                        isLandscape() ? BookView.ScaleType.FIT_WIDTH : BookView.ScaleType.FIT_CENTER);
                break;
            default:
                mCgvView.setLayoutMode(isLandscape(), BookView.ScaleType.FIT_CENTER);
                break;
        }
        // Content that scrolls top to bottom forces vertical scrolling and a zero page gap,
        // whatever the configured direction and spacing.
        Axis axis = mContentScrollDirection == ContentScrollDirection.TOP_TO_BOTTOM
                ? Axis.VERTICAL
                : mConfiguration.getPageAlignmentDirection();
        mCgvView.setVerticalScroll(axis == Axis.VERTICAL);
        int interpageSpace = mContentScrollDirection == ContentScrollDirection.TOP_TO_BOTTOM
                ? 0
                : mConfiguration.getInterpageSpace();

        mCgvView.setPageGap(interpageSpace);
        mCgvView.setBackgroundColor(mConfiguration.getBlankSpaceColor());
        mCgvView.setPageLayoutAreaBackgroundColor(mConfiguration.getBackgroundColor());

        // Only VISIBLE shows the gutter; other modes give a gutter scale of 0.
        mCgvView.setGutterScale(mConfiguration.getGutterDisplayMode() == Configuration.GutterDisplayMode.VISIBLE ? 1.0f : 0f);
        mCgvView.setLockScrollDirection(mConfiguration.getLockScrollDirection());

        // The configured loading image doubles as the only error image; with none, error images
        // are cleared and OnErrorListenerImpl stops asking for them.
        Bitmap errorImage = mConfiguration.getLoadingImage();
        if (errorImage != null) {
            mCgvView.setErrorImages(new Bitmap[]{errorImage});
            mOnErrorListenerImpl.setErrorImageEnabled(true);
        } else {
            mCgvView.setErrorImages(null);
            mOnErrorListenerImpl.setErrorImageEnabled(false);
        }
    }

    private void updateCommonConfiguration() {
        mScrollIndicatorView.setVerticalScrollIndicator(mConfiguration.getVerticalScrollIndicator());
        mScrollIndicatorView.setHorizontalScrollIndicator(mConfiguration.getHorizontalScrollIndicator());
    }

    private void updateDefaultLayout(@Nullable Book book) {
        if (book != null) {
            // Ordinal 0 clears the default layout, 1 to 3 choose center, left and right, and any
            // other ordinal leaves the book unchanged.
            switch (mConfiguration.getDefaultPageLayout().ordinal()) {
                case 0:
                    book.setDefaultLayout(null);
                    break;
                case 1:
                    book.setDefaultLayout(SheetLayout.CENTER);
                    break;
                case 2:
                    book.setDefaultLayout(SheetLayout.LEFT);
                    break;
                case 3:
                    book.setDefaultLayout(SheetLayout.RIGHT);
                    break;
            }
        }
    }

    /**
     * Updates setting of {@link DynamicAdvertisementManager} using the spine list of the publication.
     */
    private void updateDynamicAdvertisement(@NonNull AbstractFixedLayoutEpubContainer container) {
        // Without a publication nothing is registered.
        if (container.getPublication() == null) {
            return;
        }
        // update DynamicAdvertisementManager
        SpineItemRef[] spineItems = container.getPublication().getSpineList();
        // Spine positions are 1-based. An item with a dynamic advertisement is registered at its
        // position; every other item pairs a running count of non-advertisement items with its
        // position. Example: spine [text, ad, text] registers the ad at 2 and pairs 1 with 1 and 2
        // with 3.
        int secondaryPageAdjustment = 1;
        for (int i = 0; i < spineItems.length; i++) {
            if (spineItems[i].getDynamicAdvertisement() != null) {
                mDynamicAdvertisementManager.setDynamicAdvertisement(i + 1, spineItems[i].getDynamicAdvertisement());
            } else {
                mDynamicAdvertisementManager.setPageNumberWithoutAdvertisement(secondaryPageAdjustment, i + 1);
                ++secondaryPageAdjustment;
            }
        }
    }

    private void updateMarsConfiguration() {
        if (mMarsView == null) {
            return;
        }
        // Style fields are changed in place and sent together by applyContentViewStyle at the end;
        // a margin or blank space error thrown midway leaves earlier fields changed but unapplied.
        MarsView.ContentViewStyle style = mMarsView.contentViewStyle;
        // A configured color of 0 means none here, so fully transparent black cannot be chosen as
        // a color.
        if (mConfiguration.getForegroundColor() != 0) {
            int foregroundColor = mConfiguration.getForegroundColor();
            style.foregroundColor = ContentColor.fromArgb(Color.alpha(foregroundColor), Color.red(foregroundColor),
                    Color.green(foregroundColor), Color.blue(foregroundColor));
        } else {
            style.foregroundColor = ContentColor.NONE;
        }
        if (mConfiguration.getLinkForegroundColor() != 0) {
            int linkForegroundColor = mConfiguration.getLinkForegroundColor();
            style.linkColor = ContentColor.fromArgb(Color.alpha(linkForegroundColor), Color.red(linkForegroundColor),
                    Color.green(linkForegroundColor), Color.blue(linkForegroundColor));
        } else {
            style.linkColor = ContentColor.NONE;
        }
        ContentColor backgroundColor = ContentColor.NONE;
        if (mConfiguration.getBackgroundColor() != 0) {
            int configuredBackgroundColor = mConfiguration.getBackgroundColor();
            backgroundColor = ContentColor.fromArgb(Color.alpha(configuredBackgroundColor),
                    Color.red(configuredBackgroundColor), Color.green(configuredBackgroundColor),
                    Color.blue(configuredBackgroundColor));
        }
        style.backgroundColor = backgroundColor;
        // The same color is used for the content background and the page background.
        style.pageBackgroundColor = backgroundColor;
        style.selectionBackgroundColor = (mConfiguration.getSelectionBackgroundColor());
        style.selectionForegroundColor = (mConfiguration.getSelectionForegroundColor());
        // Font size is a percentage of 16 pixels, rounded and at least 1: 100 gives 16, 150 gives
        // 24, and 3 rounds to 0 and becomes 1.
        style.fontSize = Math.max(Math.round(mConfiguration.getFontSize() * 16 / 100f), 1);
        style.lineHeight = mConfiguration.getLineHeight();
        int marginTop = mConfiguration.getMargin().top,
                marginBottom = mConfiguration.getMargin().bottom,
                marginLeft = mConfiguration.getMargin().left,
                marginRight = mConfiguration.getMargin().right;
        // Each negative margin throws IllegalArgumentException naming the side.
        if (marginTop >= 0) {
            style.marginTop = marginTop;
        } else {
            throw new IllegalArgumentException("Invalid Value marginTop=" + marginTop);
        }
        if (marginBottom >= 0) {
            style.marginBottom = marginBottom;
        } else {
            throw new IllegalArgumentException("Invalid Value marginBottom=" + marginBottom);
        }
        if (marginLeft >= 0) {
            style.marginLeft = marginLeft;
        } else {
            throw new IllegalArgumentException("Invalid Value marginLeft=" + marginLeft);
        }
        if (marginRight >= 0) {
            style.marginRight = marginRight;
        } else {
            throw new IllegalArgumentException("Invalid Value marginRight=" + marginRight);
        }
        // Spread ordinals match updateCgvConfiguration: 0 single pages, 1 single pages fitted to
        // the side edges, and any other value two-page spreads in landscape only.
        switch (mConfiguration.getLandscapeSyntheticSpread().ordinal()) {
            case 0:
                style.syntheticSpread = false;
                mMarsView.setFitPrepaginatedToSideEdge(false);
                break;
            case 1:
                style.syntheticSpread = false;
                mMarsView.setFitPrepaginatedToSideEdge(true);
                break;
            default:
                style.syntheticSpread = isLandscape();
                mMarsView.setFitPrepaginatedToSideEdge(false);
                break;
        }
        style.pageSpacing = mConfiguration.getInterpageSpace();
        style.searchHitFocusedBackgroundColor = (mConfiguration.getSearchHitFocusedBackgroundColor());
        style.searchHitFocusedForegroundColor = (mConfiguration.getSearchHitFocusedForegroundColor());
        style.searchHitUnfocusedBackgroundColor = (mConfiguration.getSearchHitUnfocusedBackgroundColor());
        style.searchHitUnfocusedForegroundColor = (mConfiguration.getSearchHitUnfocusedForegroundColor());
        // The top byte is the alpha channel, so only alpha 255 passes and a translucent color
        // throws.
        int blankSpaceColor = mConfiguration.getBlankSpaceColor();
        // The blank space color must be fully opaque.
        if ((blankSpaceColor >>> 24) >= 255) {
            style.blankSpaceColor = blankSpaceColor;
        } else {
            throw new IllegalArgumentException();
        }
        // The built-in rules come first and the configured user style sheet is appended last, so
        // its rules follow them in the cascade; the minimal sheet keeps only the body, html and
        // border rules before the same user sheet.
        style.userStyleSheet = new StringBuilder()
                .append("div, p, span, img, svg { max-width: 100%; max-height: 100%; }")
                .append("img, svg { max-height: 95% !important; }")
                .append("body { margin: 0; width: auto !important; height: auto !important; }")
                .append("html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }")
                .append("pre { white-space: pre-wrap; word-break: break-all; }")
                .append("rt { user-select:none; }")
                .append("* { border-width: initial; outline-width: initial; }")
                .append("fieldset, input, iframe { border-width: 2px; }")
                .append("textarea, input[type=\"color\" i], select, hr { border-width: 1px; }")
                .append("input[type=\"range\" i] { border-width: initial; }")
                .append(mConfiguration.getUserStyleSheet())
                .toString();
        style.minimalUserStyleSheet = new StringBuilder()
                .append("body { margin: 0; }")
                .append("html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }")
                .append("* { border-width: initial; outline-width: initial; }")
                .append(mConfiguration.getUserStyleSheet())
                .toString();
        // Ordinal 1 selects serif, 2 sans serif, and every other value the default family.
        switch (mConfiguration.getFontFace().ordinal()) {
            case 1: {
                FontFamily fontFamily = FontFamily.SERIF;
                Objects.requireNonNull(fontFamily);
                style.fontFamily = fontFamily;
                break;
            }
            case 2: {
                FontFamily fontFamily = FontFamily.SANS_SERIF;
                Objects.requireNonNull(fontFamily);
                style.fontFamily = fontFamily;
                break;
            }
            default: {
                FontFamily fontFamily = FontFamily.DEFAULT;
                Objects.requireNonNull(fontFamily);
                style.fontFamily = fontFamily;
                break;
            }
        }

        style.showsHeader = mConfiguration.getShowsHeader();
        // The page number is shown only while the header is shown.
        style.showsPageNumber = (mConfiguration.getShowsHeader()
                ? mConfiguration.getShowsPageNumber()
                : false);
        String headerFontFamily = mConfiguration.getHeaderFontFamily();
        // An empty header font family falls back to the standard font family.
        if (headerFontFamily.isEmpty()) {
            style.headerFontFamily = mConfiguration.getStandardFontFamily();
        } else {
            style.headerFontFamily = headerFontFamily;
        }

        style.headerTextSize = calculateHeaderTextSize();
        // Unlike the BookView, the MarsView follows only the configured alignment direction; the
        // content scroll direction is not consulted.
        mMarsView.setVerticalScroll(mConfiguration.getPageAlignmentDirection() == Axis.VERTICAL);
        mMarsView.setScreenOrientation(isLandscape()
                ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
        // Gutter ordinals: 0 maps to SHOW, 2 to NONE, and 1 or any other value to
        // SHOW_IF_BOTH_REFLOWABLE.
        switch (mConfiguration.getGutterDisplayMode().ordinal()) {
            case 0:
                mMarsView.setGutterMode(GutterMode.SHOW);
                break;
            case 2:
                mMarsView.setGutterMode(GutterMode.NONE);
                break;
            case 1:
            default:
                mMarsView.setGutterMode(GutterMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }
        // Apply the updated style to the view.
        mMarsView.applyContentViewStyle();
    }

    private void updateMediaPlaybackPolicy() {
        if (mMarsView == null) {
            return;
        }
        // Page-change pausing stays on unless the type is PAUSE_ON_FILE_CHANGE; file-change and
        // close pausing are on in every case.
        mMediaPlaybackPolicy.pauseAudioOnPageChange = mAudioPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE;
        mMediaPlaybackPolicy.pauseAudioOnFileChange = true;
        mMediaPlaybackPolicy.pauseAudioOnClose = true;
        mMediaPlaybackPolicy.pauseVideoOnPageChange = mVideoPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE;
        mMediaPlaybackPolicy.pauseVideoOnFileChange = true;
        mMediaPlaybackPolicy.pauseVideoOnClose = true;
        mMarsView.setMediaPlaybackPolicy(mMediaPlaybackPolicy);
    }

    /**
     * Draws DOM-position ranges as markers only: they are converted lazily and never stored in
     * mTextHighlightSet, so a reopened book does not show them.
     */
    public void addTemporaryTextHighlights(@NonNull TextHighlight[] textHighlights,
                                           @Nullable ResultCallback<Boolean> callback) {
        addTextHighlights(UriConverter.Type.DOM_POSITION, textHighlights, callback, true, true);
    }

    /**
     * Converts span-format ranges, draws them, fetches each converted range's text and stores the
     * highlights with their text in mTextHighlightSet.
     */
    public void addTextHighlights(@NonNull TextHighlight[] textHighlights,
                                  @Nullable ResultCallback<Boolean> callback) {
        addTextHighlights(UriConverter.Type.SPAN_FORMAT, textHighlights, callback, false, false);
    }

    /**
     * Switches to vertical scrolling without page gaps and requests a new analysis.
     */
    public void applyVerticalScrollMode() {
        // The animation type is applied to the current view at once; requestAnalysis then
        // reapplies the changed configuration.
        setPageAnimationType(PageAnimationType.SCROLL);
        mConfiguration.setPageAlignmentDirection(Axis.VERTICAL);
        mConfiguration.setInterpageSpace(0);
        requestAnalysis();
    }

    /**
     * Notifies the page script that a media playback has completed.
     * @param content the id of the media in the form "pageIndex-requesterId".
     */
    public void completedMediaPlay(@NonNull String content, @NonNull Uri url) {
        if (mMarsView != null && mJavaScriptMessageListener != null) {
            try {
                // Example: content "3-7" sends the completion call for requester 7 to page 3.
                // Parts after the second are ignored, and a missing part or a non-number throws
                // IllegalArgumentException. JavaScriptMessageListenerImpl builds ids in this same
                // form.
                String[] idSet = content.split("-");
                int pageIndex = Integer.parseInt(idSet[0]);
                int requesterId = Integer.parseInt(idSet[1]);
                String updateMessage =
                    String.format(Locale.US, "_PUBLUS_READER.completedMediaPlay(%d);", requesterId);
                mMarsView.sendPageMessage(pageIndex, updateMessage);
            } catch (ArrayIndexOutOfBoundsException ae) {
                throw new IllegalArgumentException(ae);
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException(ne);
            }
        }
    }

    /**
     * Releases everything tied to the open book: video proxy, advertisement views, saved
     * multi-touch event, the three converters, then both content views, and resets page, search,
     * cache, dynamic advertisement, link and scroll direction state. Settings, listeners, stored
     * highlights and a cache waiting for the next open are kept.
     */
    public void destroy() {
        if (mVideoViewProxy != null) {
            mVideoViewProxy.destroy();
            mVideoViewProxy = null;
        }
        if (mAdvertisementManager != null) {
            mAdvertisementManager.removeAllAdvertisementViews();
        }
        if (mLastMultiTouchEvent != null) {
            mLastMultiTouchEvent.recycle();
            mLastMultiTouchEvent = null;
        }
        if (mHighlightUriConverter != null) {
            mHighlightUriConverter.close();
            mHighlightUriConverter = null;
        }
        if (mPageJumpUriConverter != null) {
            mPageJumpUriConverter.close();
            mPageJumpUriConverter = null;
        }
        if (mSpanFormatConverter != null) {
            mSpanFormatConverter.close();
            mSpanFormatConverter = null;
        }
        // The converters are closed before the views, and the MarsView is torn down before the
        // BookView.
        destroyMarsView();
        destroyCgvView();
        mReservationsAfterAnalyzing.clear();
        mOnPageChangedListenerImpl.clearAll();
        mScrollIndicatorView.forgetSheetIds();
        mSearchFocusChangeListenerList.clear();
        mCacheForCurrentBook = null;
        mDynamicAdvertisementManager.clear();
        mLinkHighlightManager.reset();
        mContentScrollDirection = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only with a BookView are touch events fed to the link highlight manager, before the
        // children see them.
        if (mCgvView != null) {
            mLinkHighlightManager.onTouchEvent(ev);
        }

        boolean isTouched = super.dispatchTouchEvent(ev);
        // Keep a copy of the last event with two or more touch points.
        if (ev.getPointerCount() >= 2) {
            if (mLastMultiTouchEvent != null) {
                mLastMultiTouchEvent.recycle();
                mLastMultiTouchEvent = null;
            }
            mLastMultiTouchEvent = MotionEvent.obtain(ev);
        }

        // The result of the first dispatch is returned even if the re-dispatched down event is
        // handled.
        if (!isTouched && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // An unhandled move is dispatched again as a down event.
            MotionEvent downEvent = MotionEvent.obtain(ev);
            downEvent.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(downEvent);
        }

        if (mCgvView != null) {
            // When a finger lifts, link highlights are redrawn for the pages now shown.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                List<BookView.PageStatus> statuses = mCgvView.getPageStatuses();
                if (statuses != null) {
                    mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.isAnimating());
                }
            }
        }
        return isTouched;
    }

    public void endSearch() {
        if (mMarsView != null) {
            // Clears the search marks and ends every pending search callback with ERROR.
            mMarsView.clearSearchResults();
            clearSearchListeners();
        }
    }

    public void endSelection() {
        // Clears the handles only while a selection is active.
        if (mMarsView != null && isSelecting()) {
            mMarsView.clearSelectionHandles();
        }
    }

    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        // Never null: without a manager an empty array is returned.
        if (mAdvertisementManager == null) {
            return new AdvertisementDeployment[0];
        } else {
            return mAdvertisementManager.getAdvertisementDeployments();
        }
    }

    @Nullable
    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return mAdvertisementViewProvider;
    }

    @Nullable
    public AnalysisListener getAnalysisListener() {
        return mAnalysisListener;
    }

    @NonNull
    public MediaPlayingType getAudioPlayingType() {
        return mAudioPlayingType;
    }

    /**
     * Returns the cache data of the current book, or the one kept for the next open
     * if there is none.
     * @return The cache data, or null.
     */
    @Nullable
    public String getCacheData() {
        return mCacheForCurrentBook != null ? mCacheForCurrentBook : mCacheForNextOpen;
    }

    @NonNull
    public Configuration getConfiguration() {
        return mConfiguration;
    }

    public int getCurlAnimationDuration() {
        return mCurlAnimationDuration;
    }

    /**
     * Returns the page numbers currently shown.
     *
     * @return null if no view is open, the analysis is running or no page is shown;
     *         else the current page numbers
     */
    @Nullable public int[] getCurrentPageNumbers() {
        // The MarsView answers from its focused page indices with no analysis check; the BookView
        // returns null while analysing. Both give sorted 1-based numbers.
        if (mMarsView != null) {
            List<Integer> pageIndices = mMarsView.getFocusedPageIndices();
            return pageIndices != null ? convertPageNumbersFromIndexes(pageIndices) : null;
        } else if (mCgvView != null) {
            if (isAnalyzing()) {
                return null;
            }
            List<Integer> pageIndices = mCgvView.getPageIndices();
            return pageIndices != null ? convertPageNumbersFromIndexes(pageIndices) : null;
        }
        return null;
    }

    @Nullable
    public CustomViewListener getCustomViewListener() {
        return mCustomViewListener;
    }

    @Nullable
    public VideoPosterProvider getDefaultVideoPosterProvider() {
        return mDefaultVideoPosterProvider;
    }

    @Nullable
    public DrawListener getDrawListener() {
        return mDrawListener;
    }

    /**
     * ページめくりジェスチャーの設定.
     */
    public enum PageChangingGesture {
        /** フリックとスワイプの両方をページめくりジェスチャーとする. */
        FLICK_AND_SWIPE,

        /** フリックのみをページめくりジェスチャーとする. */
        FLICK,

        /** スワイプのみをページめくりジェスチャーとする. */
        SWIPE,

        /** ページめくりジェスチャーを無効化する. */
        DISABLE,
    }

    /**
     * 読み込み中描画色.
     */
    public enum DrawingColor {

        /**
         * 背景と同色.
         */
        BACKGROUND_COLOR,
        /**
         * 余白と同色.
         */
        BLANK_SPACE_COLOR
    }

    @NonNull
    public DrawingColor getDrawingColorOnLoading() {
        return mDrawingColor;
    }

    /**
     * 指定ページの動的広告を取得する.
     * @param pageNumber ページ番号
     * @return 広告情報. ページ番号が総ページ数を超える場合はnull
     */
    @Nullable
    public DynamicAdvertisement getDynamicAdvertisement(@IntRange(from = 1L) final int pageNumber) {
        // With no page count known, getTotalPageCount returns -1, so every page number gives null.
        if (getTotalPageCount() < pageNumber) {
            return null;
        }
        return mDynamicAdvertisementManager.getDynamicAdvertisement(pageNumber);
    }

    @Nullable
    public EndOfBookListener getEndOfBookListener() {
        return mEndOfBookListener;
    }

    /**
     * @return テキスト選択の終点ハンドル
     */
    @Nullable
    public SelectionHandle getEndSelectionHandle() {
        return mEndSelectionHandle;
    }

    @Nullable
    public ExternalMediaPlayerListener getExternalMediaPlayerListener() {
        return mExternalMediaPlayerListener;
    }

    /**
     * ファイルスクランブルの鍵.
     * @return キー
     */
    public int getFileScrambleKey() {
        return mFileScrambleKey;
    }

    @Nullable
    public FileScrambleListener getFileScrambleListener() {
        return mFileScrambleListener;
    }

    public boolean getKeepScale() {
        return mKeepScale;
    }

    /**
     * リンクハイライトViewを設定しているLinkAreaHighlightViewProviderを取得する。
     *
     * @return LinkAreaHighlightViewProvider。リンクハイライトしない場合はnull。
     */
    @Nullable
    public LinkAreaHighlightViewProvider getLinkAreaHighlightViewProvider() {
        return mLinkHighlightManager.getLinkAreaHighlightViewProvider();
    }

    /**
     * リンク領域の枠の色.
     * @return リンク領域の色
     */
    @ColorInt
    public int getLinkRectColor() {
        return mLinkRectColor;
    }

    public float getMaxClampedScale() {
        return mMaxClampedScale;
    }

    @Nullable
    public ScrollListener getScrollListener() {
        return mScrollListener;
    }

    /**
     * ページめくりアニメーションの種類（CURL, FADE, SLIDE, SCROLL）の取得.
     * @return  ページめくりアニメーションの種類
     */
    @NonNull
    public PageAnimationType getPageAnimationType() {
        return mPageAnimationType;
    }

    @Nullable
    public PageChangeListener getPageChangeListener() {
        return mPageChangeListener;
    }

    /**
     * ページめくりジェスチャーの設定を取得.
     * 未設定の場合はPageChangingGesture.FLICK_AND_SWIPEとなる.
     * PageChangingGesture.FLICK_AND_SWIPE：フリックとスワイプの両方をページめくりジェスチャーとする.
     * PageChangingGesture.FLICK：フリックのみをページめくりジェスチャーとする.
     * PageChangingGesture.SWIPE：スワイプのみをページめくりジェスチャーとする.
     * PageChangingGesture.DISABLE：ページめくりジェスチャーを無効化する.
     * @return 変換の設定
     */
    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return mPageChangingGesture;
    }

    /**
     * 広告ページを除いたページ数を取得する.
     * @return ページ数. 取得できない場合は-1
     */
    public int getPageCountWithoutAdvertisement() {
        // For the MarsView the total is returned as is. Example for the BookView without an
        // advertisement manager: 10 pages with 2 dynamic advertisement pages give 8.
        int pageCount = getTotalPageCount();
        if (mCgvView != null) {
            if (mAdvertisementManager != null) {
                // When an advertisement manager is set, the count from getRealPageCount() replaces the total, and
                // a count of 0 or less gives -1. Dynamic advertisement pages are subtracted in
                // either case.
                pageCount = mCgvView.getRealPageCount();
                if (pageCount <= 0) {
                    return -1;
                }
            }

            pageCount -= mDynamicAdvertisementManager.getCountAdvertisementPage();
        }
        return pageCount;
    }

    /**
     * 広告ページを除いた場合のページ番号を取得する
     * @param currentPage 現在のページ番号
     * @return 広告ページを除いたページ番号. 広告ページ表示中や不明な時は-1
     */
    public int getPageNumberWithoutAdvertisement(int currentPage) {
        int pageNumber = currentPage;

        // Numbers outside 1 to getTotalPageCount give -1.
        if (pageNumber <= 0 || pageNumber > getTotalPageCount()) {
            return -1;
        } else if (mCgvView != null) {
            if (mAdvertisementManager != null) {
                int resultPageNumber;

                // Example: sheet items [A, blank, B, C] with currentPage 3 look at index 2, count
                // one non-blank item before it and give 2 when no dynamic advertisements are set;
                // currentPage 2 lands on the blank item and gives -1.
                --pageNumber;
                BookPager bookPager = mCgvView.bookPager;
                List<SheetItem> sheetItems = bookPager == null ? null : bookPager.sheetItems;
                if (bookPager == null || (pageNumber < 0 || pageNumber >= sheetItems.size())) {
                    resultPageNumber = -1;
                } else if (sheetItems.get(pageNumber) instanceof BlankSheetItem) { //現在のページが空白ページ
                    resultPageNumber = -2;
                } else {
                    // 現在のページより前にある空白ページ以外のページを数える
                    int returnPageNumber = 0;
                    for (int i = 0; i < pageNumber; i++) {
                        if (!(sheetItems.get(i) instanceof BlankSheetItem)) {
                            returnPageNumber++;
                        }
                    }
                    resultPageNumber = returnPageNumber;
                }

                if (resultPageNumber < 0) {
                    return -1;
                } else {
                    pageNumber = resultPageNumber + 1;
                }
            }

            // With no dynamic advertisements set, the number is returned without further mapping.
            if (mDynamicAdvertisementManager.isNotSet()) {
                return pageNumber;
            }

            pageNumber = mDynamicAdvertisementManager.getPageNumberWithoutAdvertisement(pageNumber);
        }
        return pageNumber;
    }

    /**
     * 前後のページに移動する際に、全体の高さに対して何パーセントスクロールしたら次のページに移動するかの比率を取得する.
     * @return ページを移動する閾値
     */
    @FloatRange(from = 0.01, to = 0.99)
    public float getPageTransitionThreshold() {
        return mPageTransitionThreshold;
    }

    /**
     * 総ページ数を取得する.
     * プレビュー用のページ数が設定されている場合はそれを上限とする.
     * @return 総ページ数. 失敗の場合は-1
     */
    public int getTotalPageCount()
    {
        // MarsView takes precedence whenever getPageCount() is positive. Otherwise the CGV view is used if
        // getPageCount() is positive, and with neither, -1 is returned.
        if (mMarsView != null && mMarsView.getPageCount() > 0) {
            final int pageCount = mMarsView.getPageCount();
            final int previewingPageCount = mConfiguration.getContentsPreviewPageCount();
            // A preview count of 0 means no limit. Example: 300 pages with a preview count of 20
            // report 20.
            if (previewingPageCount != 0 && pageCount > previewingPageCount) {
                return previewingPageCount;
            }
            return pageCount;
        } else if (mCgvView != null && mCgvView.getPageCount() > 0) {
            // The BookView count is not capped here; the fixed-layout openBook limits the book's
            // reading range instead.
            return mCgvView.getPageCount();
        }
        return -1 ;
    }

    public float getScale() {
        // MarsView zoom scale, else the BookView zoom level, else 1.0 with no view.
        if (mMarsView != null) {
            return mMarsView.getZoomScale();
        } else if(mCgvView != null) {
            return mCgvView.getZoomLevel();
        }
        return 1.0f;
    }

    @Nullable
    public ScaleListener getScaleListener() {
        return mScaleListener;
    }

    @Nullable
    public SelectionListener getSelectionListener() {
        return mSelectionListener;
    }

    /**
     * 選択されている範囲が存在しない場合、nullを返す.
     * @return 選択されている範囲のCFIレンジ
     */
    @Nullable
    public Uri getSelectionRange() {
        // Only a selection that CfiParser.hasRange accepts is returned, as "#" followed by the
        // CFI.
        final String cfi =
                (mMarsView != null) ? mMarsView.selectionManager.selectedText : null;
        return (cfi == null || !CfiParser.hasRange(cfi)) ? null : Uri.parse("#" + cfi);
    }

    public int getSlideAnimationDuration() {
        return mSlideAnimationDuration;
    }

    /**
     * @return テキスト選択の始点ハンドル.
     */
    @Nullable
    public SelectionHandle getStartSelectionHandle() {
        return mStartSelectionHandle;
    }

    @Nullable
    public TapEventListener getTapEventListener() {
        return mTapEventListener;
    }

    /**
     * テキストハイライトのデータを文字列で取得する.
     * @return テキストハイライトのデータ
     */
    @NonNull
    public String getTextHighlightData() {
        return mTextHighlightSet.toString();
    }

    /**
     * メディアプレーヤーで再生するための絶対URIを取得する.
     * @param uri 対象のURI
     * @return 絶対URI. 取得できない場合はnull
     */
    @Nullable
    public Uri getUriForMediaPlayer(@NonNull final Uri uri) {
        // Resolves the URI against the open book through the video proxy; with no reflowable book
        // open there is no proxy and null is returned.
        if (mVideoViewProxy == null) {
            return null;
        }
        final URI absolutizedUri = mVideoViewProxy.getAbsolutizedUri(uri.toString());
        if (absolutizedUri == null) {
            return null;
        }
        return Uri.parse(absolutizedUri.toString());
    }

    @Nullable
    public View getVideoLoadingProgressView() {
        return mVideoLoadingView;
    }

    /**
     * ページ表示中の動画コンテンツの再生方法の取得.
     * ページ変更時に停止(PAUSE_ON_PAGE_CHANGE), ファイル変更時に停止(PAUSE_ON_FILE_CHANGE)の選択ができる.
     * 未設定の場合は、PAUSE_ON_PAGE_CHANGEが設定対象となる.
     * @return 再生方法
     */
    @NonNull
    public MediaPlayingType getVideoPlayingType() {
        return mVideoPlayingType;
    }

    @Nullable
    public ViewerErrorListener getViewerErrorListener() {
        return mViewerErrorListener;
    }

    /**
     * 隣接するページの表示に変更する.
     * @param direction 指定方向
     * @param callback アニメーション終了のCallback
     * @return ページめくりを実行することが出来る場合はtrue, 実行できない場合はfalse
     */
    public boolean goNeighborPage(@NonNull final PhysicalDirection direction,
                                  @Nullable final ResultCallback<Void> callback) {
        // Each physical direction maps to the MarsView direction of the same name, and the result
        // says whether a move started.
        if (mMarsView != null) {
            switch (direction) {
                case UP:
                    return mMarsView.moveInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.UP,
                            createScrollAnimationCallback(callback));
                case DOWN:
                    return mMarsView.moveInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.DOWN,
                            createScrollAnimationCallback(callback));
                case LEFT:
                    return mMarsView.moveInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.LEFT,
                            createScrollAnimationCallback(callback));
                case RIGHT:
                    return mMarsView.moveInDirection(
                            jp.welvimex.android.mars.core.PhysicalDirection.RIGHT,
                            createScrollAnimationCallback(callback));
                default:
                    break;
            }
        } else if (mCgvView != null) {
            // The CGV view acts only on the axis chosen by verticalScroll. When it is true, only UP and DOWN
            // move the page; when it is false, only LEFT and RIGHT do. Any other combination falls
            // through to the final callback and returns false.
            final boolean verticalToHorizontal = mCgvView.verticalScroll;

            if (direction == PhysicalDirection.UP && verticalToHorizontal) {
                return mCgvView.movePage(false, createScrollAnimationCallback(callback));
            }
            if (direction == PhysicalDirection.DOWN && verticalToHorizontal) {
                return mCgvView.movePage(true, createScrollAnimationCallback(callback));
            }
            if (direction == PhysicalDirection.LEFT && !verticalToHorizontal) {
                final Runnable r = createScrollAnimationCallback(callback);
                final BookPager bookPager = mCgvView.bookPager;
                // Without a pager the callback runs at once and false is returned; the early
                // return keeps it from running a second time at the end.
                if (bookPager == null) {
                    if (r != null) {
                        r.run();
                    }
                    return false;
                }
                // LEFT passes bookPager.rtl and RIGHT passes its negation, so the page direction of
                // each side follows that flag.
                return mCgvView.movePage(bookPager.rtl, r);
            }
            if (direction == PhysicalDirection.RIGHT && !verticalToHorizontal) {
                final Runnable r = createScrollAnimationCallback(callback);
                final BookPager bookPager = mCgvView.bookPager;
                if (bookPager == null) {
                    if (r != null) {
                        r.run();
                    }
                    return false;
                }
                return mCgvView.movePage(!bookPager.rtl, r);
            }
        }
        // Reached when no move could be started; the callback still runs once, with null.
        if (callback != null) {
            callback.accept(null);
        }
        return false;
    }

    /**
     * 次ページに移動する.
     * @param callback アニメーションの終了コールバック
     * @return false : 記事の端などで変化が無い場合, true：変化があった時
     */
    public boolean goNextPage(@Nullable final ResultCallback<Void> callback) {
        // Unlike goNeighborPage, no view gives false without calling the callback.
        if (mMarsView != null) {
            return mMarsView.moveToNextPage(createScrollAnimationCallback(callback));
        } else if (mCgvView != null) {
            return mCgvView.movePage(true, createScrollAnimationCallback(callback));
        }
        return false;
    }

    /**
     * 次のスパインアイテムへ移動する.
     * @param callback ページ移動結果の戻り値を受け取るコールバック
     */
    public void goNextSpineItem(@Nullable ResultCallback<Boolean> callback) {
        // The next item is the left one in a right-to-left book and the right one otherwise;
        // goPreviousSpineItem uses the opposite sides.
        if (mMarsView != null) {
            PageJumpListenerImpl listener = null;
            if (callback != null) {
                listener = new PageJumpListenerImpl(callback);
            }
            // The native call is chosen by isRightToLeft(). A null listener is still registered, and its id
            // is passed to the native side.
            mMarsView.stopMotion();
            if (mMarsView.viewerCore.isRightToLeft()) {
                final ViewerCore viewerCore = mMarsView.viewerCore;
                viewerCore.checkNotDestroyed();
                final int listenerId = viewerCore.pageJumpListeners.add(listener);
                viewerCore.nativeShowLeftItem(viewerCore.nativeContext, listenerId);
            } else {
                final ViewerCore viewerCore = mMarsView.viewerCore;
                viewerCore.checkNotDestroyed();
                final int listenerId = viewerCore.pageJumpListeners.add(listener);
                viewerCore.nativeShowRightItem(viewerCore.nativeContext, listenerId);
            }
        } else {
            accept(callback, Boolean.FALSE);
        }
    }

    /**
     * 指定ページへ移動する.
     * @param pageNumber  表示ページ番号（先頭のページは1）
     * @param callback ページ移動結果の戻り値を受け取るコールバック
     */
    public void goPageAtNumber(
            @IntRange(from = 1L) final int pageNumber,
            @Nullable final ResultCallback<Boolean> callback) {

        final int totalPageCount = this.getTotalPageCount();
        // A total of -1 or a number outside 1 to total reports false without moving.
        if(totalPageCount == -1 || (pageNumber < 1 || pageNumber > totalPageCount )) {
            accept(callback, Boolean.FALSE);
            return;
        }
        if(mMarsView != null) {
            // Any conversion still pending from an earlier goPageAtReference is cancelled before
            // the jump.
            if (mPageJumpUriConverter != null) {
                mPageJumpUriConverter.cancel();
            }
            mMarsView.showPage(pageNumber - 1, callback == null ? null : new PageJumpListenerImpl(callback));
        }
        else if(mCgvView != null){
            final int pageIndex = pageNumber - 1;
            // The BookView jumps at once, so link highlights are rebuilt for the new pages and
            // true is reported without waiting.
            mCgvView.jumpToPage(pageIndex);
            final List<BookView.PageStatus> pageStatuses = mCgvView.getPageStatuses();
            if (pageStatuses != null) {
                mLinkHighlightManager.reset();
                mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isAnimating());
            }
            accept(callback, Boolean.TRUE);
        }
    }

    /**
     * 現在のスパインアイテムの指定ページを表示する.
     * @param pageNumber  表示ページ番号（先頭のページは1）
     * @param callback ページ移動結果の戻り値を受け取るコールバック
     */
    public void goPageAtNumberInSpineItem(
            @IntRange(from = 1L) final int pageNumber,
            @Nullable final ResultCallback<Boolean> callback) {

        // Without a MarsView false is reported; the page number is not range-checked here.
        if (mMarsView == null) {
            accept(callback, Boolean.FALSE);
            return;
        }

        final int pageIndex = pageNumber - 1;
        PageJumpListener listener = callback == null ? null : new PageJumpListenerImpl(callback);
        mMarsView.stopMotion();
        final ViewerCore viewerCore = mMarsView.viewerCore;
        viewerCore.checkNotDestroyed();
        final int currentPageIndex;
        // The current page index is the book's page index in the first item, else the page offset in
        // the item. A target equal to it skips the native jump and reports success at once.
        if (viewerCore.pageIndex == 0) {
            viewerCore.checkNotDestroyed();
            currentPageIndex = viewerCore.currentPage;
        } else {
            viewerCore.checkNotDestroyed();
            currentPageIndex = viewerCore.pageOffset;
        }
        // Example: page 3 gives index 2; if the item already shows index 2, the view is only
        // redrawn and success is reported at once, otherwise the native call gets the item index
        // and 2.
        if (pageIndex == currentPageIndex) {
            mMarsView.scroller.requestRedraw();
            if (listener != null) {
                listener.onJumpToPageFinished(true);
            }
        } else {
            viewerCore.checkNotDestroyed();
            final int spineItemIndex = viewerCore.pageIndex;
            viewerCore.checkNotDestroyed();
            final int listenerIndex = viewerCore.pageJumpListeners.add(listener);
            viewerCore.nativeShowPageInCurrentItem(viewerCore.nativeContext, listenerIndex, spineItemIndex, pageIndex);
        }
    }

    /**
     * 指定参照子へ切り替える.
     *
     * @param uri リンクのCFI
     * @param callback ページ移動結果の戻り値を受け取るコールバック
     */
    public void goPageAtReference(
            @NonNull final Uri uri,
            @Nullable final ResultCallback<Boolean> callback) {
        if(mMarsView != null){
            if (mPageJumpUriConverter != null) {
                // 前回の変換リクエストをキャンセルする
                mPageJumpUriConverter.cancel();
            }

            // Span-format and DOM-position URIs are first converted to CFIs; everything else is
            // parsed as a PageReference.
            if (KoboUriHelper.isSpanFormat(uri)) {
                // span形式uriの場合
                goPageAtReferenceUsingUriConverter(UriConverter.Type.SPAN_FORMAT, uri, callback);
            } else if(KoboUriHelper.isDomPosition(uri)) {
                goPageAtReferenceUsingUriConverter(UriConverter.Type.DOM_POSITION, uri, callback);
            } else {
                PageReference pageReference;
                try {
                    pageReference = PageReference.newMarsReference(uri);
                } catch (ViewerError fail) {
                    // URIが不正な場合は失敗を返す
                    accept(callback, Boolean.FALSE);
                    return;
                }
                // A listener is added to pageJumpListeners even when it is null, so each command
                // still carries an id.
                final PageJumpListenerImpl listener = callback != null ? new PageJumpListenerImpl(callback) : null;
                // ViewerCoreへのジャンプ命令は、バッファが溢れた場合は書き込み位置を戻して書き直す
                switch (pageReference.getUriType().ordinal()) {
                // Types 0, 1 and 2 write records of the same shape that differ in their second
                // byte, and 1 and 2 reject an empty reference; types 3 and 4 jump by character
                // index, 4 to the item start; type 5 sends a path and a rate within the item.
                case 0: {
                    final String reference = pageReference.getReference();
                    mMarsView.stopMotion();
                    final ViewerCore viewerCore = mMarsView.viewerCore;
                    viewerCore.checkNotDestroyed();
                    final int listenerId = viewerCore.pageJumpListeners.add(listener);
                    // The record's start position is saved before writing, so an overflow grows
                    // the buffer from that point and the whole record is written again.
                    final int position = viewerCore.commandBuffer.position();
                    while (true) {
                        try {
                            viewerCore.commandBuffer.put((byte) 26);
                            viewerCore.commandBuffer.put((byte) 2);
                            viewerCore.commandBuffer.putInt(listenerId);
                            ViewerCore.putString(viewerCore.commandBuffer, reference);
                        } catch (BufferOverflowException e) {
                            viewerCore.expandBuffer(position);
                            continue;
                        }
                        break;
                    }
                    // flushCommands() is called only after the loop exits, so it always sees a complete
                    // record.
                    mMarsView.viewerCore.flushCommands();
                    break;
                }
                case 1: {
                    final String reference = pageReference.getReference();
                    mMarsView.stopMotion();
                    final ViewerCore viewerCore = mMarsView.viewerCore;
                    viewerCore.checkNotDestroyed();
                    // Unlike type 0, an empty reference throws here, after the view's motion has
                    // already been stopped.
                    if (reference.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    final int listenerId = viewerCore.pageJumpListeners.add(listener);
                    final int position = viewerCore.commandBuffer.position();
                    while (true) {
                        try {
                            viewerCore.commandBuffer.put((byte) 26);
                            viewerCore.commandBuffer.put((byte) 1);
                            viewerCore.commandBuffer.putInt(listenerId);
                            ViewerCore.putString(viewerCore.commandBuffer, reference);
                        } catch (BufferOverflowException e) {
                            viewerCore.expandBuffer(position);
                            continue;
                        }
                        break;
                    }
                    mMarsView.viewerCore.flushCommands();
                    break;
                }
                case 2: {
                    final String reference = pageReference.getReference();
                    mMarsView.stopMotion();
                    final ViewerCore viewerCore = mMarsView.viewerCore;
                    viewerCore.checkNotDestroyed();
                    if (reference.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    final int listenerId = viewerCore.pageJumpListeners.add(listener);
                    final int position = viewerCore.commandBuffer.position();
                    while (true) {
                        try {
                            viewerCore.commandBuffer.put((byte) 26);
                            viewerCore.commandBuffer.put((byte) 3);
                            viewerCore.commandBuffer.putInt(listenerId);
                            ViewerCore.putString(viewerCore.commandBuffer, reference);
                        } catch (BufferOverflowException e) {
                            viewerCore.expandBuffer(position);
                            continue;
                        }
                        break;
                    }
                    mMarsView.viewerCore.flushCommands();
                    break;
                }
                case 3:
                    mMarsView.showPageAtCharIndex(pageReference.getSpineIndex(), pageReference.getCharCount(), listener);
                    break;
                case 4:
                    // Type 4 carries only a spine index, so it jumps to character 0 of that item.
                    mMarsView.showPageAtCharIndex(pageReference.getSpineIndex(), 0, listener);
                    break;
                case 5: {
                    final String path = pageReference.getPath();
                    // Type 5 writes the item path followed by the float rate within the item.
                    final float rateInItem = pageReference.getRateInItem();
                    mMarsView.stopMotion();
                    final ViewerCore viewerCore = mMarsView.viewerCore;
                    viewerCore.checkNotDestroyed();
                    final int listenerId = viewerCore.pageJumpListeners.add(listener);
                    final int position = viewerCore.commandBuffer.position();
                    while (true) {
                        try {
                            viewerCore.commandBuffer.put((byte) 26);
                            viewerCore.commandBuffer.put((byte) 5);
                            viewerCore.commandBuffer.putInt(listenerId);
                            ViewerCore.putString(viewerCore.commandBuffer, path);
                            viewerCore.commandBuffer.putFloat(rateInItem);
                        } catch (BufferOverflowException e) {
                            viewerCore.expandBuffer(position);
                            continue;
                        }
                        break;
                    }
                    mMarsView.viewerCore.flushCommands();
                    break;
                }
                default:
                    // 変換できない種類のURIを与えられた場合は不明なエラーとして処理を終える.
                    accept(callback, Boolean.FALSE);
                    break;
                }
            }
        }
        else if(mCgvView != null) {
            // May throw IllegalArgumentException for a URI that normalizes but yields no CFI; an
            // index of -1 reports false.
            final int pageIndex = getPageIndexAtCgvReference(uri);
            if(pageIndex >= 0) {
                mCgvView.jumpToPage(pageIndex);
                final List<BookView.PageStatus> pageStatuses = mCgvView.getPageStatuses();
                if (pageStatuses != null) {
                    mLinkHighlightManager.reset();
                    mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.isAnimating());
                }
                accept(callback, Boolean.TRUE);
            } else {
                accept(callback, Boolean.FALSE);
            }
        } else {
            accept(callback, Boolean.FALSE);
        }

    }

    /**
     * 前ページに移動する.
     * @param callback アニメーションの終了コールバック
     * @return false : 記事の端などで変化が無い場合, true：変化があった時
     */
    public boolean goPreviousPage(@Nullable final ResultCallback<Void> callback) {
        if (mMarsView != null) {
            return mMarsView.moveToPreviousPage(createScrollAnimationCallback(callback));
        } else if (mCgvView != null) {
            return mCgvView.movePage(false, createScrollAnimationCallback(callback));
        }
        return false;
    }

    /**
     * Adapts a page jump result to a ResultCallback; the static accept helper also tolerates a
     * null callback.
     */
    public static class PageJumpListenerImpl implements PageJumpListener {
        /** 指定ページへの移動終了後に呼ばれる */
        @NonNull
        public ResultCallback<Boolean> mCallback;

        public PageJumpListenerImpl(@NonNull final ResultCallback<Boolean> callback) {
            mCallback = callback;
        }

        @Override
        public void onJumpToPageFinished(final boolean success) {
            BookPageView.accept(mCallback, success);
        }
    }

  /** 前のスパインアイテムを表示します。綴じ方向に応じて左右どちらのアイテムを表示するかを切り替えます。 */
  public void goPreviousSpineItem(@Nullable final ResultCallback<Boolean> callback) {
    if (mMarsView != null) {
      PageJumpListener listener =
          callback == null ? null : new BookPageView.PageJumpListenerImpl(callback);
      mMarsView.stopMotion();
      // Mirror of goNextSpineItem: in a right-to-left book the previous item is the right one.
      if (mMarsView.viewerCore.isRightToLeft()) {
        ViewerCore core = mMarsView.viewerCore;
        core.checkNotDestroyed();
        int listenerId = core.pageJumpListeners.add(listener);
        core.nativeShowRightItem(core.nativeContext, listenerId);
      } else {
        ViewerCore core = mMarsView.viewerCore;
        core.checkNotDestroyed();
        int listenerId = core.pageJumpListeners.add(listener);
        core.nativeShowLeftItem(core.nativeContext, listenerId);
      }
    } else {
      accept(callback, Boolean.FALSE);
    }
  }

  public boolean isAnalyzing() {
    // True between an analysis start and its finish as tracked by the notifier.
    return mOnAnalysisListenerNotifier.isAnalyzing();
  }

  /** ページ送りが有効化を取得 */
  @Deprecated
  public boolean isFlickPageChangeEnabled() {
    // The MarsView reports enabled unless its gesture is DISABLE.
    if (mMarsView != null) {
      return mMarsView.pageChangingGesture != MarsView.PageChangingGesture.DISABLE;
    }

    // CGV の場合
    if (mCgvView != null) {
      // スクロール表示以外で flick 無効
      if (mCgvView.pageTransitionAnimation != BookView.PageTransitionAnimation.SCROLL
          && mCgvView.pageChangingGesture == BookView.PageChangingGesture.DISABLE) {
        return false;
      }
      // In scroll animation the BookView reports enabled even when its gesture is DISABLE.
      return true;
    }
    // With no view the stored setting answers.
    return mPageChangingGesture != PageChangingGesture.DISABLE;
  }

  public boolean isFlickSwitchingEnabled() {
    return mFlickSwitchingEnabled;
  }

  public boolean isPinching() {
    if (mMarsView != null) {
      // True while either view's scale gesture detector is in a pinch.
      return mMarsView.scaleGestureDetector.isInProgress();
    }
    if (mCgvView != null) {
      return mCgvView.scaleGestureDetector.isInProgress();
    }
    return false;
  }

  public boolean isSelecting() {
    if (mMarsView == null) {
      return false;
    }
    return mMarsView.selectionManager.selecting;
  }

  public void loadCacheData(@NonNull String cacheForNextOpen) {
    // Only stored here; the next initMarsView decodes it, so it must be set before openBook.
    mCacheForNextOpen = cacheForNextOpen;
  }

  public void onDownloadFinished(@NonNull String removedFile) {
    if (mCgvView == null) {
      return;
    }

    BookPager pager = mCgvView.bookPager;
    // While the pager's layout is not ready every page is refreshed; afterwards only the visible
    // page whose location or key matches the downloaded file is refreshed, and nothing happens
    // when none matches.
    if (pager != null && !pager.isLayoutReady()) {
      mCgvView.refreshPages(null);
      return;
    }

    String cgvUri = getCgvConnectedUriFromContentPath(removedFile);
    if (cgvUri == null) {
      return;
    }
    mCgvView.refreshPages(cgvUri);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Advertisement views are dropped and the configuration reapplied with false for
    // forceAnalysis, which recomputes the landscape-dependent spread and orientation for the new
    // size.
    mScrollIndicatorView.setViewSize(w, h);
    if (mAdvertisementManager != null) {
      mAdvertisementManager.removeAllAdvertisementViews();
    }
    requestAnalysis(false);
  }

  public void onStart() {
    // Resumes the BookView and redraws link highlights for the pages it shows.
    if (mCgvView != null) {
      mCgvView.onResume();
      List<BookView.PageStatus> pageStatus = mCgvView.getPageStatuses();
      if (pageStatus != null) {
        mLinkHighlightManager.reset();
        mLinkHighlightManager.updateLinkHighlightView(pageStatus, mCgvView.isAnimating());
      }
    }
  }

  public void onStop() {
    if (mCgvView != null) {
      mCgvView.onPause();
    }
    // Also pauses media that a page script reported as playing internally.
    pauseInternalMediaIfNecessary();
  }

  public void openBook(@Nullable Container container, @Nullable Uri uri) {
    // Any open book is torn down first; a null container leaves the view empty.
    throwIfNotOnMainThread();
    destroy();
    if (container == null) {
      return;
    }
    // The notifier is reset so the start notice below is sent even if an earlier analysis never
    // finished.
    mOnAnalysisListenerNotifier.init();
    mIsEnableMediaPlayerByMetaData = false;
    if (container instanceof AbstractReflowableEpubContainer) {
      mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
      AbstractReflowableEpubContainer epubContainer = (AbstractReflowableEpubContainer) container;
      int rootFileIndex = epubContainer.getRootFileIndex();
      EpubPublication publication = epubContainer.getPublication();
      // A missing root file or publication reports EPUB_BROKEN_CONTAINER and ends the analysis as
      // failed without creating a view.
      if (rootFileIndex < 0 || publication == null) {
        onError(new ViewerError(ViewerError.ErrorType.EPUB_BROKEN_CONTAINER));
        mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
        return;
      }
      if (epubContainer.getPublication() != null) {
        List<String> mediaPlayerProperties =
            epubContainer.getPublication().getAccessMetaProperties("mediaplayer");
        // Only the first "mediaplayer" value is read.
        if (mediaPlayerProperties != null && !mediaPlayerProperties.isEmpty()) {
          mIsEnableMediaPlayerByMetaData =
              mediaPlayerProperties.get(0).equalsIgnoreCase("external");
        }
      }
      mVideoViewProxy = new VideoViewProxy(getContext(), epubContainer);
      mVideoViewProxy.setCustomViewListener(mCustomViewListener);
      mVideoViewProxy.setLoadingViewProvider(
          new VideoViewProxy.LoadingViewProvider() {
            @Override
            public View getVideoLoadingProgressView() {
              return mVideoLoadingView;
            }
          });

      // Only a right-to-left default direction changes the progression; any other value opens left
      // to right.
      PageProgression progression = PageProgression.LEFT_TO_RIGHT;
      if (epubContainer.getDefaultPageProgressionDirection()
          == PageProgressionDirection.RIGHT_TO_LEFT) {
        progression = PageProgression.RIGHT_TO_LEFT;
      }

      MarsView.InitialReference reference;
      // A bad start URI reports its error and opens at an unspecified position instead of failing
      // the open.
      if (uri != null) {
        try {
          reference = PageReference.newMarsReference(uri).toInitialReference();
        } catch (ViewerError e) {
          reference = MarsView.InitialReference.unspecified();
          onError(e);
        }
      } else {
        reference = MarsView.InitialReference.unspecified();
      }

      FileProvider provider = epubContainer.asFileProvider(getFileScrambleListener());
      SpineItemRef[] spineList = publication.getSpineList();
      // The converters are created before initMarsView, which re-applies span-format highlights
      // through mHighlightUriConverter and would skip them without it; all three share the
      // provider, spine list and document cache.
      XhtmlDocumentCache cache = new XhtmlDocumentCache(1048576);
      mHighlightUriConverter = new UriConverter(provider, spineList, cache);
      mPageJumpUriConverter = new PageJumpUriConverter(provider, spineList, cache);
      mSpanFormatConverter = new SpanFormatConverter(provider, spineList, cache);

      MarsView view = initMarsView();
      int fileScrambleKey = getFileScrambleKey();
      int nonLinearSpineItemMode = epubContainer.getNonLinearSpineItemMode().ordinal();
      // The open listener is added to the core's state listeners before the native open call is
      // made.
      MarsViewInitialReferenceLoadListener openListener = new MarsViewInitialReferenceLoadListener(view, reference);
      view.viewerCore.stateListeners.add(openListener);
      ViewerCore core = view.viewerCore;
      int progressionOrdinal = progression.ordinal();
      core.checkNotDestroyed();
      // The provider carries the file scramble listener, the key is passed separately, and the
      // last two arguments come from the core's displayable page provider.
      core.nativeOpenContainerViaApi(
          core.nativeContext,
          provider,
          fileScrambleKey,
          rootFileIndex,
          progressionOrdinal,
          nonLinearSpineItemMode,
          core.internalDisplayablePageProvider.getDisplayableLimitPage(),
          core.internalDisplayablePageProvider.getFallbackPage());
    } else {
      // A container that is neither a reflowable EPUB nor fixed layout throws ClassCastException;
      // the URI is normalized before the fixed-layout open.
      if (!(container instanceof AbstractFixedLayoutContainer)) {
        throw new ClassCastException();
      }
      openBook((AbstractFixedLayoutContainer) container, UriUtils.normalizeUri(uri));
    }
  }

  public void playWithCustomView(@NonNull Uri uri) {
    // Without an open reflowable book there is no proxy and nothing is played.
    if (mVideoViewProxy != null) {
      mVideoViewProxy.play(uri.toString());
    }
  }

  /** 指定された ID のテキストハイライトを削除します */
  public void removeTextHighlights(
      @NonNull String[] ids, @Nullable ResultCallback<Boolean> callback) {
    // Without a MarsView true is reported and mTextHighlightSet is left as it is.
    if (mMarsView == null) {
      if (callback != null) {
        callback.accept(true);
      }
      return;
    }

    boolean result = true;
    for (String id : ids) {
      // A null id makes the final result false, but the other ids are still handled.
      if (id == null) {
        result = false;
        continue;
      }

      // キャッシングリストから削除する
      mTextHighlightSet.removeHighlight(id);

      // Any conversion pending under the same id is cancelled.
      if (mHighlightUriConverter != null) {
        mHighlightUriConverter.cancelById(id);
      }

      MarsView marsView = mMarsView;
      // Before the book has loaded, the removal is queued on marsView.pendingActions instead of being
      // applied now.
      if (marsView.loadCompleted) {
        marsView.viewerCore.showItemByHref(id);
        marsView.viewerCore.flushCommands();
      } else {
        marsView.pendingActions.add(new MarsViewShowItemByHrefTask(marsView, id));
      }
    }
    if (callback != null) {
      callback.accept(result);
    }
  }

  public void requestAcsBookmark(@NonNull final ResultCallback<Uri> callback) {
    if (mMarsView != null) {
      BookmarkReceiver<String> receiver =
          new BookmarkReceiver<String>() {
            @Override
            public void onBookmarkReturned(String bookmark) {
              if (bookmark == null) {
                callback.accept(null);
              } else {
                callback.accept(Uri.parse(bookmark));
              }
            }
          };
      MarsView.ReadingPositionManager positionManager = mMarsView.readingPositionManager;
      // When the reading position is current the callback runs synchronously with the ACS position
      // of the current entry; otherwise the receiver waits in the request queue.
      if (positionManager.isPositionCurrent()) {
        receiver.onBookmarkReturned(positionManager.positions.get(positionManager.currentIndex).getAcsPosition());
      } else {
        positionManager.bookmarkRequests.receivers.add(receiver);
      }
    } else if (mCgvView != null) {
      // The BookView answers at once with the key of the current page, or null.
      int pageIndex = mCgvView.getCurrentPageIndex();
      String bookmark = mCgvView.getPageKey(pageIndex);
      if (bookmark == null) {
        callback.accept(null);
      } else {
        callback.accept(Uri.parse(bookmark));
      }
    } else {
      callback.accept(null);
    }
  }

  public void requestAcsBookmarks(@NonNull final ResultCallback<Uri[]> callback) {
    if (mMarsView != null) {
      BookmarkReceiver<List<String>> receiver =
          new BookmarkReceiver<List<String>>() {
            @Override
            public void onBookmarkReturned(@Nullable List<String> bookmarks) {
              if (bookmarks == null) {
                callback.accept(null);
                return;
              }
              Uri[] uris = new Uri[bookmarks.size()];
              for (int i = 0; i < bookmarks.size(); i++) {
                uris[i] = Uri.parse(bookmarks.get(i));
              }
              callback.accept(uris);
            }
          };
      MarsView.ReadingPositionManager positionManager = mMarsView.readingPositionManager;
      if (positionManager.isPositionCurrent()) {
        // Otherwise the receiver is queued on bookmarkRequests until positions are known.
        receiver.onBookmarkReturned(positionManager.getAcsPositions());
      } else {
        positionManager.bookmarkRequests.b.add(receiver);
      }
    } else if (mCgvView != null) {
      List<Integer> pageIndexes = mCgvView.getPageIndices();
      if (pageIndexes == null) {
        callback.accept(null);
        return;
      }
      // Indexes are sorted first so the URIs follow page order; an entry stays null for a page
      // without a key.
      Collections.sort(pageIndexes);
      int size = pageIndexes.size();
      Uri[] uris = new Uri[size];
      for (int i = 0; i < size; i++) {
        String bookmark = mCgvView.getPageKey(pageIndexes.get(i));
        if (bookmark != null) {
          uris[i] = Uri.parse(bookmark);
        }
      }
      callback.accept(uris);
    } else {
      callback.accept(null);
    }
  }

  public void requestAnalysis() {
    // Public analysis requests pass true for forceAnalysis.
    requestAnalysis(true);
  }

  public void requestCurrentPageNumbers(@NonNull final ResultCallback<int[]> callback) {
    if (mMarsView != null) {
      int[] currentPageNumbers = getCurrentPageNumbers();
      // An already known, non-empty set of focused pages is answered synchronously.
      if (currentPageNumbers != null && currentPageNumbers.length > 0) {
        callback.accept(currentPageNumbers);
        return;
      }
      // ページ番号が確定するまで状態変化を待つ
      SimpleViewerStateListener stateListener =
          new SimpleViewerStateListener() {
            @Override
            public void onChangeViewerStates() {
              List<Integer> pageIndexes = mMarsView.getFocusedPageIndices();
              // The first state change with focused indices answers and removes the listener; a
              // critical failure answers null.
              if (pageIndexes != null) {
                int[] pageNumbers = convertPageNumbersFromIndexes(pageIndexes);
                callback.accept(pageNumbers);
                mMarsView.viewerCore.stateListeners.remove(this);
              }
            }

            @Override
            public void onCriticalFailure() {
              if (mMarsView != null) {
                mMarsView.viewerCore.stateListeners.remove(this);
              }
              callback.accept(null);
            }
          };
      mMarsView.viewerCore.stateListeners.add(stateListener);
    } else if (isAnalyzing()) {
      // The BookView is analysing, so the request runs once the analysis finishes.
      mReservationsAfterAnalyzing.add(
          new Runnable() {
            @Override
            public void run() {
              callback.accept(getCurrentPageNumbers());
            }
          });
    } else {
      callback.accept(getCurrentPageNumbers());
    }
  }

  public void requestCurrentPageNumbersInSpineItem(@NonNull final ResultCallback<int[]> callback) {
    if (mMarsView != null) {
      // Offsets within the current item become 1-based numbers in the order given, unsorted.
      // Example: offsets [4, 5] give [5, 6].
      List<Integer> pageIndexes = mMarsView.getPageOffsetsInItem();
      if (pageIndexes != null) {
        callback.accept(convertPageNumbersFromIndexes(pageIndexes, false));
        return;
      }
      // ページ番号が確定するまで状態変化を待つ
      SimpleViewerStateListener stateListener =
          new SimpleViewerStateListener() {
            @Override
            public void onChangeViewerStates() {
              List<Integer> indexes = mMarsView.getPageOffsetsInItem();
              if (indexes != null) {
                callback.accept(convertPageNumbersFromIndexes(indexes, false));
                mMarsView.viewerCore.stateListeners.remove(this);
              }
            }

            @Override
            public void onCriticalFailure() {
              if (mMarsView != null) {
                mMarsView.viewerCore.stateListeners.remove(this);
              }
              callback.accept(null);
            }
          };
      mMarsView.viewerCore.stateListeners.add(stateListener);
    } else {
      callback.accept(null);
    }
  }

  public void requestPageNumberAtReference(
      @NonNull Uri uri, @NonNull final ResultCallback<Integer> callback) {
    Integer notFound = -1;
    if (mMarsView != null) {
      PageReference reference;
      try {
        reference = PageReference.newMarsReference(uri);
      } catch (ViewerError e) {
        callback.accept(notFound);
        return;
      }
      // ページ番号は 1 始まりで返す
      jp.welvimex.android.mars.core.ResultCallback<Integer> marsCallback =
          new jp.welvimex.android.mars.core.ResultCallback<Integer>() {
            @Override
            public void accept(@NonNull Integer pageIndex) {
              // The MarsView answers with a 0-based index; any negative index becomes -1 and
              // others get 1 added.
              if (pageIndex.intValue() < 0) {
                callback.accept(-1);
              } else {
                callback.accept(pageIndex.intValue() + 1);
              }
            }
          };
      // 参照の種類ごとにページ番号を問い合わせる
      switch (reference.getUriType().ordinal()) {
        case 0:
          {
            MarsView marsView = mMarsView;
            String target = reference.getReference();
            // Before the book has loaded the query waits in pendingActions; afterwards the
            // callback is registered with the navigation point notifier and the command is posted
            // to the core's main handler.
            if (!marsView.loadCompleted) {
              marsView.pendingActions.add(new MarsViewPageIndexAtUriRequest(marsView, target, marsCallback));
            } else {
              ViewerCore core = marsView.viewerCore;
              int notifierId = ViewerCore.NavigationPointNotifier.register(core.navigationPointNotifier, marsCallback);
              ViewerCorePageIndexAtUriCommand task = new ViewerCorePageIndexAtUriCommand(core, notifierId, target);
              core.mainHandler.post(new ViewerCoreCommandRunner(core, task));
            }
            break;
          }
        case 1:
          {
            MarsView marsView = mMarsView;
            String target = reference.getReference();
            if (!marsView.loadCompleted) {
              marsView.pendingActions.add(new MarsViewPageIndexAtCfiRequest(marsView, target, marsCallback));
            } else {
              ViewerCore core = marsView.viewerCore;
              int notifierId = ViewerCore.NavigationPointNotifier.register(core.navigationPointNotifier, marsCallback);
              ViewerCorePageIndexAtCfiCommand task = new ViewerCorePageIndexAtCfiCommand(core, notifierId, target);
              core.mainHandler.post(new ViewerCoreCommandRunner(core, task));
            }
            break;
          }
        case 2:
          {
            MarsView marsView = mMarsView;
            String target = reference.getReference();
            if (!marsView.loadCompleted) {
              marsView.pendingActions.add(new MarsViewPageIndexAtAcsPositionRequest(marsView, target, marsCallback));
            } else {
              ViewerCore core = marsView.viewerCore;
              int notifierId = ViewerCore.NavigationPointNotifier.register(core.navigationPointNotifier, marsCallback);
              ViewerCorePageIndexAtAcsPositionCommand task = new ViewerCorePageIndexAtAcsPositionCommand(core, notifierId, target);
              core.mainHandler.post(new ViewerCoreCommandRunner(core, task));
            }
            break;
          }
        case 3:
          mMarsView.requestPageIndexAtCharIndex(reference.getSpineIndex(), reference.getCharCount(), marsCallback);
          break;
        case 4:
          mMarsView.requestPageIndexAtCharIndex(reference.getSpineIndex(), 0, marsCallback);
          break;
        case 5:
          // Path-and-rate references have no page lookup here and answer -1.
          callback.accept(notFound);
          break;
        // Other ordinals throw RuntimeException.
        default:
          throw new RuntimeException();
      }
      return;
    }
    if (mCgvView != null) {
      int pageIndexAtCgvReference = getPageIndexAtCgvReference(uri);
      if (pageIndexAtCgvReference >= 0) {
        // BookView indexes become 1-based; the lookup can also throw for a URI that yields no CFI.
        callback.accept(pageIndexAtCgvReference + 1);
        return;
      }
    }
    callback.accept(notFound);
  }

    /**
     * Sends a request to get the reading direction of the book data and reports the result using the {@link ResultCallback}
     *
     * Notifies the result using the {@link ResultCallback#accept(Object)}
     *         <ul>
     *             <li> {@link PageProgressionDirection#LEFT_TO_RIGHT}: Successful, the page changes from left to right </li>
     *             <li> {@link PageProgressionDirection#RIGHT_TO_LEFT}: Successful, the page changes from right to left </li>
     *             <li> {@link PageProgressionDirection#TOP_TO_BOTTOM}: Successful, the page changes from top to bottom </li>
     *             <li> null: Failed, no view is available or loading failed </li>
     *         </ul>
     */
    public void requestPageProgressionDirection(
            @NonNull final ResultCallback<PageProgressionDirection> callback) {
        if (mMarsView != null) {
            // Vertical scrolling answers TOP_TO_BOTTOM before the progression is consulted.
            if (mMarsView.settings.verticalScroll) {
                callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                return;
            }
            PageProgression x = mMarsView.viewerCore.pageProgression;
            if (x == PageProgression.LEFT_TO_RIGHT) {
                callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
            } else if (x == PageProgression.RIGHT_TO_LEFT) {
                callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
            } else {
                // waiting for opening file
                final SimpleViewerStateListener listener = new SimpleViewerStateListener() {
                    @Override
                    public void onLoadBook() {
                        if (mMarsView.settings.verticalScroll) {
                            callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                            return;
                        }
                        PageProgression progression = mMarsView.viewerCore.pageProgression;
                        // The listener is removed only once a progression is known; until then
                        // each onLoadBook checks again.
                        if (progression != null) {
                            // loading the file completed
                            mMarsView.viewerCore.stateListeners.remove(this);
                            if (progression == PageProgression.LEFT_TO_RIGHT) {
                                callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                            } else {
                                callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                            }
                        }
                    }

                    @Override
                    public void onCriticalFailure() {
                        if (mMarsView != null) {
                            mMarsView.viewerCore.stateListeners.remove(this);
                        }
                        callback.accept(null);
                    }
                };
                mMarsView.viewerCore.stateListeners.add(listener);
            }
        } else if (mCgvView != null) {
            // BookView progression ordinals 0, 1 and 2 map to left-to-right, right-to-left and
            // top-to-bottom.
            switch (mCgvView.getProgressionDirection().ordinal()) {
                case 0:
                    callback.accept(PageProgressionDirection.LEFT_TO_RIGHT);
                    break;
                case 1:
                    callback.accept(PageProgressionDirection.RIGHT_TO_LEFT);
                    break;
                case 2:
                    callback.accept(PageProgressionDirection.TOP_TO_BOTTOM);
                    break;
            }
        } else {
            callback.accept(null);
        }
    }

    /**
     * Sends a request to get the page reference and reports the result using the {@link ResultCallback}
     *
     * Notifies the result using the {@link ResultCallback#accept(Object)}
     *         <ul>
     *             <li> Uri: EPUB CFI URI format, when a reference is available. </li>
     *             <li> null: when no reference is available </li>
     *         </ul>
     */
    public void requestPageReference(@NonNull final ResultCallback<Uri> callback) {
        if (mMarsView != null) {
            final BookmarkReceiver<String> receiver = new BookmarkReceiver<String>() {
                @Override
                public void onBookmarkReturned(@Nullable String bookmark) {
                    // Only bookmarks starting with "epubcfi" are answered, prefixed with "#":
                    // "epubcfi(/6/4!/4/2)" becomes "#epubcfi(/6/4!/4/2)". Anything else gives
                    // null.
                    if (bookmark == null || !bookmark.startsWith("epubcfi")) {
                        callback.accept(null);
                        return;
                    }
                    bookmark = PathUtils2.concat("#", bookmark);
                    callback.accept(Uri.parse(bookmark));
                }
            };

            MarsView.ReadingPositionManager readingPositionManager = mMarsView
                    .readingPositionManager;
            if (readingPositionManager.isPositionCurrent()) {
                receiver.onBookmarkReturned(readingPositionManager.positions
                        .get(readingPositionManager.currentIndex).getAcsPosition());
            } else {
                readingPositionManager.bookmarkRequests.receivers.add(receiver);
            }
        } else if (mCgvView != null) {
            int pageNumber = mCgvView.getCurrentPageIndex();
            String bookmark = null;
            BookPager bookPager = mCgvView.bookPager;
            if (bookPager != null) {
                SheetItem sheetItem = bookPager.getSheetItem(pageNumber);
                Cfi cfi = sheetItem != null ? sheetItem.item.getCfi() : null;
                bookmark = cfi != null ? cfi.get() : null;
            }
            // Unlike the MarsView branch, a BookView CFI without the epubcfi prefix is still
            // returned, just without "#".
            if (bookmark != null && bookmark.startsWith("epubcfi")) {
                bookmark = PathUtils2.concat("#", bookmark);
            }
            callback.accept(bookmark != null ? Uri.parse(bookmark) : null);
        } else {
            callback.accept(null);
        }
    }

    /**
     * Sends a request to create a page image and reports the result using the {@link ResultCallback}
     * <p>
     * With the image, users can realize functions such as book thumbnail.
     * </p>
     * @param pageNumber the page number, starting at 1
     * @param width request width
     * @param height request height
     * Notifies the result using the {@link ResultCallback#accept(Object)}
     *         <ul>
     *             <li> Bitmap: Great, parameters are valid </li>
     *             <li> null: parameters are not valid or no image is available </li>
     *         </ul>
     */
    public void requestPageThumbnailAtNumber(@IntRange(from = 1) int pageNumber,
                                             @IntRange(from = 1) int width,
                                             @IntRange(from = 1) int height,
                                             @NonNull final ResultCallback<Bitmap> callback) {
        // Invalid numbers or sizes, including any number while no page count is known, answer null
        // at once.
        if (pageNumber <= 0 || pageNumber > getTotalPageCount() || width <= 0 || height <= 0) {
            callback.accept(null);
            return;
        }
        if (mMarsView != null) {
            final int pageIndex = pageNumber - 1;
            final BitmapReceiver receiver = new BitmapReceiver() {
                @Override
                public void onBitmapCreated(@Nullable Bitmap bitmap) {
                    callback.accept(bitmap);
                }
            };
            ViewerCore viewerCore = mMarsView.viewerCore;
            viewerCore.checkNotDestroyed();
            // Buffered commands are flushed before the core's page count is read; that count is
            // checked again, and a count of 0 or an index outside it throws instead of answering
            // null.
            viewerCore.flushCommands();
            viewerCore.checkNotDestroyed();
            int pageCount = viewerCore.pageCount;
            if (pageCount <= 0) {
                pageCount = 0;
            }
            if (pageCount == 0) {
                throw new IllegalStateException();
            }
            if (pageIndex < 0 || pageCount <= pageIndex || width <= 0 || height <= 0) {
                throw new IllegalArgumentException();
            }
            // The capture runs natively and the receiver hands the bitmap, possibly null, to the
            // callback.
            viewerCore.nativeCapturePage(
                    viewerCore.nativeContext, pageIndex, width, height, receiver);
        } else if (mCgvView != null) {
            final int pageIndex = pageNumber - 1;
            final LoadExecutor.ResultCallback<Bitmap> callback2 = new LoadExecutor.ResultCallback<Bitmap>() {
                @Override
                public void accept(@Nullable Bitmap bitmap) {
                    callback.accept(bitmap);
                }
            };
            BookPager bookPager = mCgvView.bookPager;
            // without a pager or for a blank page there is no image
            if (bookPager != null && !bookPager.isBlankPage(pageIndex)) {
                SheetItem sheetItem = bookPager.getSheetItem(pageIndex);
                String key = sheetItem != null ? sheetItem.item.getKey() : null;
                if (key == null) {
                    callback2.accept(null);
                    return;
                }
                LoadExecutor loadExecutor = mCgvView.loadExecutor;
                BookView.ImageRequest request = new BookView.ImageRequest(mCgvView.mainHandler,
                        callback2, bookPager.book.getLoader(), key, width, height, false);
                loadExecutor.requestQueue.add(request);
            } else {
                callback2.accept(null);
            }
        } else {
            callback.accept(null);
        }
    }

    /**
     * Sends a request to get the current selection range in span format and reports the result using the {@link ResultCallback}
     *
     * Notifies the result using the {@link ResultCallback#accept(Object)}
     *         <ul>
     *             <li> Uri: span format of the selected range </li>
     *             <li> null: Failed </li>
     *         </ul>
     */
    public void requestSelectionRangeUsingSpanFormat(
            @NonNull final ResultCallback<Uri> callback) {
        if (mMarsView == null || mSpanFormatConverter == null) {
            callback.accept(null);
            return;
        }
        // The selectedText field holds the selection CFI; with no selection the answer is null.
        String startFormatPath = mMarsView.selectionManager.selectedText;
        if (startFormatPath == null) {
            callback.accept(null);
            return;
        }
        // The span-format conversion may answer on the converter's worker thread.
        mSpanFormatConverter.requestSpanFormatFromCfi(startFormatPath,
                new ResultCallback<String>() {
                    @Override
                    public void accept(@Nullable String endFormatPath) {
                        if (endFormatPath == null) {
                            callback.accept(null);
                            return;
                        }
                        Uri uri = Uri.parse(endFormatPath);
                        callback.accept(uri);
                    }
                });
    }

    /**
     * Sends a request to get the text of the range that is specified using the parameters and reports the result using the {@link ResultCallback}
     *
     * @param fromUri the range, either in span format or as "#" followed by an EPUB CFI range
     * Notifies the result using the {@link ResultCallback#accept(Object)}
     *         <ul>
     *             <li> String: text of the range </li>
     *             <li> null: The parameters are not valid</li>
     *         </ul>
     */
    public void requestTextForRange(@NonNull final Uri fromUri,
                                    @NonNull final ResultCallback<String> callback) {
        // Span-format URIs are converted first; any other URI must be "#" followed by a CFI range,
        // else null.
        if (KoboUriHelper.isSpanFormat(fromUri.toString())) {
            requestTextForRangeUsingSpanFormat(fromUri.toString(), callback);
            return;
        }

        if (!fromUri.toString().startsWith("#")) {
            callback.accept(null);
            return;
        }

        String fromCfi = fromUri.toString().substring(1);

        if (mMarsView != null) {
            // Assertions are stripped and the range rearranged by CfiParser before the CFI is
            // sent.
            fromCfi = CfiParser.removeAssertion(fromCfi);
            fromCfi = CfiParser.rearrangeCfiRange(fromCfi);

            MarsView.TextReceiveListener listener = new MarsView.TextReceiveListener() {
                @Override
                public void onGotText(@NonNull String text) {
                    callback.accept(text);
                }

                @Override
                public void onFailGettingText() {
                    callback.accept(null);
                }
            };

            ViewerCore viewerCore = mMarsView.viewerCore;
            MarsViewTextReceiverAdapter textCallback =
                    new MarsViewTextReceiverAdapter(mMarsView, listener);
            // The text receiver is registered first so its id can be written into the command.
            int callbackId = viewerCore.textReceivers.add(textCallback);
            // Keeps where this command starts in the buffer so expandBuffer can be given that
            // position. The loop then writes the whole command again, from the opcode on, rather
            // than continuing a partial write.
            int position = viewerCore.commandBuffer.position();
            // retry writing the command after the buffer has been grown
            while (true) {
                try {
                    viewerCore.commandBuffer.put((byte) 40);
                    viewerCore.commandBuffer.putInt(callbackId);
                    ViewerCore.putString(viewerCore.commandBuffer, fromCfi);
                } catch (BufferOverflowException e) {
                    viewerCore.expandBuffer(position);
                    continue;
                }
                mMarsView.viewerCore.flushCommands();
                return;
            }
        } else {
            callback.accept(null);
        }
    }

    /**
     * Sends a request to get the total page count in the book file and reports the result using the {@link ResultCallback}
     *
     * Notifies the result using the {@link ResultCallback#accept(Object)}
     *         <ul>
     *             <li> greater than 0: Successful, valid count </li>
     *             <li> -1: The count is not available </li>
     *         </ul>
     */
    public void requestTotalPageCount(@NonNull final ResultCallback<Integer> callback) {
        int totalPageCount = getTotalPageCount();
        // A known count answers at once. For the MarsView the request otherwise waits until a
        // state change produces a positive count, and a critical failure answers -1; the BookView
        // answers -1 while its count is not yet positive.
        if (totalPageCount > 0) {
            callback.accept(totalPageCount);
            return;
        }
        if (mMarsView != null) {
            final SimpleViewerStateListener listener = new SimpleViewerStateListener() {
                @Override
                public void onCriticalFailure() {
                    if (mMarsView != null) {
                        mMarsView.viewerCore.stateListeners.remove(this);
                    }
                    callback.accept(-1);
                }

                @Override
                public void onChangeViewerStates() {
                    int totalPageCount = getTotalPageCount();
                    if (totalPageCount > 0) {
                        mMarsView.viewerCore.stateListeners.remove(this);
                        callback.accept(totalPageCount);
                    }
                }
            };
            mMarsView.viewerCore.stateListeners.add(listener);
        } else {
            callback.accept(-1);
        }
    }

    /**
     * Send a request to get the page count of each spine item in the book file.
     * <p>
     * The callback receives the page counts, or {@code null} when they can't be obtained.
     */
    public void requestTotalPageCountsInSpineItem(@NonNull final ResultCallback<int[]> callback) {
        if (mMarsView == null) {
            callback.accept(null);
            return;
        }
        // Pending page indices are passed on as they are, with no 1-based conversion.
        List<Integer> pendingIndex = mMarsView.getPendingPageIndices();
        if (pendingIndex != null) {
            callback.accept(toArray(pendingIndex));
            return;
        }
        final SimpleViewerStateListener listener = new SimpleViewerStateListener() {
            @Override
            public void onCriticalFailure() {
                if (mMarsView != null) {
                    mMarsView.viewerCore.stateListeners.remove(this);
                }
                callback.accept(null);
            }

            @Override
            public void onChangeViewerStates() {
                List<Integer> pendingIndex = mMarsView.getPendingPageIndices();
                if (pendingIndex != null) {
                    callback.accept(toArray(pendingIndex));
                    mMarsView.viewerCore.stateListeners.remove(this);
                }
            }
        };
        mMarsView.viewerCore.stateListeners.add(listener);
    }

    /**
     * Sends a request to find the next match of the current search keyword
     * <p>
     * The {@link SearchResult} is returned through the {@link ResultCallback}.
     */
    public void searchNext(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView != null) {
            // The focus listener is registered before the command is written, so it is in place
            // when the result arrives.
            addSearchFocusChangeListener(callback);
            MarsView marsView = mMarsView;
            marsView.prepareForSearch();
            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkNotDestroyed();
            int position = viewerCore.commandBuffer.position();
            // retry writing the command after the buffer has been grown
            while (true) {
                try {
                    // The command is a single byte with no payload; searchPrevious writes a
                    // different byte.
                    viewerCore.commandBuffer.put((byte) 32);
                } catch (BufferOverflowException e) {
                    viewerCore.expandBuffer(position);
                    continue;
                }
                marsView.viewerCore.flushCommands();
                return;
            }
        } else {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * Send a request to find the previous match of the current search keyword.
     * <p>
     * The {@link SearchResult} is returned through the {@link ResultCallback}.
     */
    public void searchPrevious(@NonNull ResultCallback<SearchResult> callback) {
        if (mMarsView != null) {
            addSearchFocusChangeListener(callback);
            MarsView marsView = mMarsView;
            marsView.prepareForSearch();
            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkNotDestroyed();
            int position = viewerCore.commandBuffer.position();
            // retry writing the command after the buffer has been grown
            while (true) {
                try {
                    viewerCore.commandBuffer.put((byte) 31);
                } catch (BufferOverflowException e) {
                    viewerCore.expandBuffer(position);
                    continue;
                }
                marsView.viewerCore.flushCommands();
                return;
            }
        } else {
            callback.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * Set advertisement deployment information for this {@link BookPageView}.
     * <p>
     * If loading fails, no advertisement information is kept.
     * </p>
     *
     * @param json advertisement deployment information
     * @return Whether the specified advertisement deployment information was accepted by the BookPageView.
     */
    public boolean setAdvertisementDeployments(@Nullable String json) {
        // Each call starts with a new manager; if loading the JSON fails the manager is dropped,
        // so earlier deployments do not remain. Deployments are read when a fixed layout book is
        // opened, so they affect later opens.
        if (mAdvertisementManager != null) {
            // destroy the advertisement information currently set
            mAdvertisementManager = null;
        }
        // make a new one to further process the json
        mAdvertisementManager = new AdvertisementManager(this);
        if (mAdvertisementManager.loadAdvertisementDeployments(json)) {
            return true;
        }
        mAdvertisementManager = null;
        return false;
    }

    /**
     * Set the {@code AdvertisementViewProvider} that provides the Views advertisements are shown in.
     *
     * @param provider a provider for providing advertises.
     */
    public void setAdvertisementViewProvider(@Nullable AdvertisementViewProvider provider) {
        mAdvertisementViewProvider = provider;
    }

    /**
     * Set {@link AnalysisListener} which receives analysis information from contents
     *
     * @param listener the analysis listener
     */
    public void setAnalysisListener(@Nullable AnalysisListener listener) {
        mAnalysisListener = listener;
    }

    /**
     * Sets when the audio player and video player pause; the playback policy is updated
     * only when the type changes.
     *
     * @param mediaPlayingType sets the playback timing of the audio player and video player.
     */
    public void setAudioPlayingType(@NonNull MediaPlayingType mediaPlayingType) {
        if (mediaPlayingType != mAudioPlayingType) {
            mAudioPlayingType = mediaPlayingType;
            updateMediaPlaybackPolicy();
        }
    }

    /**
     * Set the curl animation duration.
     *
     * @param durationMs duration of the curl animation (ms)
     */
    public void setCurlAnimationDuration(@IntRange(from = 1) int durationMs) {
        // Only the MarsView receives a curl duration.
        mCurlAnimationDuration = durationMs;
        if (mMarsView != null) {
            mMarsView.setCurlAnimationDuration(durationMs);
        }
    }

    /**
     * Sets the CustomViewListener to start handling the custom View.
     *
     * @param listener listener which notify when start to handling custom View
     */
    public void setCustomViewListener(@Nullable CustomViewListener listener) {
        // Also handed to an existing video proxy; openBook gives it to each new proxy.
        mCustomViewListener = listener;
        if (mVideoViewProxy != null) {
            mVideoViewProxy.setCustomViewListener(listener);
        }
    }

    public void setDefaultVideoPosterProvider(@Nullable VideoPosterProvider provider) {
        mDefaultVideoPosterProvider = provider;
    }

    /**
     * Sets a DrawListener to be called at the completion of drawing the content.
     *
     * @param listener
     *            The listener. The listeners already set will be unset.
     */
    public void setDrawListener(@Nullable DrawListener listener) {
        mDrawListener = listener;
    }

    /**
     * Set the drawing color before the page completes drawing.
     * @param color blank space color
     */
    public void setDrawingColorOnLoading(@NonNull DrawingColor color) {
        // Only the BookView receives the drawing style.
        mDrawingColor = color;
        if (mCgvView != null) {
            mCgvView.setPageDrawingStyle(convertToPageDrawingStyle(color));
        }
    }

    /**
     * Set {@link EndOfBookListener} monitor listening to reach the last page
     */
    public void setEndOfBookListener(@Nullable EndOfBookListener listener) {
        mEndOfBookListener = listener;
    }

    /**
     * Set the end handle of the text selection; {@code null} sets the default handle.
     * @param handle the handle of the selected text
     */
    public void setEndSelectionHandle(@Nullable SelectionHandle handle) {
        // null installs a new default end handle drawn on the selection handle view.
        if (handle == null) {
            mEndSelectionHandle = new DefaultSelectionHandle(mSelectionHandleView,
                    DefaultSelectionHandle.Type.END);
        } else {
            mEndSelectionHandle = handle;
        }
    }

    /**
     * Sets the listener for the external media player
     */
    public void setExternalMediaPlayerListener(@Nullable ExternalMediaPlayerListener listener) {
        mExternalMediaPlayerListener = listener;
    }

    /**
     * Set encrypted key of the file
     * @param fileScrambleKey file scramble key
     */
    public void setFileScrambleKey(int fileScrambleKey) {
        mFileScrambleKey = fileScrambleKey;
    }

    /**
     * Set the encryption and decryption listener of the file
     * @param listener file scramble listener
     */
    public void setFileScrambleListener(@Nullable FileScrambleListener listener) {
        mFileScrambleListener = listener;
    }

    /**
     * Turn flick gesture on or off for switching current page.
     * @param enable {@code true} sets {@link PageChangingGesture#FLICK_AND_SWIPE},
     *               {@code false} sets {@link PageChangingGesture#DISABLE}.
     * @deprecated use {@link #setPageChangingGesture(PageChangingGesture)} instead.
     */
    @Deprecated
    public void setFlickPageChangeEnabled(boolean enable) {
        // Deprecated switch between FLICK_AND_SWIPE and DISABLE.
        setPageChangingGesture(
                enable ? PageChangingGesture.FLICK_AND_SWIPE : PageChangingGesture.DISABLE);
    }

    /**
     * Set whether switching by flick is enabled.
     * @param flickSwitchingEnabled enable or disable flick switching
     */
    public void setFlickSwitchingEnabled(boolean flickSwitchingEnabled) {
        mFlickSwitchingEnabled = flickSwitchingEnabled;
    }

    /**
     * Set whether the scale is kept when switching pages.
     * @param preserve whether the magnification rates should be maintained across pages.
     */
    public void setKeepScale(boolean preserve) {
        // Stored for later views and forwarded to the view that exists.
        mKeepScale = preserve;
        if (mMarsView != null) {
            mMarsView.setKeepScale(preserve);
        } else if (mCgvView != null) {
            mCgvView.setKeepScale(preserve);
        }
    }

    /**
     * Sets the provider of the views that highlight link areas
     */
    public void setLinkAreaHighlightViewProvider(
            @Nullable LinkAreaHighlightViewProvider provider) {
        mLinkHighlightManager.setLinkAreaHighlightViewProvider(provider);
    }

    /**
     * @param color ARGB 4 bytes color
     */
    public void setLinkRectColor(@ColorInt int color) {
        mLinkRectColor = color;
        // Only the BookView draws link rectangles with this color; an open MarsView is left alone.
        if (mMarsView == null && mCgvView != null) {
            mCgvView.setLinkRectColor(color);
        }
    }

    /**
     * Set max clamped scale.
     * @param scale how large the scale could be changed
     */
    public void setMaxClampedScale(@FloatRange(from = 1.0) float scale) {
        // On the MarsView this maximum also bounds setScale.
        mMaxClampedScale = scale;
        if (mMarsView != null) {
            mMarsView.setMaxScale(scale);
        } else if (mCgvView != null) {
            mCgvView.setMaxScale(scale);
        }
    }

    /**
     * Set the page animation type
     *
     * @param pageAnimationType how page changes are animated.
     */
    public void setPageAnimationType(@NonNull PageAnimationType pageAnimationType) {
        mPageAnimationType = pageAnimationType;
        applyPageAnimationType();
    }

    /**
     * Set a PageChangeListener
     * @param listener the listener which is trigger by page change
     */
    public void setPageChangeListener(@Nullable PageChangeListener listener) {
        mPageChangeListener = listener;
    }

    /**
     * Set how current page is selected.
     * @param pageChangingGesture gestures of changing page
     */
    public void setPageChangingGesture(@NonNull PageChangingGesture pageChangingGesture) {
        mPageChangingGesture = pageChangingGesture;
        applyPageChangingGesture();
    }

    /**
     * Set the page transition threshold between pages.
     * The value is clamped to [0.01, 0.99] and truncated to two decimal places.
     * @param threshold the threshold value
     */
    public void setPageTransitionThreshold(
            @FloatRange(from = 0.01, to = 0.99) float threshold) {
        // Example: 0.005 becomes 0.01, 1.2 becomes 0.99, and 0.555 is truncated to 0.55.
        if (threshold < 0.01f) {
            threshold = 0.01f;
        } else if (threshold > 0.99f) {
            threshold = 0.99f;
        }
        // BigDecimal is built from the float's shortest decimal text rather than its exact binary
        // value, so a threshold given as 0.29 truncates to 0.29 instead of possibly dropping to
        // 0.28.
        float scaledThresh = new BigDecimal(String.valueOf(threshold))
                .setScale(2, BigDecimal.ROUND_DOWN).floatValue();
        mPageTransitionThreshold = scaledThresh;

        if (mMarsView != null) {
            mMarsView.setPageTransitionThreshold(scaledThresh);
        } else if (mCgvView != null) {
            mCgvView.setPageTransitionThreshold(scaledThresh);
        }
    }

    /** An enum type which is used to give options for a method "startSearch" */
    public enum SearchOption {
        IGNORE_CASE,
        WRAP,
    }

    /**
     * Constructor for inflation from XML, with the same setup as the code constructor.
     */
    public BookPageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mConfiguration = new Configuration(context);
        initBookPageView(context);
    }

    /**
     * Set a scale of the view.<br>
     * In MarsView the scale factor is clamped between 1.0 and the view's maximum scale.
     * @param scaleFactor scaleFactor to be zoomed
     */
    public void setScale(@FloatRange(from = 1.0f) float scaleFactor) {
        setScale(scaleFactor, null);
    }

    /**
     * Set a scale of the view.<br>
     * In MarsView the scale factor is clamped between 1.0 and the view's maximum scale,
     * and it is applied only while the view is neither scrolling nor animating.<br>
     * If "focus" is passed, the point will be treated as a focal point of scaling,
     * otherwise the center of this view is used.
     * @param scaleFactor scaleFactor to be zoomed
     * @param focus a focal point, or null if not specified.
     */
    public void setScale(@FloatRange(from = 1.0f) float scaleFactor, @Nullable PointF focus) {
        // Without a focus point the view's center is the focal point.
        float focusX = focus != null ? focus.x : BookPageView.this.getWidth() / 2.0f;
        float focusY = focus != null ? focus.y : BookPageView.this.getHeight() / 2.0f;

        if (mMarsView != null) {
            MarsScroller scroller = mMarsView.scroller;
            // On the MarsView the scale is applied only while nothing scrolls, animates or curls;
            // otherwise the call is ignored without notice.
            if (!scroller.isAnimating() && scroller.getScrollOffset() == 0 && mMarsView.curlController.getCurlAmount() == 0.0f) {
                // Example: with a maxScale of 4, a factor of 0.5 becomes 1 and 6 becomes 4.
                float scale = scaleFactor;
                if (scale < 1.0f) {
                    scale = 1.0f;
                } else if (scale > mMarsView.maxScale) {
                    scale = mMarsView.maxScale;
                }
                // Restarts the zoom when the focal point has moved.
                MarsView.ZoomBeginData zoomBeginData = mMarsView.zoomBegin;
                // The comparison is exact float equality, so repeated calls with the same focus
                // keep the same zoomBegin.
                if (zoomBeginData == null || zoomBeginData.focusX != focusX || zoomBeginData.focusY != focusY) {
                    mMarsView.zoomBegin = new MarsView.ZoomBeginData(focusX, focusY, mMarsView.scroller);
                }
                MarsScroller currentScroller = mMarsView.scroller;
                float centerX = currentScroller.viewWidth / 2.0f;
                float centerY = currentScroller.viewHeight / 2.0f;
                // The stored zoomBegin, the center of the scroller's view and the clamped scale
                // are applied, then listeners are told the zoom finished.
                mMarsView.applyZoom(mMarsView.zoomBegin, centerX, centerY, scale);
                mMarsView.pageManipulationCompleteNotifier.notifyZoomComplete();
            }
        } else if (mCgvView != null) {
            // The BookView zooms at the focus with the unclamped factor.
            mCgvView.zoomAt(focusX, focusY, scaleFactor, false, false);
        }
    }

    public void setScaleListener(@Nullable ScaleListener listener) {
        mScaleListener = listener;
    }

    public void setScrollListener(@Nullable ScrollListener listener) {
        mScrollListener = listener;
    }

    public void setSelectionListener(@Nullable SelectionListener listener) {
        mSelectionListener = listener;
    }

    public void setSlideAnimationDuration(@IntRange(from = 0L) int duration) {
        mSlideAnimationDuration = duration;
        if (mMarsView != null) {
            mMarsView.setSlideAnimationDuration(duration);
        } else if (mCgvView != null) {
            mCgvView.setSlideAnimationDuration(duration);
        }
    }

    /**
     * Sets the handle marking the start of a selection, or the default handle if null.
     */
    public void setStartSelectionHandle(@Nullable SelectionHandle handle) {
        if (handle == null) {
            mStartSelectionHandle = new DefaultSelectionHandle(mSelectionHandleView,
                    DefaultSelectionHandle.Type.START);
        } else {
            mStartSelectionHandle = handle;
        }
    }

    public void setTapEventListener(@Nullable TapEventListener listener) {
        mTapEventListener = listener;
    }

    public void setTextHighlightData(@NonNull String data) {
        try {
            // Replaces the stored set, which initMarsView reads; the call does not touch an open
            // view.
            mTextHighlightSet = new TextHighlightSet(new JSONArray(data));
        } catch (JSONException e) {
            // Malformed data leaves the current highlights unchanged.
        }
    }

    public void setVideoLoadingProgressView(@Nullable View view) {
        mVideoLoadingView = view;
    }

    public void setVideoPlayingType(@NonNull MediaPlayingType type) {
        // Only a change updates the playback policy.
        if (type != mVideoPlayingType) {
            mVideoPlayingType = type;
            updateMediaPlaybackPolicy();
        }
    }

    public void setViewerErrorListener(@Nullable ViewerErrorListener listener) {
        mViewerErrorListener = listener;
    }

    /**
     * Starts searching process.
     * Finishes immediately returning Status.ERROR if no MarsView is shown.
     *
     * @param searchString the String to be searched.
     * @param direction not used by this view.
     * @param options matching condition of the search process. User can choose from "IGNORE_CASE" and "WRAP".
     * @param asyncResult Returns the information of the search result through this callback.
     */
    public void startSearch(
        @NonNull String searchString,
        int direction,
        @NonNull Set<SearchOption> options,
        @NonNull ResultCallback<SearchResult> asyncResult) {
        if (mMarsView != null) {
            // Search marks and the selection are cleared and pending search callbacks end with
            // ERROR before the new search starts.
            mMarsView.clearSearchAndSelection();
            clearSearchListeners();
            setStartSearchCallback(asyncResult);
            // Case-sensitive unless IGNORE_CASE is given; wrapping only with WRAP.
            boolean caseSensitive = !options.contains(SearchOption.IGNORE_CASE);
            boolean wrap = options.contains(SearchOption.WRAP);
            mMarsView.stopMotion();
            ViewerCore core = mMarsView.viewerCore;
            core.checkNotDestroyed();
            // The position is taken before any byte of this command is written, so every retry
            // passes the start of the whole command to expandBuffer and no partial command is kept.
            int position = core.commandBuffer.position();
            // Writes the search command to the core's buffer, retrying from the saved
            // position on overflow.
            while (true) {
                try {
                    // The layout is fixed: the byte 29, then one byte for the case flag (1 means
                    // case-sensitive), then one byte for the wrap flag (1 means wrap), then the
                    // string written by putString.
                    core.commandBuffer.put((byte) 29);
                    core.commandBuffer.put(caseSensitive ? (byte) 1 : (byte) 0);
                    core.commandBuffer.put(wrap ? (byte) 1 : (byte) 0);
                    ViewerCore.putString(core.commandBuffer, searchString);
                } catch (BufferOverflowException e) {
                    core.expandBuffer(position);
                    continue;
                }
                // flushCommands is reached only after every field was put without an overflow.
                mMarsView.viewerCore.flushCommands();
                return;
            }
        } else {
            asyncResult.accept(new SearchResult(SearchResult.Status.ERROR, 0));
        }
    }

    /**
     * Starts text selection mode.
     *
     * @param x The X coordinate of the start position of the selection.
     * @param y The Y coordinate of the start position of the selection.
     */
    public void startSelection(float x, float y) {
        // A running selection is kept and the call ignored; without a MarsView nothing happens
        // either.
        if (isSelecting()) {
            return;
        }

        PointF startPoint = new PointF(x, y);
        if (mMarsView != null) {
            ViewerCore core = mMarsView.viewerCore;
            core.checkNotDestroyed();
            int position = core.commandBuffer.position();
            // Writes the selection command to the core's buffer, retrying from the saved
            // position on overflow.
            while (true) {
                try {
                    // The command carries the start point as two floats, x then y.
                    core.commandBuffer.put((byte) 35);
                    core.commandBuffer.putFloat(startPoint.x);
                    core.commandBuffer.putFloat(startPoint.y);
                } catch (BufferOverflowException e) {
                    core.expandBuffer(position);
                    continue;
                }
                mMarsView.viewerCore.flushCommands();
                return;
            }
        }
    }

    /**
     * Shared by the highlight entry points: converts each range through the highlight converter,
     * draws the converted ones as markers, and unless setMarkersOnly fetches their texts and
     * stores them in mTextHighlightSet once every text has arrived.
     */
    private void addTextHighlights(@NonNull final UriConverter.Type type,
                                   @NonNull final TextHighlight[] textHighlights,
                                   @Nullable final ResultCallback<Boolean> callback,
                                   final boolean setMarkersOnly,
                                   boolean lazy) {
        if (mMarsView == null || mHighlightUriConverter == null) {
            accept(callback, false);
            return;
        }

        // Build a request.
        final UriConverter.RequestData[] requestData = new UriConverter.RequestData[textHighlights.length];
        // Each request pairs a highlight id with its range; responses are read back by the same
        // index, so they line up with the requests.
        for (int i = 0; i < textHighlights.length; ++i) {
            requestData[i] = new UriConverter.RequestData(
                    textHighlights[i].id, textHighlights[i].range);
        }

        // Request to convert the request to URI and display a marker
        // if succeeded.
        mHighlightUriConverter.request(type, requestData, lazy, new UriConverter.Callback() {
            @Override
            public void onConverted(@Nullable final UriConverter.ResponseData[] responseData) {
                if (mMarsView == null || responseData == null) {
                    accept(callback, false);
                    return;
                }

                // Set markers.
                int cfiCount = 0;
                // Only responses with a CFI count; none at all reports false without setting
                // markers.
                for (UriConverter.ResponseData data : responseData) {
                    if (data.mCfi != null) {
                        ++cfiCount;
                    }
                }

                if (cfiCount == 0) {
                    accept(callback, false);
                    return;
                }

                final TextHighlight[] requestedHighlights = new TextHighlight[cfiCount];
                int writeIndex = 0;
                for (int i = 0; i < requestData.length; ++i) {
                    String cfi = responseData[i].mCfi;
                    if (cfi != null) {
                        requestedHighlights[writeIndex] = new TextHighlight(
                                textHighlights[i].id, cfi,
                                textHighlights[i].type, textHighlights[i].color);
                        ++writeIndex;
                    }
                }

                ArrayList<Marker> markers = convertMarkers(Arrays.asList(requestedHighlights));
                mMarsView.setMarkers(markers);

                if (setMarkersOnly) {
                    // Example: 3 highlights with 2 converted report false, since 3 differs from 2.
                    accept(callback, textHighlights.length == cfiCount);
                    return;
                }

                // Extract the text within the specified range.
                final String[] texts = new String[responseData.length];
                // One-element arrays let the anonymous callbacks share a counter and an error
                // flag, since captured locals must be effectively final.
                final int[] count = { 0 };
                final boolean[] anyError = { false };
                for (int i = 0; i < responseData.length; ++i) {
                    if (responseData[i].mCfi != null) {
                        final int textIndex = i;
                        requestTextForRange(
                                Uri.parse(new StringBuilder("#").append(responseData[textIndex].mCfi).toString()),
                                new ResultCallback<String>() {
                                    @Override
                                    public void accept(@Nullable String text) {
                                        if (text != null) {
                                            texts[textIndex] = text;
                                        } else {
                                            // A failed request stores an empty text and
                                            // reports the failure through the callback.
                                            texts[textIndex] = "";
                                            anyError[0] = true;
                                        }

                                        // Example: with 2 converted highlights, the second text to
                                        // arrive, in either order, triggers storing; entries
                                        // without a CFI are skipped.
                                        if (++count[0] == requestedHighlights.length) {
                                            // Add text highlight objects.
                                            for (int i = 0; i < textHighlights.length; ++i) {
                                                if (responseData[i].mCfi != null) {
                                                    mTextHighlightSet.addHighlight(
                                                            textHighlights[i], texts[i]);
                                                }
                                            }
                                            BookPageView.accept(callback, !anyError[0]);
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Returns an array of page numbers converted from an array of page indexes.
     *
     * @param pages list of page indexes
     * @param sort whether to sort the page numbers
     * @return array of page numbers converted from list of arguments
     */
    @NonNull
    private static int[] convertPageNumbersFromIndexes(@NonNull List<Integer> pages, boolean sort) {
        // Example: indexes [5, 2] give [3, 6] when sorted and [6, 3] when not.
        int[] pageNumbers = new int[pages.size()];
        for (int i = 0, size = pages.size(); i < size; ++i) {
            // Page numbers are 1-based.
            pageNumbers[i] = pages.get(i) + 1;
        }
        if (sort) {
            Arrays.sort(pageNumbers);
        }
        return pageNumbers;
    }

    /**
     * Request the analysis to a view layer.
     *
     * @param forceAnalysis passed to the analysis listener when the analysis starts
     */
    private void requestAnalysis(boolean forceAnalysis) {
        // Every configuration is reapplied; each update method returns early when its view is
        // absent.
        updateCommonConfiguration();
        updateMarsConfiguration();
        updateCgvConfiguration();
        // For the BookView an analysis start is announced, link highlights reset and the sheet
        // list rebuilt; the MarsView only receives the configuration.
        if (mCgvView != null) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(forceAnalysis);
            mLinkHighlightManager.reset();
            BookPager pager = mCgvView.bookPager;
            if (pager != null) {
                pager.createSheetItemList();
                pager.onSheetsPrepared(true);
            }
        }
    }

    /**
     * Opens a fixed layout book in the CGV view, starting at the given position if any.
     */
    private void openBook(@NonNull AbstractFixedLayoutContainer container, @Nullable Uri uri) {
        mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
        Book book;
        try {
            book = container.getBook();
        } catch (CgvError e) {
            onError(new ViewerError(ViewerError.ErrorType.valueOf(e), e));
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
            return;
        }
        // Example: a preview count of 20 in a 100-page book reads 0 to 20; without a preview a
        // 12-page book reads 0 to 12, or 0 to 11 when an advertisement is registered under -2. A
        // preview count at or above the page count reads the whole book.
        int previewPageCount = mConfiguration.getContentsPreviewPageCount();
        if (previewPageCount > 0 && previewPageCount < book.getPageCount()) {
            book.setReadingRange(0, previewPageCount);
        } else if (book.getPageCount() > 1) {
            // Leaves out the last page when an advertisement is registered for it.
            if (mAdvertisementManager != null && mAdvertisementManager.getAdvertisement(-2) != null) {
                book.setReadingRange(0, book.getPageCount() - 1);
            } else {
                book.setReadingRange(0, book.getPageCount());
            }
        } else {
            book.setReadingRange(0, book.getPageCount());
        }
        updateDefaultLayout(book);
        // Dynamic advertisements are registered before the start page is mapped below, and the
        // scroll direction is read before initCgvView, whose apply methods use it.
        if (container instanceof AbstractFixedLayoutEpubContainer) {
            updateDynamicAdvertisement((AbstractFixedLayoutEpubContainer) container);
        }
        Publication publication = container.getPublication();
        if (publication instanceof EpubPublication) {
            mContentScrollDirection = ((EpubPublication) publication).getContentScrollDirection();
        }
        if (uri == null) {
            initCgvView().setContent(book);
        } else if (UriUtils.isSpineIndex(uri.toString())) {
            int pageNumber = UriUtils.convertToPageNumberFromSpineIndex(uri.toString());
            // A spine-index number below 1 starts at page 1; the number is mapped through the
            // dynamic advertisement manager and made 0-based.
            int startPageNumber = pageNumber < 1 ? 1 : pageNumber;
            initCgvView().setContent(book,
                    mDynamicAdvertisementManager.getPageNumberWithOriginalPageNumber(startPageNumber) - 1);
        } else {
            initCgvView().setContent(book, UriUtils.convertCgvUri(uri));
        }
    }

    /** Content messages are not supported; always returns null. */
    @Nullable
    public ContentMessageListener getMessageListener() {
        return null;
    }

    /** Content messages are not supported; does nothing. */
    public void postMessage(@NonNull String message) {}

    /** Content messages are not supported; does nothing. */
    public void setMessageListener(@Nullable ContentMessageListener listener) {}

    /**
     * This class converts between CFIs and span format URIs within a publication.
     * Call "close" before the publication is closed.
     */
    public static class SpanFormatConverter {
        /**
         * Counter for the request ids "id1", "id2" and onward, so each request has its own id.
         */
        private int mId = 1;
        private final FileProvider mFileProvider;
        private final SpineItemRef[] mSpineItemRefs;
        private final XhtmlDocumentCache mXhtmlDocumentCache;
        private final UriConverter mConverter;
        private final ExecutorService mExecutorService;

        public SpanFormatConverter(@NonNull FileProvider fileProvider,
                                   @NonNull SpineItemRef[] spineItemRefs,
                                   @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
            mFileProvider = fileProvider;
            mSpineItemRefs = spineItemRefs;
            mXhtmlDocumentCache = xhtmlDocumentCache;
            mConverter = new UriConverter(fileProvider, spineItemRefs, xhtmlDocumentCache);
            mExecutorService = Executors.newFixedThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(4);
                    return t;
                }
            });
        }

        private @Nullable String convertXhtmlPathFromCfi(@NonNull String cfi) {
            // The spine index comes from the CFI; an index outside the spine list gives null.
            int spineIndex = CfiParser.getSpineIndex(cfi);
            if (spineIndex >= 0 && spineIndex < mSpineItemRefs.length) {
                return mSpineItemRefs[spineIndex].getManifestItem().getPath();
            }
            return null;
        }

        private @Nullable XhtmlDocument loadXhtmlDocument(@NonNull String path) {
            // Cached documents are reused; a parse is cached only when it succeeds, and any read
            // or parse failure gives null.
            XhtmlDocument document = mXhtmlDocumentCache.get(path);
            if (document != null) {
                return document;
            }
            try {
                document = XhtmlDocument.parse(mFileProvider, path);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A document that cannot be read is treated as missing.
                return null;
            }
            mXhtmlDocumentCache.put(path, document);
            return document;
        }

        /**
         * Releases the converter and shuts down the worker thread. Call this when
         * this instance is no longer needed.
         */
        public void close() {
            // shutdown lets an already submitted task finish but accepts no new ones.
            mConverter.close();
            mExecutorService.shutdown();
        }

        /** Converts a span format URI to a standard CFI in a background thread. */
        public void requestCfiFromSpanFormat(@NonNull String spanFormatUri,
                @NonNull final ResultCallback<String> callback) {
            mConverter.request(UriConverter.Type.SPAN_FORMAT,
                    new UriConverter.RequestData[] {
                            new UriConverter.RequestData("id" + mId, spanFormatUri) },
                    false,
                    new UriConverter.Callback() {
                        @Override
                        public void onConverted(@Nullable UriConverter.ResponseData[] data) {
                            // The result is the first response's CFI, or null.
                            callback.accept(data != null ? data[0].mCfi : null);
                        }
                    });
            // mId grows after each request so the next one uses a new id.
            ++mId;
        }

        /** Converts a standard CFI to a span format URI in a background thread. */
        public void requestSpanFormatFromCfi(@NonNull String cfi,
                       @NonNull final ResultCallback<String> callback) {
            // A CFI range must split into three parts, the shared path and the start and end local
            // paths; any other count gives null.
            ArrayList<String> parts = CfiParser.splitCfiRange(cfi);
            if (parts.size() != 3) {
                callback.accept(null);
                return;
            }

            // Obtains the path to the XHTML file specified by the given CFI.
            final String path = convertXhtmlPathFromCfi(cfi);
            if (path == null) {
                callback.accept(null);
                return;
            }

            // Each end path is the shared part followed by that end's own part.
            final String startPath = parts.get(0) + parts.get(1);
            final String endPath = parts.get(0) + parts.get(2);
            // When both ends already carry span ids, the result is built from the CFI alone on the
            // calling thread.
            if (KoboUriHelper.hasKoboSpanId(startPath)
                    && KoboUriHelper.hasKoboSpanId(endPath)) {
                // The span IDs are taken from the CFI itself, so no XHTML file
                // has to be parsed and the conversion is done in the current thread.
                String[] spanIds = KoboUriHelper.extractKoboSpanIdFromCfi(cfi);
                if (spanIds.length == 0 || spanIds.length > 2) {
                    // We only support CFI containing one or two span IDs.
                    callback.accept(null);
                    return;
                }
                String startSpanId = spanIds[0];
                // With one span id it serves both ends.
                String endSpanId = (spanIds.length == 1) ? spanIds[0] : spanIds[1];

                // Offsets are the text after the last ":" of each end path; a path without one
                // gives "" and null is returned.
                String startOffset = StringUtils.substringAfterLast(startPath, ":", "");
                String endOffset = StringUtils.substringAfterLast(endPath, ":", "");
                if (startOffset.isEmpty() || endOffset.isEmpty()) {
                    // We only support CFI containing offset values.
                    callback.accept(null);
                    return;
                }

                // Example: path "text/ch1.xhtml", span ids s1 and s2 and offsets 3 and 10 give
                // "text/ch1.xhtml#-span-format-/s1-3/s2-10".
                StringBuilder sb = new StringBuilder();
                sb.append(path);
                sb.append("#");
                sb.append("-span-format-");
                sb.append("/").append(startSpanId);
                sb.append("-").append(startOffset);
                sb.append("/").append(endSpanId);
                sb.append("-").append(endOffset);
                callback.accept(sb.toString());
                return;
            }

            // Loads the file in a background thread and perform an expensive
            // DOM lookup operation.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    XhtmlDocument document = loadXhtmlDocument(path);

                    if (document == null) {
                        callback.accept(null);
                        return;
                    }

                    // Finds XHTML nodes from start and end CFI paths.
                    XhtmlDocument.Node startNode = document.getEpubCfiNode(startPath);
                    XhtmlDocument.Node endNode = document.getEpubCfiNode(endPath);
                    if (startNode == null || endNode == null) {
                        callback.accept(null);
                        return;
                    }

                    String startSpanId, startOffset;
                    String endSpanId, endOffset;

                    // A node without a name is taken as text, so its parent's id is used.
                    startSpanId = (startNode.getName() == null)
                            ? startNode.getParent().getId()
                            : startNode.getId();
                    // An id that names a span node keeps the CFI's own offset; otherwise the next
                    // span before the end node is used from offset 0, and a span without text or
                    // no span at all gives null.
                    if (startSpanId != null
                            && document.getKoboSpanNode(startSpanId) != null) {
                        // If the specified CFI points to a span node, the leading offset
                        // is taken from the CFI as is.
                        startOffset = StringUtils.substringAfterLast(startPath, ":", "");
                    } else {
                        // If the specified CFI points to anything other than a span node,
                        // search for the next span node up to the end node. If none, the
                        // range is invalid and null will be returned through a callback.
                        startNode = document.findNextKoboSpanNode(startNode, endNode);
                        if (startNode != null) {
                            startSpanId = startNode.getId();

                            // The range starts at the beginning of that span.
                            startOffset = "0";

                            // The span may have no text.
                            XhtmlDocument.Node textNode = startNode.findText(0);
                            if (textNode == null) {
                                callback.accept(null);
                                return;
                            }
                        } else {
                            callback.accept(null);
                            return;
                        }
                    }
                    if (startOffset.isEmpty()) {
                        callback.accept(null);
                        return;
                    }

                    // The end is resolved the same way backwards: a span keeps the CFI offset,
                    // otherwise the previous span after the start node is used and its text length
                    // becomes the end offset.
                    endSpanId = (endNode.getName() == null)
                            ? endNode.getParent().getId()
                            : endNode.getId();
                    if (endSpanId != null
                            && document.getKoboSpanNode(endSpanId) != null) {
                        // If the specified epubCfi points to a span node, the trailing offset
                        // is taken from the CFI as is.
                        endOffset = StringUtils.substringAfterLast(endPath, ":", "");
                    } else {
                        // If the specified epubCfi points to anything other than a span node,
                        // search for the previous span node back to the start node. If none,
                        // the range is invalid and null will be returned through a callback.
                        XhtmlDocument.Node lastNode =
                                document.findPreviousKoboSpanNode(endNode, startNode);
                        if (lastNode != null) {
                            endSpanId = lastNode.getId();

                            // The range ends at the end of that span's text.
                            XhtmlDocument.Node textNode = lastNode.findText(0);
                            if (textNode != null) {
                                // Example: a previous span whose first text node is 12 characters
                                // long ends the range at offset 12.
                                endOffset = Integer.toString(textNode.getTextLength());
                            } else {
                                callback.accept(null);
                                return;
                            }
                        } else {
                            callback.accept(null);
                            return;
                        }
                    }
                    if (endOffset.isEmpty()) {
                        callback.accept(null);
                        return;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(path);
                    sb.append("#");
                    sb.append("-span-format-");
                    sb.append("/").append(startSpanId);
                    sb.append("-").append(startOffset);
                    sb.append("/").append(endSpanId);
                    sb.append("-").append(endOffset);
                    callback.accept(sb.toString());
                }
            });
        }
    }

    /**
     * The limit is the 0-based index of the last preview page, or -1 without a preview; a preview
     * count of 20 gives 19. The fallback page is 0.
     */
    public class DisplayablePageProviderImpl implements DisplayablePageProvider {
        private DisplayablePageProviderImpl() {}

        @Override
        public int getDisplayableLimitPage() {
            // プレビューページ数が指定されていればその最終ページのindex、なければ-1
            int previewPages = mConfiguration.getContentsPreviewPageCount();
            if (previewPages > 0) {
                previewPages -= 1;
            } else {
                previewPages = -1;
            }
            return previewPages;
        }

        @Override
        public int getFallbackPage() {
            return 0;
        }
    }

    /**
     * Returns true from all eight NavErrorHandler callbacks.
     */
    public class NavErrorHandlerImpl implements NavErrorHandler {
        private NavErrorHandlerImpl() {}

        @Override
        public boolean onNamelessItemExists() {
            return true;
        }

        @Override
        public boolean onTocNotFound() {
            return true;
        }

        @Override
        public boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            return true;
        }

        @Override
        public boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public boolean onAElementWithoutHrefExists() {
            return true;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            return true;
        }
    }

    /** 検索マッチのfocus位置の変更などで検索結果を通知するlistener. */
    public class SearchFocusChangeListener extends SimpleViewerStateListener {

        /**
         * Callback of one searchNext or searchPrevious request; the listener answers it once and
         * removes itself.
         */
        public final ResultCallback<SearchResult> mCallback;

        /**
         * @param callback 全文検索処理のcallback, not null
         */
        public SearchFocusChangeListener(@NonNull ResultCallback<SearchResult> callback) {
            mCallback = callback;
        }

        private void sendSearchResult() {
            if (mMarsView == null) {
                return;
            }

            // The listener takes itself out of both mSearchFocusChangeListenerList and
            // mMarsView.viewerCore.stateListeners before its callback runs.
            mSearchFocusChangeListenerList.remove(this);
            mMarsView.viewerCore.stateListeners.remove(this);

            // index stays -1 unless searchCount is positive and core.searchMatchFocus is not -1, and it is then
            // 1-based: core.searchMatchFocus of 0 is reported as 1.
            int index = -1;
            ViewerCore core = mMarsView.viewerCore;
            // core.checkNotDestroyed() is called before every read of core.searchMatchCount and core.searchMatchFocus here; keep that order if
            // further reads are added.
            core.checkNotDestroyed();
            int searchCount = core.searchMatchCount;
            if (searchCount > 0) {
                core = mMarsView.viewerCore;
                core.checkNotDestroyed();
                if (core.searchMatchFocus != -1) {
                    core = mMarsView.viewerCore;
                    core.checkNotDestroyed();
                    index = core.searchMatchFocus + 1;
                }
            }
            // A positive count gives FOUND with the 1-based focus index, or -1 without a focus; 0
            // gives NOT_FOUND and a negative count ERROR. Example: focus 4 among 10 matches
            // reports 5.
            if(searchCount > 0) {
                // マッチが存在していた場合
                mCallback.accept(new SearchResult(SearchResult.Status.FOUND, index));
            }
            else if(searchCount == 0) {
                // マッチが存在していない場合は一致無し
                mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            }
            else {
                // 検索に失敗した場合
                mCallback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }

        /**
         * フォーカスの変更に失敗したことをエラーとして通知する.
         */
        public void notifyFocusChangeError() {
            // Only the state listener registration is dropped here; clearSearchListeners has
            // already emptied the list.
            if (mMarsView == null) {
                return;
            }

            mMarsView.viewerCore.stateListeners.remove(this);
            mCallback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
        }

        @Override
        public void onSearchFinished() {
            sendSearchResult();
        }

        @Override
        public void onChangeSearchMatchFocus() {
            sendSearchResult();
        }

        @Override
        public void onSearchReachedToEnd() {
            // Reaching the end reports NOT_FOUND after both registrations are dropped.
            if (mMarsView == null) {
                return;
            }

            mSearchFocusChangeListenerList.remove(this);
            mMarsView.viewerCore.stateListeners.remove(this);
            mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
        }
    }

    /**
     * Delivers the single result of startSearch; setSearchCallback ends an unanswered older
     * callback with ERROR first.
     */
    public class SearchStateListener extends SimpleViewerStateListener {
        /**
         * 全文検索結果を通知するcallback. 通知後はnullになる.
         */
        public ResultCallback<SearchResult> mCallback;

        private SearchStateListener() {}

        /**
         * callbackがまだ呼ばれていない場合はエラーとして通知する.
         */
        private void notifySearchErrorIfNeeded() {
            if (mCallback == null) {
                return;
            }

            ResultCallback<SearchResult> callback = mCallback;
            mCallback = null;
            callback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
        }

        /**
         * @param callback 検索結果通知を受け取るcallback
         */
        public void setSearchCallback(@Nullable ResultCallback<SearchResult> callback) {
            // 前回のcallbackが呼ばれずに残っているかもしれないので完了させる
            notifySearchErrorIfNeeded();
            mCallback = callback;
        }

        @Override
        public void onSearchFinished() {
            if (mMarsView == null) {
                return;
            }

            if (mCallback == null) {
                // 通知済みの場合などはnull
                return;
            }

            // 検索結果をcallback
            ResultCallback<SearchResult> callback = mCallback;
            mCallback = null;
            ViewerCore core = mMarsView.viewerCore;
            core.checkNotDestroyed();
            int matchCount = core.searchMatchCount;
            // Same count mapping as the focus listener, but FOUND carries no index.
            if(matchCount > 0) {
                // マッチが存在していた場合
                callback.accept(new SearchResult(SearchResult.Status.FOUND, -1));
            }
            else if(matchCount == 0) {
                // マッチが無かった場合は一致無し
                callback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            }
            else {
                // 検索に失敗した場合
                callback.accept(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }
    }

    /**
     * Posts the advertisement update to the main looper so it runs after this callback returns,
     * while link highlights are updated at once.
     */
    public class OnDrawingAreaChangedListenerImpl implements BookView.OnDrawingAreaChangedListener {
        private OnDrawingAreaChangedListenerImpl() {}

        /** 描画領域が変更された場合に呼ばれる. */
        @Override
        public void onDrawingAreaChanged(@NonNull final List<BookView.PageStatus> statuses) {
            if (mCgvView == null) {
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateAdvertisementPages(statuses);
                }
            });

            // ページ内のリンク領域のハイライト化を行う
            mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.isAnimating());
        }

        private void updateAdvertisementPages(@NonNull List<BookView.PageStatus> statuses) {
            if (mCgvView == null) {
                return;
            }

            if ((mAdvertisementManager == null) || (mAdvertisementViewProvider == null)) {
                return;
            }

            // ページステータスから広告を更新するページを抽出
            ArrayList<BookView.PageStatus> blankPages = new ArrayList<>();
            for (BookView.PageStatus pageStatus : statuses) {
                // Only blank-page statuses are kept as advertisement pages.
                if (!pageStatus.isBlankPage) {
                    continue;
                }
                blankPages.add(pageStatus);
            }
            // 対象のページが存在しない場合は広告をすべて削除する
            if (blankPages.size() == 0) {
                mAdvertisementManager.removeAllAdvertisementViews();
                return;
            }

            // Only the blank page statuses are passed on.
            mAdvertisementManager.updateAdvertisementPages(mAdvertisementViewProvider, blankPages);
        }
    }

    /**
     * Turns MarsView scroll and zoom completion into sorted PageArea arrays for mScrollListener
     * and mScaleListener.
     */
    public class OnMarsPageManipulationCompleteListenerImpl implements MarsView.PageManipulationCompleteListener {
        private OnMarsPageManipulationCompleteListenerImpl() {}

        /**
         * 表示中のページのステータスをページ番号順のPageAreaに変換する
         * @param statuses MarsViewから受け取ったステータス
         * @return ページ番号順のPageArea
         */
        @NonNull
        private PageArea[] convertToPageAreas(@NonNull List<MarsView.PageStatus> statuses) {
            final PageArea[] pages = new PageArea[statuses.size()];
            for (int i = 0; i < statuses.size(); ++i) {
                // Page numbers become 1-based (status pageIndex of 0 gives page 1). The rectangle is
                // copied, so later changes to the status do not reach the PageArea.
                pages[i] = new PageArea(statuses.get(i).pageIndex + 1, new RectF(statuses.get(i).shownRect));
            }
            Arrays.sort(pages, PAGEAREA_COMPARATOR);
            return pages;
        }

        /** スクロールが完了した場合に呼ばれる */
        @Override
        public void onScrollComplete(@NonNull List<MarsView.PageStatus> statuses) {
            if (mScrollListener == null) {
                return;
            }
            mScrollListener.onPageScrolled(convertToPageAreas(statuses));
        }

        @Override
        public void onZoomComplete(@NonNull List<MarsView.PageStatus> statuses) {
            if (mScaleListener == null) {
                return;
            }
            mScaleListener.onScaleChanged(convertToPageAreas(statuses));
        }
    }

    /**
     * Same conversion for the BookView; link highlights are refreshed before the listener checks,
     * so they follow scrolls and zooms even with no listener set.
     */
    public class OnCgvPageManipulationCompleteListenerImpl implements BookView.PageManipulationCompleteListener {
        private OnCgvPageManipulationCompleteListenerImpl() {}

        /** 表示中のページのステータスをページ番号順のPageAreaに変換する
         *
         * @param statuses BookViewから受け取ったステータス
         * @return ページ番号順のPageArea
         */
        private PageArea[] convertToPageAreas(List<BookView.PageStatus> statuses) {
            final PageArea[] pages = new PageArea[statuses.size()];
            for (int i = 0; i < statuses.size(); ++i) {
                // Same 1-based numbering and rectangle copy as the MarsView variant, from pageIndex and
                // displayedArea.
                pages[i] = new PageArea(statuses.get(i).pageIndex + 1, new RectF(statuses.get(i).displayedArea));
            }
            Arrays.sort(pages, PAGEAREA_COMPARATOR);
            return pages;
        }

        @Override
        public void onScrollComplete(@NonNull List<BookView.PageStatus> statuses) {
            if (mCgvView == null) {
                return;
            }

            // ページ内のリンク領域のハイライト描画を更新
            mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.isAnimating());

            if (mScrollListener == null) {
                return;
            }
            mScrollListener.onPageScrolled(convertToPageAreas(statuses));
        }

        @Override
        public void onZoomComplete(@NonNull List<BookView.PageStatus> statuses) {
            if (mCgvView == null) {
                return;
            }
            // ページ内のリンク領域のハイライト描画を更新
            mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.isAnimating());

            if (mScaleListener == null) {
                return;
            }
            mScaleListener.onScaleChanged(convertToPageAreas(statuses));
        }
    }

    /**
     * Reads JSON messages from page scripts: "internal-play" records the message id for later
     * pausing, and other types go to the external media player listener.
     */
    public class JavaScriptMessageListenerImpl implements MarsView.JavaScriptMessageListener {
        private static final String MSG_KEY_TYPE = "type";
        private static final String MSG_KEY_PLAY_ID = "playId";
        private static final String MSG_VALUE_TYPE_INTERNAL_PLAY = "internal-play";
        private static final String MSG_VALUE_TYPE_PLAY = "play";
        private static final String MSG_VALUE_TYPE_PAUSE = "pause";
        private static final String MSG_VALUE_TYPE_SET_CURRENT_TIME = "setCurrentTime";
        private static final String MSG_KEY_SOURCE_PATH = "src";
        private static final String MSG_KEY_TIME = "time";

        private JavaScriptMessageListenerImpl() {}

        /**
         * 外部メディア再生JavaScriptのメッセージを解析し、ListenerにcallbackでJSONのデータを通知する.
         *
         * @param msgId JavaScriptのメッセージID.
         * @param msg JavaScriptのメッセージ
         * @throws JSONException JSONのメッセージが正常に解析できない場合、発生する.
         */
        private void parseExternalMediaPlayerMessage(int msgId, @NonNull JSONObject msg) throws JSONException {
            // Without an external listener the message is dropped before any key is read.
            if (mExternalMediaPlayerListener == null) {
                return;
            }

            String msgType = msg.getString(MSG_KEY_TYPE);
            // Example: message id 3 with playId "7" gives "3-7", the form completedMediaPlay
            // expects.
            String playId = msgId + "-" + msg.getString(MSG_KEY_PLAY_ID);

            // Message types other than play, pause and setCurrentTime are ignored.
            switch (msgType) {
                case MSG_VALUE_TYPE_PLAY: {
                    String filePath;
                    {
                        String jsSrc = msg.getString(MSG_KEY_SOURCE_PATH);
                        Uri jsSrcUri = Uri.parse(jsSrc);
                        String fullPath = jsSrcUri.getPath();
                        // Only the path of the src URI is kept, without its first slash:
                        // "/audio/a.mp3" becomes "audio/a.mp3".
                        filePath = fullPath.replaceFirst("/", "");
                    }

                    mExternalMediaPlayerListener.onMediaPlay(playId, Uri.parse(filePath));
                    break;
                }
                case MSG_VALUE_TYPE_PAUSE: {
                    String filePath;
                    {
                        String jsSrc = msg.getString(MSG_KEY_SOURCE_PATH);
                        Uri jsSrcUri = Uri.parse(jsSrc);
                        String fullPath = jsSrcUri.getPath();
                        filePath = fullPath.replaceFirst("/", "");
                    }

                    mExternalMediaPlayerListener.onMediaPause(playId, Uri.parse(filePath));
                    break;
                }
                case MSG_VALUE_TYPE_SET_CURRENT_TIME: {
                    // The time is read as a double and narrowed to float.
                    float time = (float)msg.getDouble(MSG_KEY_TIME);

                    mExternalMediaPlayerListener.onMediaSetCurrentTime(playId, time);
                    break;
                }
            }
        }

        @Override
        public void onReceivedJavaScriptMessage(int msgId, @NonNull String msgBodyText) {
            // Malformed JSON or missing keys are caught and the message is dropped.
            try {
                JSONObject msgBody = new JSONObject(msgBodyText);

                //MSG_KEY_TYPE が存在しなければ、 JSONException がスローされるのでtry catch文を追加
                String msgType = msgBody.getString(MSG_KEY_TYPE);
                if (MSG_VALUE_TYPE_INTERNAL_PLAY.equals(msgType)) {
                    mJsMessageIdForInternalPlayer = msgId;
                } else {
                    parseExternalMediaPlayerMessage(msgId, msgBody);
                }
            } catch (JSONException e) {
                return;
            }
        }
    }

    /**
     * ピンチ操作をScaleListenerに通知する.
     */
    public class OnScaleListenerImpl implements MarsView.PinchGestureListener, BookView.PinchGestureListener {
        private OnScaleListenerImpl() {}

        /**
         * @return 各ポインタのタッチ位置
         */
        @NonNull
        private PointF[] createTouchPoints(@NonNull MotionEvent event) {
            PointF[] touchPoints = new PointF[event.getPointerCount()];
            for (int i = 0; i < event.getPointerCount(); ++i) {
                touchPoints[i] = new PointF(event.getX(i), event.getY(i));
            }
            return touchPoints;
        }

        @Override
        public void onPinch(float scale) {
            if (mScaleListener != null) {
                // A plain pinch step carries no touch points.
                mScaleListener.onPinch(new ScaleListener.PinchEvent(scale, null));
            }
        }

        @Override
        public void onPinchBegin(float scale) {
            // Begin and end read the pointer positions from the last recorded multi-touch event
            // and are skipped if none was recorded.
            if (mScaleListener != null && mLastMultiTouchEvent != null) {
                mScaleListener.onPinchBegin(new ScaleListener.PinchEvent(scale, createTouchPoints(mLastMultiTouchEvent)));
            }
        }

        @Override
        public void onPinchEnd(float scale) {
            if (mScaleListener != null && mLastMultiTouchEvent != null) {
                mScaleListener.onPinchEnd(new ScaleListener.PinchEvent(scale, createTouchPoints(mLastMultiTouchEvent)));
            }
        }
    }

    /**
     * Forwards the shown spine item to the scroll indicator.
     */
    public class OnMarsAccessScrollListenerImpl implements MarsView.OnAccessScrollListener {
        private OnMarsAccessScrollListenerImpl() {}

        @Override
        public void onPageShown(@NonNull String spineItemPath, boolean syncVoiceOverEnabled, boolean ignoreScrollRange) {
            mScrollIndicatorView.setSheetStatus(spineItemPath, syncVoiceOverEnabled, ignoreScrollRange);
        }
    }

    /**
     * Reads mDefaultVideoPosterProvider at each call, so a provider set later is used; without one
     * both answers are null.
     */
    public class DefaultVideoPosterProviderImpl implements MarsView.DefaultVideoPosterProvider {
        private DefaultVideoPosterProviderImpl() {}

        @Nullable
        @Override
        public InputStream getDefaultVideoPosterStream() {
            return mDefaultVideoPosterProvider == null ?
                    null : mDefaultVideoPosterProvider.getVideoPosterStream();
        }

        @Nullable
        @Override
        public String getDefaultVideoPosterMimeType() {
            return mDefaultVideoPosterProvider == null ?
                    null : mDefaultVideoPosterProvider.getVideoPosterMimeType();
        }
    }

    /**
     * Pairs analysis notices: a start is sent only when idle and a finish only while analysing, so
     * repeated or unmatched calls from either view are absorbed.
     */
    public class OnAnalysisListenerNotifier {
        private boolean mIsAnalyzing = false;

        private OnAnalysisListenerNotifier() {
        }

        private void init() {
            // Called by openBook so each book starts idle.
            mIsAnalyzing = false;
        }

        private boolean isAnalyzing() {
            return mIsAnalyzing;
        }

        /**
         * The flag reaches onAnalysisStarted unchanged.
         */
        private void notifyOnAnalysisStartedIfNeeded(boolean animationRequested) {
            if (!mIsAnalyzing) {
                mIsAnalyzing = true;
                if (mAnalysisListener != null) {
                    mAnalysisListener.onAnalysisStarted(animationRequested);
                }
            }
        }

        private void notifyOnAnalysisFinishedIfNeeded(boolean isSuccess) {
            if (mIsAnalyzing) {
                mIsAnalyzing = false;
                // The listener hears the finish before reserved requests run.
                if (mAnalysisListener != null) {
                    mAnalysisListener.onAnalysisFinished(isSuccess);
                }
                if (mReservationsAfterAnalyzing.isEmpty()) {
                    return;
                }
                // 予約された処理を取り出してから実行する
                List<Runnable> reservations = new ArrayList<>(mReservationsAfterAnalyzing);
                // Clearing before running means a reservation added while these run waits for the
                // next finish instead of being lost.
                mReservationsAfterAnalyzing.clear();
                for (Runnable r : reservations) {
                    r.run();
                }
            }
        }
    }

    /**
     * Resolves BookView taps into public tap events: clickable areas first, then images.
     */
    public class TapEventListenerImpl implements BookView.TapEventListener {

        private TapEventListenerImpl() {
        }

        @NonNull
        private TapEventListener.TapEvent convertTapEvent(float x, float y) {
            Uri ncxUri = null;
            TapEventListener.TargetType target = TapEventListener.TargetType.NONE;
            // A clickable hit with a name is an internal link, one with only a URI an external
            // link; a hit with neither stays NONE and is not checked for an image.
            ClickableMap.HitTestResult result = (mCgvView != null && mCgvView.bookPager != null) ? mCgvView.bookPager.hitTestClickable(x, y) : null;
            if (result != null) {
                if (result.name != null) {
                    ncxUri = Uri.parse(result.name);
                    target = TapEventListener.TargetType.INTERNAL_LINK;
                } else if (result.uri != null) {
                    ncxUri = result.uri;
                    target = TapEventListener.TargetType.EXTERNAL_LINK;
                }
            } else {
                // 画像リソースタップのチェック
                String imagePath = getImagePath(x, y);
                if (imagePath != null) {
                    target = TapEventListener.TargetType.IMAGE;
                    ncxUri = Uri.parse(imagePath);
                }
            }
            return new TapEventListener.TapEvent(x, y, target, false, ncxUri, null);
        }

        @Nullable
        private String getImagePath(float x, float y) {
            if (mCgvView == null) {
                return null;
            }
            BookView.PageStatus status = (mCgvView.bookPager == null) ? null : mCgvView.bookPager.findPageStatusAt(x, y);
            if (status == null) {
                return null;
            }
            // The page status key serves as the image path, converted through EpubKey for EPUB
            // books.
            String imagePath = status.key;
            if (mCgvView.getBook() instanceof EpubBook) {
                imagePath = EpubKey.getImagePath(imagePath);
            }
            return imagePath;
        }

        @Override
        public void onDoubleTap(@NonNull MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onDoubleTap(convertTapEvent(e.getX(), e.getY()));
            }
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            // Long presses are reported with target NONE and no hit test.
            if (mTapEventListener != null) {
                mTapEventListener.onLongPress(
                    new TapEventListener.TapEvent(e.getX(), e.getY(), TapEventListener.TargetType.NONE)
                );
            }
        }

        @Override
        public void onSingleTapConfirmed(@NonNull MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onSingleTap(convertTapEvent(e.getX(), e.getY()));
            }
        }
    }

    /**
     * Routes MarsView gestures through handleTap and converts the results; only events of the
     * matching tap type reach mTapEventListener.
     */
    public class GestureListenerImpl extends GestureDetector.SimpleOnGestureListener {

        private GestureListenerImpl() {
        }

        @NonNull
        private TapEventListener.TapEvent convertTapEvent(@NonNull MarsView.TapEventListener.TapEvent event) {
            TapEventListener.TargetType target;
            boolean consumed = false;
            // MarsView側のタップ対象種別を順序値で変換する
            switch (event.target.ordinal()) {
                case 0:
                    target = TapEventListener.TargetType.NONE;
                    consumed = event.consumed;
                    break;
                case 1:
                    target = TapEventListener.TargetType.HIGHLIGHT;
                    break;
                case 2:
                    target = TapEventListener.TargetType.IMAGE;
                    break;
                case 3:
                    target = TapEventListener.TargetType.VIDEO;
                    break;
                case 4:
                    target = TapEventListener.TargetType.INTERNAL_LINK;
                    break;
                case 5:
                    target = TapEventListener.TargetType.EXTERNAL_LINK;
                    break;
                case 6:
                    target = TapEventListener.TargetType.NONE;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            Uri uri = null;
            String text = null;
            // URI and text are passed only for targets other than NONE.
            if (target != TapEventListener.TargetType.NONE) {
                uri = event.uri;
                text = event.text;
            }
            return new TapEventListener.TapEvent(event.x, event.y, target, consumed, uri, text);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mMarsView == null) {
                return false;
            }

            mMarsView.handleTap(MarsView.TapEventListener.TapType.DOUBLE_TAP, e,
                new MarsView.TapEventListener() {
                @Override
                public void onTap(@NonNull MarsView.TapEventListener.TapEvent event) {
                    if (mTapEventListener != null && event.type == MarsView.TapEventListener.TapType.DOUBLE_TAP) {
                        mTapEventListener.onDoubleTap(convertTapEvent(event));
                    }
                }
            });
            // The double tap counts as handled whenever a MarsView exists, before the tap result
            // arrives.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mTapEventListener == null) {
                return;
            }
            mTapEventListener.onLongPress(
                new TapEventListener.TapEvent(e.getX(), e.getY(), TapEventListener.TargetType.NONE)
            );
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMarsView == null) {
                return false;
            }

            mMarsView.handleTap(MarsView.TapEventListener.TapType.SINGLE_TAP, e,
                new MarsView.TapEventListener() {
                @Override
                public void onTap(@NonNull MarsView.TapEventListener.TapEvent event) {
                    if (mTapEventListener != null && event.type == MarsView.TapEventListener.TapType.SINGLE_TAP) {
                        mTapEventListener.onSingleTap(convertTapEvent(event));
                    }
                }
            });
            return true;
        }
    }

    /**
     * Tracks the last page index and time so each notice carries the old page and the stay time;
     * the state is reset at construction and by destroy.
     */
    public class OnPageChangedListenerImpl implements MarsView.OnPageChangedListener, BookView.OnPageChangedListener {
        /**
         * Last reported 0-based page index, or -1 before any change.
         */
        private int mOldPageIndex;
        /**
         * Sorted 1-based numbers of the last compared notice, used to skip repeats.
         */
        private int[] mOldPageIndexes;
        /**
         * Time of the last notice in milliseconds, or -1.
         */
        private long mOldCurrentTime;

        private OnPageChangedListenerImpl() {
            clearAll();
        }

        public void clearAll() {
            mOldPageIndex = -1;
            mOldPageIndexes = null;
            mOldCurrentTime = -1;
        }

        /**
         * 通知用のoldPageIndexとして有効な値を返す。
         * @return 1始まりのoldPageIndex。無効な場合は-1を返す。
         */
        public int getNotificationOldPageIndex() {
            return mOldPageIndex != -1 ? mOldPageIndex + 1 : -1;
        }

        /**
         * 通知用の滞在時間を返す。
         * @param newTime 新CurrentTime。
         * @return 新CurrentTimeからoldCurrentTimeを引いた値。oldCurrentTimeが無効な場合(-1)は-1を返す。
         */
        public int getNotificationStayTime(long newTime) {
            // Example: a change at 1000 ms followed by one at 4500 ms gives 3500; the long
            // difference is cast to int.
            return mOldCurrentTime != -1 ? (int)(newTime - mOldCurrentTime) : -1;
        }

        @Override
        public void onMoveToAfterLastPage(@NonNull BookView.ProgressionDirection progressionDirection, boolean isLastPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(isLastPage);
            }
        }

        @Override
        public void onMoveToBeforeFirstPage(@NonNull BookView.ProgressionDirection progressionDirection, boolean isFirstPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(isFirstPage);
            }
        }

        /**
         * Single-block change: -1 stays -1 and other indexes become 1-based.
         */
        @Override
        public void onPageChanged(int newBlockIndex, int pageOffset, int numberOfPages, boolean byUser, boolean animated) {
            long currentTime = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(
                    new PageChangeListener.PageChangeEvent(getNotificationOldPageIndex(), newBlockIndex != -1 ? newBlockIndex + 1 : -1,
                        getNotificationStayTime(currentTime), byUser, animated, false));
            }
            mOldPageIndex = newBlockIndex;
            mOldCurrentTime = currentTime;
        }

        @Override
        public void onPageChanged(int leadingBlockIndex, @NonNull List<Integer> blockIndexes, boolean byUser, boolean animated) {
            onPageChanged(leadingBlockIndex, blockIndexes, byUser, animated, false);
        }

        private void onPageChanged(int leadingPageIndex, @NonNull List<Integer> pageIndexes, boolean byUser, boolean animated, boolean forceNotification) {
            // Unless the animation type is SCROLL or the call is forced, a notice whose sorted
            // page numbers equal the previous ones is dropped; a forced call still records its
            // numbers, and in SCROLL mode they are neither compared nor stored.
            if (forceNotification || mPageAnimationType != PageAnimationType.SCROLL) {
                int[] indexes = convertPageNumbersFromIndexes(pageIndexes);
                if (!forceNotification && Arrays.equals(mOldPageIndexes, indexes)) {
                    return;
                }
                mOldPageIndexes = indexes;
            }

            long currentTime = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(
                    new PageChangeListener.PageChangeEvent(getNotificationOldPageIndex(), leadingPageIndex + 1,
                        getNotificationStayTime(currentTime), byUser, animated, false));
            }
            mOldPageIndex = leadingPageIndex;
            mOldCurrentTime = currentTime;
        }
    }

    /**
     * Forwards the MarsView's requests beyond either end to mEndOfBookListener.
     */
    public class OnRequestMovingBlockListenerImpl implements MarsView.OnRequestMovingBlockListener {

        private OnRequestMovingBlockListenerImpl() {
        }

        @Override
        public void onRequestLeadingBlock(boolean isFirstPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(isFirstPage);
            }
        }

        @Override
        public void onRequestTrailingBlock(boolean isLastPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(isLastPage);
            }
        }
    }

    /**
     * Forwards selection events and keeps the handle overlay in step with the selection bounds.
     */
    public class SelectionEventListenerImpl implements MarsView.SelectionEventListener {

        private SelectionEventListenerImpl() {
        }

        @Override
        public void onSelectionStarted() {
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionStarted();
            }
        }

        @Override
        public void onSelectionFinished(@NonNull String cfi) {
            if (mSelectionListener != null) {
                // A selection without a range is reported as null; the handles and parameters are
                // then cleared, which stops handle dragging.
                mSelectionListener.onSelectionFinished(CfiParser.hasRange(cfi) ? cfi : null);
            }
            mSelectionHandleView.clearHandle();
            mStartSelectionParameters = null;
            mEndSelectionParameters = null;
        }

        @Override
        public void onSelectionChanged(@NonNull MarsView.SelectionBoundsParams boundsParams) {
            // A reversed selection swaps the bounds, with endBounds placed at the start handle.
            // Otherwise startBounds stays the start handle.
            if (boundsParams.reversed) {
                mStartSelectionPosition.set(boundsParams.endBounds);
                mEndSelectionPosition.set(boundsParams.startBounds);
            } else {
                mStartSelectionPosition.set(boundsParams.startBounds);
                mEndSelectionPosition.set(boundsParams.endBounds);
            }
            if (!boundsParams.startBounds.equals(boundsParams.endBounds)) {
                // 開始位置と終了位置が異なれば処理を進める。
                mStartSelectionParameters = new SelectionHandleParameters(mStartSelectionPosition);
                mEndSelectionParameters = new SelectionHandleParameters(mEndSelectionPosition);

                mSelectionHandleView.drawHandle(mStartSelectionHandle, mStartSelectionParameters, mEndSelectionHandle, mEndSelectionParameters);
            } else {
                // 選択エリア「無し」の場合
                mSelectionHandleView.clearHandle();
            }
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionChanged();
            }
        }
    }

    /**
     * Lets the user drag the start or end selection handle: a down event hit-tests both handles,
     * moves update the selection with the other end fixed, and any other action ends the drag.
     */
    public class TouchEventWithSelectingListenerImpl implements MarsView.TouchEventWithSelectingListener {
        @NonNull
        private final PointF mDistanceToTextFromHandle = new PointF();
        private boolean mIsDraggingStartHandle = false;
        private boolean mIsDraggingEndHandle = false;

        private TouchEventWithSelectingListenerImpl() {
        }

        @SuppressWarnings("Range")
        @Override
        public boolean onTouchEventWithSelecting(@NonNull PointF point, int action) {
            boolean hit;

            // Events are ignored unless a drag is running or a new one starts with ACTION_DOWN,
            // and both handle parameters must exist.
            if ((!mIsDraggingStartHandle && !mIsDraggingEndHandle && action != MotionEvent.ACTION_DOWN)
                    || mStartSelectionParameters == null || mEndSelectionParameters == null) {
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 初回処理(ハンドルヒットテスト)
                    mStartSelectionPosition.set(mStartSelectionParameters.getCharacterPosition());
                    mEndSelectionPosition.set(mEndSelectionParameters.getCharacterPosition());

                    mIsDraggingStartHandle = (mStartSelectionHandle != null) && mStartSelectionHandle.hitTest(point, mStartSelectionParameters);
                    mIsDraggingEndHandle = (mEndSelectionHandle != null) && mEndSelectionHandle.hitTest(point, mEndSelectionParameters);

                    hit = mIsDraggingStartHandle || mIsDraggingEndHandle;
                    if (!hit) {
                        return false;
                    }
                    mStartSelectionPoint.set(mStartSelectionPosition.centerX(), mStartSelectionPosition.centerY());
                    mEndSelectionPoint.set(mEndSelectionPosition.centerX(), mEndSelectionPosition.centerY());
                    // When both handles are hit, the start handle is the one dragged.
                    if (mIsDraggingStartHandle) {
                        mDistanceToTextFromHandle.set(mStartSelectionPoint.x - point.x, mStartSelectionPoint.y - point.y);
                    } else {
                        mDistanceToTextFromHandle.set(mEndSelectionPoint.x - point.x, mEndSelectionPoint.y - point.y);
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // 2回目以降(タッチ追従)
                    final float pointX = point.x + mDistanceToTextFromHandle.x;
                    final float pointY = point.y + mDistanceToTextFromHandle.y;

                    // 変更対象位置以外は固定
                    if (mIsDraggingStartHandle) {
                        mMarsView.setSelection(pointX, pointY, mEndSelectionPoint.x, mEndSelectionPoint.y);
                        mStartSelectionPoint.set(pointX, pointY);
                    } else {
                        mMarsView.setSelection(mStartSelectionPoint.x, mStartSelectionPoint.y, pointX, pointY);
                        mEndSelectionPoint.set(pointX, pointY);
                    }
                    return true;

                default:
                    // タッチ追従終了
                    mIsDraggingStartHandle = mIsDraggingEndHandle = false;
                    mDistanceToTextFromHandle.set(0.0f, 0.0f);
                    return false;
            }
        }
    }
}
