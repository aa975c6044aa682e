package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.AbstractFixedLayoutContainer;
import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;
import com.talbeza.bookreader.container.ContentScrollDirection;
import com.talbeza.bookreader.container.EpubPublication;
import com.talbeza.bookreader.container.Publication;
import com.talbeza.bookreader.container.SpineItemRef;
import com.talbeza.bookreader.container.cfi.CfiParser;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsScroller;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.ViewerCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class displays an electronic book page.
 */
public class BookPageView extends FrameLayout {
    @Nullable
    private BookView mCgvView;
    private ContentScrollDirection mContentScrollDirection;
    @Nullable
    private UriConverter mHighlightUriConverter;
    @Nullable
    private MarsView mMarsView;
    private ScaleListener mScaleListener;
    private ScrollListener mScrollListener;
    private SelectionHandleView mSelectionHandleView;
    private SelectionListener mSelectionListener;
    @Nullable
    private SelectionHandle mStartSelectionHandle;
    private TapEventListener mTapEventListener;
    private ViewerErrorListener mViewerErrorListener;
    private final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();
    private final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);
    @NonNull
    private DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    private int mSlideAnimationDuration = 250;
    private MediaPlayingType mVideoPlayingType = mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    @Nullable
    private View mVideoLoadingView = null;
    @NonNull
    private TextHighlightSet mTextHighlightSet = new TextHighlightSet();
    @Nullable
    private AdvertisementManager mAdvertisementManager = null;
    private final Configuration mConfiguration;

    /** An enum type which is used to give options for a method "startSearch" */
    public enum SearchOption {
        IGNORE_CASE,
        WRAP,
    }

    /** An enum type indicating when to pause the movie and audio playback */
    public enum MediaPlayingType {
        /** Pause movie or audio playback on page change. */
        PAUSE_ON_PAGE_CHANGE,
        /** Pause movie or audio playback on file change. */
        PAUSE_ON_FILE_CHANGE,
    }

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
        // With a null focus the center of this view is used, e.g. a 1080x1920 view gives (540,
        // 960).
        float focusX = focus != null ? focus.x : BookPageView.this.getWidth() / 2.0f;
        float focusY = focus != null ? focus.y : BookPageView.this.getHeight() / 2.0f;

        if (mMarsView != null) {
            MarsScroller scroller = mMarsView.j;
            // The scale is applied only while all three conditions hold. Otherwise the call has no
            // effect and nothing is kept for later.
            if (!scroller.f && scroller.v() == 0 && mMarsView.k.e() == 0.0f) {
                float scale = scaleFactor;
                // Clamped into [1.0, P]. For example, with P of 3.0 a factor of 0.5 becomes 1.0
                // and 4.0 becomes 3.0.
                if (scale < 1.0f) {
                    scale = 1.0f;
                } else if (scale > mMarsView.P) {
                    scale = mMarsView.P;
                }
                // Restarts the zoom when the focal point has moved.
                MarsView.ZoomBeginData zoomBeginData = mMarsView.T;
                // The comparison is exact float equality, so repeated calls with the same focus
                // keep the same T.
                if (zoomBeginData == null || zoomBeginData.a != focusX || zoomBeginData.b != focusY) {
                    mMarsView.T = new MarsView.ZoomBeginData(focusX, focusY, mMarsView.j);
                }
                MarsScroller currentScroller = mMarsView.j;
                float centerX = currentScroller.d / 2.0f;
                float centerY = currentScroller.e / 2.0f;
                mMarsView.D(mMarsView.T, centerX, centerY, scale);
                mMarsView.s.a();
            }
        } else if (mCgvView != null) {
            // This path passes the factor unclamped; the 1.0 lower bound is enforced only for
            // MarsView.
            mCgvView.N(focusX, focusY, scaleFactor, false, false);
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
        // The value is kept even when neither view exists. MarsView takes precedence when both
        // exist.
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
            // The default handle is built from mSelectionHandleView as it is at the time of this
            // call.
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
            // The whole set is replaced; the new data is not merged with the old highlights.
            mTextHighlightSet = new TextHighlightSet(new JSONArray(data));
        } catch (JSONException e) {
            // Malformed data leaves the current highlights unchanged.
        }
    }

    public void setVideoLoadingProgressView(@Nullable View view) {
        mVideoLoadingView = view;
    }

    public void setVideoPlayingType(@NonNull MediaPlayingType type) {
        // Setting the current type again does not call updateMediaPlaybackPolicy.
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
            mMarsView.g();
            clearSearchListeners();
            setStartSearchCallback(asyncResult);
            // Without IGNORE_CASE the search is case-sensitive; without WRAP it does not wrap.
            boolean caseSensitive = !options.contains(SearchOption.IGNORE_CASE);
            boolean wrap = options.contains(SearchOption.WRAP);
            mMarsView.a();
            ViewerCore core = mMarsView.f;
            core.e();
            // The position is taken before any byte of this command is written, so every retry
            // passes the start of the whole command to m and no partial command is kept.
            int position = core.U.position();
            // Writes the search command to the core's buffer, retrying from the saved
            // position on overflow.
            while (true) {
                try {
                    // The layout is fixed: the byte 29, then one byte for the case flag (1 means
                    // case-sensitive), then one byte for the wrap flag (1 means wrap), then the
                    // string written by E.
                    core.U.put((byte) 29);
                    core.U.put(caseSensitive ? (byte) 1 : (byte) 0);
                    core.U.put(wrap ? (byte) 1 : (byte) 0);
                    ViewerCore.E(core.U, searchString);
                } catch (BufferOverflowException e) {
                    core.m(position);
                    continue;
                }
                // g is reached only after every field was put without an overflow.
                mMarsView.f.g();
                return;
            }
        } else {
            // The callback runs before this method returns.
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
        // A selection already in progress is kept and not restarted.
        if (isSelecting()) {
            return;
        }

        PointF startPoint = new PointF(x, y);
        // Without a MarsView nothing happens and nothing is reported.
        if (mMarsView != null) {
            ViewerCore core = mMarsView.f;
            core.e();
            int position = core.U.position();
            // Writes the selection command to the core's buffer, retrying from the saved
            // position on overflow.
            while (true) {
                try {
                    // The command takes 9 bytes: the byte 35 followed by two 4-byte floats for x
                    // and y.
                    core.U.put((byte) 35);
                    core.U.putFloat(startPoint.x);
                    core.U.putFloat(startPoint.y);
                } catch (BufferOverflowException e) {
                    core.m(position);
                    continue;
                }
                mMarsView.f.g();
                return;
            }
        }
    }

    private void addTextHighlights(@NonNull final UriConverter.Type type,
                                   @NonNull final TextHighlight[] textHighlights,
                                   @Nullable final ResultCallback<Boolean> callback,
                                   final boolean setMarkersOnly,
                                   boolean lazy) {
        // Fails at once with false; no conversion is requested.
        if (mMarsView == null || mHighlightUriConverter == null) {
            accept(callback, false);
            return;
        }

        // Build a request.
        final UriConverter.RequestData[] requestData = new UriConverter.RequestData[textHighlights.length];
        // Responses are read by the same index as requests, so responseData[i] must answer
        // requestData[i] and textHighlights[i].
        for (int i = 0; i < textHighlights.length; ++i) {
            requestData[i] = new UriConverter.RequestData(
                    textHighlights[i].id, textHighlights[i].range);
        }

        // Request to convert the request to URI and display a marker
        // if succeeded.
        mHighlightUriConverter.request(type, requestData, lazy, new UriConverter.Callback() {
            @Override
            public void onConverted(@Nullable final UriConverter.ResponseData[] responseData) {
                // The view is checked again here because it may have become null between the
                // request and the conversion.
                if (mMarsView == null || responseData == null) {
                    accept(callback, false);
                    return;
                }

                // Set markers.
                int cfiCount = 0;
                for (UriConverter.ResponseData data : responseData) {
                    if (data.mCfi != null) {
                        ++cfiCount;
                    }
                }

                // No markers are set when nothing was converted.
                if (cfiCount == 0) {
                    accept(callback, false);
                    return;
                }

                // This array holds only the converted highlights, in input order. For example,
                // with 3 highlights where only 0 and 2 got a CFI, it has 2 entries.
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
                    // True only when every highlight was converted, e.g. 3 requested and 2
                    // converted gives false. Here no text is requested and mTextHighlightSet is
                    // left as it was.
                    accept(callback, textHighlights.length == cfiCount);
                    return;
                }

                // Extract the text within the specified range.
                final String[] texts = new String[responseData.length];
                // One-element arrays let the inner callback update these values.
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

                                        // Completion is reached when the count equals the number
                                        // of converted highlights, not the number requested.
                                        // Highlights are added only then, all together, in input
                                        // order.
                                        if (++count[0] == requestedHighlights.length) {
                                            // Add text highlight objects.
                                            for (int i = 0; i < textHighlights.length; ++i) {
                                                if (responseData[i].mCfi != null) {
                                                    mTextHighlightSet.addHighlight(
                                                            textHighlights[i], texts[i]);
                                                }
                                            }
                                            // True only when no text request failed. Highlights
                                            // whose text failed are still added, with an empty
                                            // text.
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
        // For example, indexes [4, 0, 2] give [5, 1, 3], sorted to [1, 3, 5]. A null element
        // throws NullPointerException on unboxing.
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
        // The configuration updates run even when no CGV view exists.
        updateCommonConfiguration();
        updateMarsConfiguration();
        updateCgvConfiguration();
        if (mCgvView != null) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(forceAnalysis);
            mLinkHighlightManager.reset();
            BookPager pager = mCgvView.x;
            // With no pager only the start notification and the link highlight reset take place.
            if (pager != null) {
                pager.n0();
                pager.o0(true);
            }
        }
    }

    /**
     * Opens a fixed layout book in the CGV view, starting at the given position if any.
     */
    private void openBook(@NonNull AbstractFixedLayoutContainer container, @Nullable Uri uri) {
        // Start is reported before getBook so a failure can report a matching finish with false.
        mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(true);
        Book book;
        try {
            book = container.getBook();
        } catch (CgvError e) {
            onError(new ViewerError(ViewerError.ErrorType.valueOf(e), e));
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(false);
            return;
        }
        int previewPageCount = mConfiguration.getContentsPreviewPageCount();
        // For example, a preview count of 10 with 50 pages reads pages 0 to 10. A count of 0, or
        // one not below the page count, falls through to the full-book rules.
        if (previewPageCount > 0 && previewPageCount < book.getPageCount()) {
            book.setReadingRange(0, previewPageCount);
        } else if (book.getPageCount() > 1) {
            // Leaves out the last page when an advertisement is registered for it.
            if (mAdvertisementManager != null && mAdvertisementManager.getAdvertisement(-2) != null) {
                // For example, 20 pages gives a range of (0, 19).
                book.setReadingRange(0, book.getPageCount() - 1);
            } else {
                book.setReadingRange(0, book.getPageCount());
            }
        } else {
            // A book of one page, or none, is always read in full, so the range is never shortened
            // to nothing.
            book.setReadingRange(0, book.getPageCount());
        }
        updateDefaultLayout(book);
        // The dynamic advertisement update runs before the spine-index branch below reads
        // mDynamicAdvertisementManager.
        if (container instanceof AbstractFixedLayoutEpubContainer) {
            updateDynamicAdvertisement((AbstractFixedLayoutEpubContainer) container);
        }
        Publication publication = container.getPublication();
        if (publication instanceof EpubPublication) {
            // Other publication types leave mContentScrollDirection unchanged.
            mContentScrollDirection = ((EpubPublication) publication).getContentScrollDirection();
        }
        if (uri == null) {
            initCgvView().setContent(book);
        } else if (UriUtils.isSpineIndex(uri.toString())) {
            int pageNumber = UriUtils.convertToPageNumberFromSpineIndex(uri.toString());
            // Page numbers below 1 are treated as 1. The mapped number is 1-based and setContent
            // takes it minus 1, e.g. a mapped 5 gives 4.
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
            // One worker thread runs loads and lookups one at a time in submission order. Priority
            // 4 is one below Thread.NORM_PRIORITY.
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
            int spineIndex = CfiParser.getSpineIndex(cfi);
            // Negative or too large spine indexes give null.
            if (spineIndex >= 0 && spineIndex < mSpineItemRefs.length) {
                return mSpineItemRefs[spineIndex].getManifestItem().getPath();
            }
            return null;
        }

        private @Nullable XhtmlDocument loadXhtmlDocument(@NonNull String path) {
            // Parse failures are not cached, so a later request for the same path parses again.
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
            mConverter.close();
            // Queued tasks still run, but no new task is accepted. After this, a request that
            // needs the parser throws RejectedExecutionException from execute, while the span-ID
            // path still works.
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
                            // Only the first response is read; null data gives null.
                            callback.accept(data != null ? data[0].mCfi : null);
                        }
                    });
            ++mId;
        }

        /** Converts a standard CFI to a span format URI in a background thread. */
        public void requestSpanFormatFromCfi(@NonNull String cfi,
                       @NonNull final ResultCallback<String> callback) {
            ArrayList<String> parts = CfiParser.splitCfiRange(cfi);
            // Only a CFI that splitCfiRange splits into exactly three parts is accepted. Parts 1
            // and 2 are each appended to part 0 to form the start and end paths.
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

            final String startPath = parts.get(0) + parts.get(1);
            final String endPath = parts.get(0) + parts.get(2);
            // When both ends carry a span ID the result is built and passed to the callback on the
            // calling thread before this method returns. Every other path that reaches the parser
            // calls back on the worker thread, so callers must not assume which thread the
            // callback runs on.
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
                // A single span ID is used for both ends of the range.
                String endSpanId = (spanIds.length == 1) ? spanIds[0] : spanIds[1];

                // The offset is the text after the last ':', e.g. ".../1:12" gives "12". It is
                // empty when there is no ':'.
                String startOffset = StringUtils.substringAfterLast(startPath, ":", "");
                String endOffset = StringUtils.substringAfterLast(endPath, ":", "");
                if (startOffset.isEmpty() || endOffset.isEmpty()) {
                    // We only support CFI containing offset values.
                    callback.accept(null);
                    return;
                }

                // For example, path "text/ch1.xhtml", spans "s1" and "s3" and offsets 4 and 9 give
                // "text/ch1.xhtml#-span-format-/s1-4/s3-9".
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

                    startSpanId = (startNode.getName() == null)
                            ? startNode.getParent().getId()
                            : startNode.getId();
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
                    // An empty offset here means the start path has no ':' part.
                    if (startOffset.isEmpty()) {
                        callback.accept(null);
                        return;
                    }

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
                                // For example, a text length of 37 gives the end offset "37".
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
                    // An empty offset here means the end path has no ':' part.
                    if (endOffset.isEmpty()) {
                        callback.accept(null);
                        return;
                    }

                    // Same format as the span-ID path above.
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
}
