package com.talbeza.bookreader;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;
import com.talbeza.bookreader.container.ContentScrollDirection;
import com.talbeza.bookreader.container.SpineItemRef;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.GutterMode;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.MediaPlaybackPolicy;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.setting.ContentColor;
import jp.welvimex.android.mars.core.setting.FontFamily;

/**
 * A view for displaying the contents of a book.
 */
public class BookPageView extends FrameLayout {

    public enum PageAnimationType {
        CURL,
        FADE,
        SLIDE,
        SCROLL
    }

    public enum MediaPlayingType {
        PAUSE_ON_PAGE_CHANGE, PAUSE_ON_FILE_CHANGE
    }

    private AnalysisListener mAnalysisListener;
    @Nullable
    private BookView mCgvView;
    private ContentScrollDirection mContentScrollDirection;
    private CustomViewListener mCustomViewListener;
    private VideoPosterProvider mDefaultVideoPosterProvider;
    private DrawListener mDrawListener;
    @Nullable
    private UriConverter mHighlightUriConverter;
    @Nullable
    private MotionEvent mLastMultiTouchEvent;
    @Nullable
    private MarsView mMarsView;
    @Nullable
    private PageJumpUriConverter mPageJumpUriConverter;
    private ScrollIndicatorView mScrollIndicatorView;
    @Nullable
    private SpanFormatConverter mSpanFormatConverter;
    @Nullable
    private VideoViewProxy mVideoViewProxy;

    private final OnPageChangedListenerImpl mOnPageChangedListenerImpl
        = new OnPageChangedListenerImpl();
    /**
     * Backed by a concurrent map so it can be changed from other threads. Equal runnables are kept
     * once, and all are dropped on destroy.
     */
    private final Set<Runnable> mReservationsAfterAnalyzing
        = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());

    private final OnErrorListenerImpl mOnErrorListenerImpl = new OnErrorListenerImpl();
    private final MediaPlaybackPolicy mMediaPlaybackPolicy = new MediaPlaybackPolicy();
    private final ArrayList<SearchFocusChangeListener> mSearchFocusChangeListenerList = new ArrayList<>();
    private final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);
    private JavaScriptMessageListenerImpl mJavaScriptMessageListener = new JavaScriptMessageListenerImpl();
    @NonNull
    private DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    private int mCurlAnimationDuration = 250;
    /**
     * Both media types default to pausing on every page change.
     */
    private MediaPlayingType mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    private MediaPlayingType mVideoPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;

    @Nullable
    private String mCacheForCurrentBook = null;
    @Nullable
    private String mCacheForNextOpen = null;
    @Nullable
    private AdvertisementViewProvider mAdvertisementViewProvider = null;
    @Nullable
    private AdvertisementManager mAdvertisementManager = null;
    private final Configuration mConfiguration;

    private void updateCgvConfiguration() {
        if (mCgvView == null) {
            return;
        }
        updateDefaultLayout(mCgvView.getBook());
        // Ordinal 0 shows single pages fit to center, ordinal 1 fits width in landscape, and any
        // other ordinal shows a spread in landscape only. Reordering the enum constants changes
        // this mapping.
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
        // Top-to-bottom content always scrolls vertically and has no page gap, whatever the
        // configured axis and spacing.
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

        // Only VISIBLE draws the gutter here; every other mode collapses it to zero width.
        mCgvView.setGutterScale(mConfiguration.getGutterDisplayMode() == Configuration.GutterDisplayMode.VISIBLE ? 1.0f : 0f);
        mCgvView.setLockScrollDirection(mConfiguration.getLockScrollDirection());

        // The loading image doubles as the error image. The error listener flag is kept in step so
        // it knows whether an image will be shown.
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
            // Ordinal 0 clears the default layout, and 1–3 map to center, left and right. Any
            // other ordinal leaves the book's layout unchanged.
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
        // Without a publication, the advertisement settings are left as they are.
        if (container.getPublication() == null) {
            return;
        }
        // update DynamicAdvertisementManager
        SpineItemRef[] spineItems = container.getPublication().getSpineList();
        // Counts only the spine items without an advertisement, giving them their own 1-based
        // numbering. For spine [page, ad, page], item 2 is registered as an advertisement, and
        // pages 1→1 and 2→3 are mapped.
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
        MarsView.ContentViewStyle style = mMarsView.contentViewStyle;
        // A configured value of 0 means no color, so fully transparent black cannot be set as a
        // foreground color.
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
        // Both the content and page backgrounds get the same color.
        style.pageBackgroundColor = backgroundColor;
        style.selectionBackgroundColor = (mConfiguration.getSelectionBackgroundColor());
        style.selectionForegroundColor = (mConfiguration.getSelectionForegroundColor());
        // The font size is a percentage of a 16-unit base, rounded and kept at least 1: 100 gives
        // 16, 150 gives 24, and 3 gives round(0.48)=0, which becomes 1.
        style.fontSize = Math.max(Math.round(mConfiguration.getFontSize() * 16 / 100f), 1);
        style.lineHeight = mConfiguration.getLineHeight();
        int marginTop = mConfiguration.getMargin().top,
                marginBottom = mConfiguration.getMargin().bottom,
                marginLeft = mConfiguration.getMargin().left,
                marginRight = mConfiguration.getMargin().right;
        // Negative margins are rejected. Earlier sides may already be applied to the style when a
        // later side throws.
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
        // Uses the same ordinal mapping as the image view: 1 fits prepaginated pages to the side
        // edge, and only the default case spreads, and only in landscape.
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
        // Spacing is taken from the configuration as is, with no top-to-bottom override.
        style.pageSpacing = mConfiguration.getInterpageSpace();
        style.searchHitFocusedBackgroundColor = (mConfiguration.getSearchHitFocusedBackgroundColor());
        style.searchHitFocusedForegroundColor = (mConfiguration.getSearchHitFocusedForegroundColor());
        style.searchHitUnfocusedBackgroundColor = (mConfiguration.getSearchHitUnfocusedBackgroundColor());
        style.searchHitUnfocusedForegroundColor = (mConfiguration.getSearchHitUnfocusedForegroundColor());
        int blankSpaceColor = mConfiguration.getBlankSpaceColor();
        // The blank space color must be fully opaque.
        if ((blankSpaceColor >>> 24) >= 255) {
            style.blankSpaceColor = blankSpaceColor;
        } else {
            throw new IllegalArgumentException();
        }
        // The configured style sheet is appended last, so its rules follow the built-in ones and
        // win at equal specificity.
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
        // Reduced set of built-in rules, again followed by the configured style sheet.
        style.minimalUserStyleSheet = new StringBuilder()
                .append("body { margin: 0; }")
                .append("html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }")
                .append("* { border-width: initial; outline-width: initial; }")
                .append(mConfiguration.getUserStyleSheet())
                .toString();
        // Ordinal 1 is serif and 2 is sans-serif. Any other ordinal uses the default family.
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
        // The page number is shown only together with the header.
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
        // Unlike the image view, this follows the configured alignment axis only and ignores the
        // content scroll direction.
        mMarsView.setVerticalScroll(mConfiguration.getPageAlignmentDirection() == Axis.VERTICAL);
        mMarsView.setScreenOrientation(isLandscape()
                ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
        // Ordinal 0 always shows the gutter and 2 hides it. Ordinal 1 and any unknown value show
        // it only when both sides are reflowable.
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
        // Only page-change pausing is configurable, and PAUSE_ON_FILE_CHANGE turns it off. Pausing
        // on file change and on close always stays on.
        mMediaPlaybackPolicy.pauseAudioOnPageChange = mAudioPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE;
        mMediaPlaybackPolicy.pauseAudioOnFileChange = true;
        mMediaPlaybackPolicy.pauseAudioOnClose = true;
        mMediaPlaybackPolicy.pauseVideoOnPageChange = mVideoPlayingType != MediaPlayingType.PAUSE_ON_FILE_CHANGE;
        mMediaPlaybackPolicy.pauseVideoOnFileChange = true;
        mMediaPlaybackPolicy.pauseVideoOnClose = true;
        mMarsView.setMediaPlaybackPolicy(mMediaPlaybackPolicy);
    }

    public void addTemporaryTextHighlights(@NonNull TextHighlight[] textHighlights,
                                           @Nullable ResultCallback<Boolean> callback) {
        // Temporary highlights are addressed by DOM position. Persistent ones use the span format.
        addTextHighlights(UriConverter.Type.DOM_POSITION, textHighlights, callback, true, true);
    }

    public void addTextHighlights(@NonNull TextHighlight[] textHighlights,
                                  @Nullable ResultCallback<Boolean> callback) {
        addTextHighlights(UriConverter.Type.SPAN_FORMAT, textHighlights, callback, false, false);
    }

    /**
     * Switches to vertical scrolling without page gaps and requests a new analysis.
     */
    public void applyVerticalScrollMode() {
        setPageAnimationType(PageAnimationType.SCROLL);
        // These configuration changes take effect only through the analysis requested below.
        mConfiguration.setPageAlignmentDirection(Axis.VERTICAL);
        mConfiguration.setInterpageSpace(0);
        requestAnalysis();
    }

    /**
     * Notifies the page script that a media playback has completed.
     * @param content the id of the media in the form "pageIndex-requesterId".
     */
    public void completedMediaPlay(@NonNull String content, @NonNull Uri url) {
        // Does nothing when no reflowable view is open.
        if (mMarsView != null && mJavaScriptMessageListener != null) {
            try {
                // Content "3-7" sends "_PUBLUS_READER.completedMediaPlay(7);" to page 3. Parts
                // after the second are ignored, and a missing part or a non-number surfaces as
                // IllegalArgumentException. Locale.US keeps the digits ASCII.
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
     * Converters and the video proxy are nulled after closing, so a repeated call skips them.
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
        destroyMarsView();
        destroyCgvView();
        mReservationsAfterAnalyzing.clear();
        mOnPageChangedListenerImpl.clearAll();
        mScrollIndicatorView.forgetSheetIds();
        mSearchFocusChangeListenerList.clear();
        mCacheForCurrentBook = null;
        mDynamicAdvertisementManager.clear();
        mLinkHighlightManager.reset();
        // Cleared last, after both views are gone.
        mContentScrollDirection = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mCgvView != null) {
            mLinkHighlightManager.onTouchEvent(ev);
        }

        boolean isTouched = super.dispatchTouchEvent(ev);
        // Keep a copy of the last event with two or more touch points.
        if (ev.getPointerCount() >= 2) {
            // The previous copy is recycled before being replaced. The latest multi-touch event is
            // kept until the next one arrives or until destroy.
            if (mLastMultiTouchEvent != null) {
                mLastMultiTouchEvent.recycle();
                mLastMultiTouchEvent = null;
            }
            mLastMultiTouchEvent = MotionEvent.obtain(ev);
        }

        // A move that no child handled is replayed as a down event, so children can begin tracking
        // a gesture whose real down they did not take.
        if (!isTouched && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // An unhandled move is dispatched again as a down event.
            MotionEvent downEvent = MotionEvent.obtain(ev);
            downEvent.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(downEvent);
        }

        if (mCgvView != null) {
            // After a touch ends, link highlights are refreshed from the current page statuses,
            // taking into account whether a page animation is still running.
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
            mMarsView.clearSearchResults();
            clearSearchListeners();
        }
    }

    public void endSelection() {
        // Handles are cleared only while a selection is active.
        if (mMarsView != null && isSelecting()) {
            mMarsView.clearSelectionHandles();
        }
    }

    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        // Returns an empty array rather than null when no manager is set.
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
        // The current book's cache takes precedence. destroy clears it but keeps the next-open
        // value, which is then returned.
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
        // The reflowable view is checked first. The image view reports nothing while an analysis
        // is running.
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
     * Every request uses the fixed id "id", so at most one conversion is addressed at a time, and
     * cancel targets that one.
     */
    public static class PageJumpUriConverter {
        private final UriConverter mConverter;

        public PageJumpUriConverter(@NonNull FileProvider fileProvider,
                                    @NonNull SpineItemRef[] spineItemRefs,
                                    @NonNull XhtmlDocumentCache documentCache) {
            mConverter =
                new UriConverter(fileProvider, spineItemRefs, documentCache);
        }

        public void cancel() {
            mConverter.cancelById("id");
        }

        public void close() {
            mConverter.close();
        }

        public void request(@NonNull UriConverter.Type type, @NonNull String index,
                            @NonNull ResultCallback<String> callback) {
            UriConverter.RequestData[] requestData = new UriConverter.RequestData[1];
            requestData[0] = new UriConverter.RequestData("id", index);
            mConverter.request(type, requestData, false, new UriConverter.Callback() {
                @Override
                public void onConverted(@Nullable UriConverter.ResponseData[] responseData) {
                    // Only the first response entry is used. A null response reaches the callback
                    // as null.
                    callback.accept(responseData != null ? responseData[0].mCfi : null);
                }
            });
        }
    }
}
