package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.talbeza.bookreader.container.SpineItemRef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.FontAssignment;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ViewerCore;

/**
 * A FrameLayout that hosts a BookView or a MarsView at child index 0, below the selection handle
 * and scroll indicator overlays. Settings are kept in fields so they can be applied whenever a
 * view is created.
 */
public class BookPageView extends FrameLayout {

    private final Configuration mConfiguration;

    @Nullable
    private BookView mCgvView;
    @Nullable
    private MarsView mMarsView;

    private ScrollIndicatorView mScrollIndicatorView;
    private SelectionHandleView mSelectionHandleView;

    private final OnPageChangedListenerImpl mOnPageChangedListenerImpl = new OnPageChangedListenerImpl();
    private final OnAnalysisListenerImpl mOnAnalysisListenerImpl = new OnAnalysisListenerImpl();
    private final ViewerStageChangeListenerImpl mViewerStageChangeListenerImpl = new ViewerStageChangeListenerImpl();
    private final ViewerErrorListenerImpl mViewerErrorListenerImpl = new ViewerErrorListenerImpl();
    private final OnErrorListenerImpl mOnErrorListenerImpl = new OnErrorListenerImpl();
    private final PageCountsCacheChangeListenerImpl mCacheListenerImpl = new PageCountsCacheChangeListenerImpl();
    private final OpfErrorHandlerImpl mOpfErrorHandler = new OpfErrorHandlerImpl();
    private final NavErrorHandlerImpl mNavErrorHandler = new NavErrorHandlerImpl();
    private final DisplayablePageProviderImpl mDisplayablePageRestrictor = new DisplayablePageProviderImpl();

    @NonNull
    private DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    @Nullable
    private AdvertisementManager mAdvertisementManager;

    private float mMaxClampedScale = 4F;

    // BookPageViewの設定値
    private int mSlideAnimationDuration = 250;
    private int mCurlAnimationDuration = 250;
    private float mPageTransitionThreshold = 0.5F;
    private boolean mKeepScale = false;

    /**
     * An alpha of 128 out of 255 draws link rectangles about half transparent.
     */
    private int mLinkRectColor = Color.argb(128, 255, 153, 0);

    private DrawingColor mDrawingColor = DrawingColor.BLANK_SPACE_COLOR;

    @NonNull
    private final SearchStateListener mSearchStateListener = new SearchStateListener();
    @NonNull
    private TextHighlightSet mTextHighlightSet = new TextHighlightSet();
    /**
     * Holds the cache string consumed by the last loadPageCountsCache call, or null if none was
     * pending.
     */
    @Nullable
    private String mCacheForCurrentBook = null;

    public static class PageJumpUriConverter {
        private final UriConverter mConverter;

        public PageJumpUriConverter(
                @NonNull FileProvider provider,
                @NonNull SpineItemRef[] spineItemRefs,
                @NonNull XhtmlDocumentCache xhtmlDocumentCache) {
            mConverter = new UriConverter(provider, spineItemRefs, xhtmlDocumentCache);
        }

        public void close() {
            mConverter.close();
        }

        public void cancel() {
            // Every request uses the same fixed id "id", so this cancels whichever jump request is
            // outstanding.
            mConverter.cancelById("id");
        }

        public void request(@NonNull UriConverter.Type type, @NonNull String id, @NonNull ResultCallback<String> callback) {
            final UriConverter.RequestData[] requestData = {new UriConverter.RequestData("id", id)};
            mConverter.request(type, requestData, false, new UriConverter.Callback() {
                @Override
                public void onConverted(@Nullable UriConverter.ResponseData[] responseData) {
                    // Exactly one request is sent, so only the first response is read. A null
                    // array is passed on as a null CFI.
                    callback.accept(responseData != null ? responseData[0].mCfi : null);
                }
            });
        }
    }

    @Nullable
    private PageJumpUriConverter mPageJumpUriConverter;

    public class OnCgvAccessScrollListenerImpl implements BookView.OnAccessScrollListener {
        private OnCgvAccessScrollListenerImpl() {
        }

        @Override
        public void onPageShown(@NonNull String cfi, boolean isLeftPage, boolean isRightPage) {
            mScrollIndicatorView.setSheetStatus(cfi, isLeftPage, isRightPage);
        }
    }

    public class OnErrorListenerImpl implements BookView.OnErrorListener {
        private boolean mErrorImageEnabled;

        private OnErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull CgvError error, int index) {
            // Only size and base-tile errors are reported. Every other CgvError is dropped
            // silently.
            if (!(error instanceof GetSizeError || error instanceof DrawBaseTileError)) {
                // サポートしないエラーの場合は何も処理しない
                return;
            }

            BookPageView.this.onError(new ViewerError(ViewerError.ErrorType.valueOf(error), error));

            // The listener is registered before setErrorImageEnabled may be called. Errors
            // arriving while it is disabled are still reported, but they leave the page untouched.
            if (mCgvView != null && mErrorImageEnabled) {
                if (error.a()) {
                    mCgvView.setErrorImage(index, 0);
                } else {
                    BookView view = mCgvView;
                    BookPager pager = view.x;
                    // A negative index skips the pager update and the view.K() call.
                    if (pager != null && index >= 0) {
                        pager.t0(index, null);
                        view.K();
                    }
                }
            }
        }

        public void setErrorImageEnabled(boolean enabled) {
            mErrorImageEnabled = enabled;
        }
    }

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
        if (mCgvView == null) {
            return -1;
        }
        if (UriUtils.isSpineIndex(uri.toString())) {
            int spineIndex = UriUtils.convertToPageNumberFromSpineIndex(uri.toString());
            // A 1-based spine index is mapped through mDynamicAdvertisementManager to a 1-based
            // page number, then lowered by one to a 0-based index. For example, if 3 maps to 5,
            // the result is 4. Values below 1 give -1 without consulting the manager.
            return spineIndex >= 1 ? mDynamicAdvertisementManager.getPageNumberWithOriginalPageNumber(spineIndex) - 1 : -1;
        }

        final MarsView.CharIndexContainer charIndexContainer = UriUtils.convertToCharIndexContainer(uri.toString());
        if (charIndexContainer != null) {
            // The parsed value is returned only when it lies in [0, mCgvView.n()). Anything
            // outside that range gives -1.
            return ((charIndexContainer.a >= 0) && (charIndexContainer.a < mCgvView.n()))
                    ? charIndexContainer.a
                    : -1;
        }

        Uri normalizedUri = UriUtils.normalizeUri(uri);
        if (normalizedUri == null) {
            return -1;
        }
        String cfi = UriUtils.convertCgvUri(normalizedUri);
        if (cfi == null) {
            // Unlike the earlier checks, a URI that normalizes but yields no CFI throws
            // IllegalArgumentException instead of returning -1, so callers must be ready for it.
            throw new IllegalArgumentException("cfi is null");
        }
        BookPager pager = mCgvView.x;
        int pageIndex = (pager != null) ? pager.n(cfi) : -1;
        // pager.o is tried only when pager.n returned -1. A -1 from both lookups, or a missing
        // pager, passes straight through as -1.
        if (pageIndex == -1) {
            pager = mCgvView.x;
            pageIndex = (pager != null) ? pager.o(cfi) : -1;
        }
        return pageIndex;
    }

    private void goPageAtReferenceUsingUriConverter(
            @NonNull final UriConverter.Type type,
            @NonNull Uri uri,
            @Nullable final ResultCallback<Boolean> callback) {
        if (mPageJumpUriConverter == null) {
            // Without a converter the callback is told false at once and no request is made.
            accept(callback, false);
            return;
        }

        mPageJumpUriConverter.request(type, uri.toString(), new ResultCallback<String>() {
            @Override
            public void accept(@Nullable String cfi) {
                // The result is dropped with false if the MarsView is gone by the time conversion
                // finishes, or if conversion failed.
                if (mMarsView == null || cfi == null) {
                    BookPageView.accept(callback, false);
                    return;
                }

                // A successful conversion re-enters goPageAtReference with the CFI as a fragment,
                // and that call reports to the same callback.
                goPageAtReference(Uri.parse("#" + cfi), callback);
            }
        });
    }

    private void initBookPageView(@NonNull Context context) {
        mSelectionHandleView = new SelectionHandleView(context);
        addView(mSelectionHandleView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Both selection handles start cleared.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);
        mScrollIndicatorView = new ScrollIndicatorView(context);
        addView(mScrollIndicatorView, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @NonNull
    private BookView initCgvView() {
        mCgvView = new BookView(getContext());
        // Index 0 places the book view beneath the selection handle and scroll indicator added
        // earlier, because FrameLayout draws later children on top.
        addView(mCgvView, 0, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // These stored settings are applied here, so values set before the view existed still take
        // effect.
        mCgvView.setMaxScale(mMaxClampedScale);
        mCgvView.setKeepScale(mKeepScale);
        mCgvView.setSlideAnimationDuration(mSlideAnimationDuration);
        mCgvView.setLinkRectColor(mLinkRectColor);
        mCgvView.setPageTransitionThreshold(mPageTransitionThreshold);

        mCgvView.setTapEventListener(new TapEventListenerImpl());

        mCgvView.setOnDrawListener(new OnDrawListenerImpl());
        mCgvView.setOnPageChangedListener(mOnPageChangedListenerImpl);
        mCgvView.setOnAccessScrollListener(new OnCgvAccessScrollListenerImpl());
        mCgvView.p.add(mOnErrorListenerImpl);

        mCgvView.setPinchGestureListener(new OnScaleListenerImpl());
        mCgvView.setPageManipulationCompleteListener(new OnCgvPageManipulationCompleteListenerImpl());
        // Blank page data is set only when an advertisement manager has already been supplied.
        if (mAdvertisementManager != null) {
            mCgvView.setBlankPageData(convertToCgvBlankPageData(mAdvertisementManager.getAdvertisementDeployments()));
        }
        mCgvView.setOnDrawingAreaChangedListener(new OnDrawingAreaChangedListenerImpl());
        mCgvView.setViewerStageChangeListener(mViewerStageChangeListenerImpl);
        mCgvView.setPageDrawingStyle(convertToPageDrawingStyle(mDrawingColor));
        applyPageAnimationType();
        applyPageChangingGesture();
        updateCommonConfiguration();
        updateCgvConfiguration();

        return mCgvView;
    }

    @NonNull
    private MarsView initMarsView() {
        mMarsView = new MarsView(getContext());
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
        mMarsView.f.nativeSetChromiumParams(marsInitParams);
        ViewerCore viewerCore = mMarsView.f;
        viewerCore.c(FontAssignment.STANDARD, marsInitParams.a);
        viewerCore.c(FontAssignment.SANS_SERIF, marsInitParams.c);
        viewerCore.c(FontAssignment.SERIF, marsInitParams.b);
        viewerCore.c(FontAssignment.CURSIVE, marsInitParams.d);
        viewerCore.c(FontAssignment.FANTASY, marsInitParams.e);
        viewerCore.c(FontAssignment.FIXED, marsInitParams.f);
        viewerCore.g();
        mMarsView.f.n.a = null;
        mMarsView.f.w = null;
        mMarsView.R = false;

        // Same as the book view: index 0 keeps the overlays drawn above this view.
        addView(mMarsView, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        mMarsView.setMaxScale(mMaxClampedScale);
        mMarsView.setSlideAnimationDuration(mSlideAnimationDuration);
        mMarsView.setCurlAnimationDuration(mCurlAnimationDuration);
        mMarsView.setPageTransitionThreshold(mPageTransitionThreshold);
        mMarsView.setGestureDetector(new GestureDetector(getContext().getApplicationContext(), new GestureListenerImpl()));
        mMarsView.setOnRequestMovingBlockListener(new OnRequestMovingBlockListenerImpl());
        mMarsView.setOnAnalysisListener(mOnAnalysisListenerImpl);
        mMarsView.f.g.add(mViewerErrorListenerImpl);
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

        mMarsView.d(mSearchStateListener);
        // Highlights stored before the view existed are replayed now. Span-format ranges go
        // through the asynchronous converter, plain ones become markers directly, and an empty set
        // changes nothing.
        ArrayList<TextHighlight> textHighlights = mTextHighlightSet.toTextHighlights();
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
        // setJavaScriptResources uses mMarsView without a null check, so it must run after
        // mMarsView has been assigned above.
        setJavaScriptResources();
        loadPageCountsCache();

        return mMarsView;
    }

    private boolean isLandscape(){
        // A square view counts as portrait.
        return getWidth() > getHeight();
    }

    private boolean isUsingExternalPlayer(@NonNull Configuration.MediaPlayerType playerType) {
        // DEPEND_ON_CONTENTS selects the external player only when mIsEnableMediaPlayerByMetaData
        // is set.
        return (playerType == Configuration.MediaPlayerType.EXTERNAL_ALWAYS) ||
               (playerType == Configuration.MediaPlayerType.DEPEND_ON_CONTENTS && mIsEnableMediaPlayerByMetaData);
    }

    private void loadPageCountsCache() {
        if (mMarsView == null) {
            return;
        }
        // The pending cache is consumed once. It moves to mCacheForCurrentBook even when its
        // version is not applicable or decoding fails, so the next open starts without one unless
        // it is set again.
        if (mCacheForNextOpen != null) {
            // キャッシュが適用可能でデコードできればロード、それ以外の場合はキャッシュ無しで動く
            if (CacheDecoder.hasApplicableCacheVersion(mCacheForNextOpen)) {
                PageCountCache[] cache = CacheDecoder.decode(mCacheForNextOpen);
                if (cache != null) {
                    mMarsView.setPageCountCaches(cache);
                }
            }
            mCacheForCurrentBook = mCacheForNextOpen;
            mCacheForNextOpen = null;
        }
    }

    @NonNull
    private void loadScript(@NonNull StringBuilder sb, @NonNull String scriptName) {
        BufferedReader reader = null;
        try {
            // Lines are re-joined with '\n', including after the last line. IOException is
            // rethrown unchecked, so a missing asset aborts view setup.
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

    private void notifyCgvPageChanged() {
        if (mCgvView == null) {
            return;
        }

        final int currentPageIndex = mCgvView.i();
        final List<Integer> pageIndices = mCgvView.j();
        // A null index list suppresses the notification entirely.
        if (pageIndices == null) {
            return;
        }
        mOnPageChangedListenerImpl.onPageChanged(
                currentPageIndex,
                pageIndices,
                currentPageIndex == 0,
                currentPageIndex == (mCgvView.m() - 1),
                true);
    }

    private void onError(@NonNull ViewerError viewerError) {
        // A local copy keeps the null check and the call on the same listener, even if the field
        // is reassigned in between.
        final ViewerErrorListener l = mViewerErrorListener;
        if (l != null) {
            l.onError(viewerError);
        }
    }

    private void pauseInternalMediaIfNecessary() {
        // A value of -1 means no internal media message is pending. The id is reset after sending,
        // so the pause is sent only once.
        if (mJsMessageIdForInternalPlayer >= 0 && mMarsView != null) {
            mMarsView.j(mJsMessageIdForInternalPlayer, "_PUBLUS_READER.pauseInternalMedia();");
            mJsMessageIdForInternalPlayer = -1;
        }
    }

    private void requestTextForRangeUsingSpanFormat(@NonNull String spanFormatRange, @NonNull final ResultCallback<String> callback) {
        // Without a converter the callback gets null at once.
        if (mSpanFormatConverter == null) {
            accept(callback, null);
            return;
        }

        mSpanFormatConverter.requestCfiFromSpanFormat(spanFormatRange, new ResultCallback<String>() {
            @Override
            public void accept(@Nullable String cfi) {
                // The text request is abandoned with null if the MarsView is gone or no CFI was
                // produced.
                if (mMarsView == null || cfi == null) {
                    BookPageView.accept(callback, null);
                    return;
                }

                requestTextForRange(Uri.parse("#" + cfi), callback);
            }
        });
    }

    private void setJavaScriptResources() {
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
        // The asset script is appended after the _PUBLUS_READER declaration, so both are injected
        // as one script in this order.
        loadScript(sb, "publus_reader/media_controller.js");

        mMarsView.setJavaScriptMessageListener(mJavaScriptMessageListener);
        mMarsView.setInjectingJavaScript(sb.toString());
    }

    private void setStartSearchCallback(@NonNull ResultCallback<SearchResult> callback) {
        // Without a MarsView the callback is not stored and will never be called.
        if (mMarsView == null) {
            return;
        }

        mSearchStateListener.setSearchCallback(callback);
    }

    private static void throwIfNotOnMainThread() {
        // This throws unless the caller is on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BookPageView must be invoked from the main thread.");
        }
    }

    @NonNull
    private static int[] toArray(@NonNull List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0, count = list.size(); i < count; ++i) {
            // Each element is unboxed, so a null entry throws NullPointerException.
            array[i] = list.get(i);
        }
        return array;
    }
}
