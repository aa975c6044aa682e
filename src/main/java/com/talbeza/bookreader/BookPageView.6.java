package com.talbeza.bookreader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.text.util.PathUtils2;
import com.talbeza.bookreader.container.PageProgressionDirection;
import com.talbeza.bookreader.container.cfi.CfiParser;
import java.math.BigDecimal;
import java.nio.BufferOverflowException;
import java.util.List;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.LoadExecutor;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.mars.core.BitmapReceiver;
import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.ViewerCore;
import jp.welvimex.android.mars.core.epub.PageProgression;

/*
 * {@link MarsView} or {@link jp.welvimex.android.chogazo.core.BookView} is used internally.
 */
public class BookPageView extends FrameLayout {

    private AnalysisListener mAnalysisListener;
    /**
     * Every request checks mMarsView first, so when both views are set, this one is used only if
     * mMarsView is null.
     */
    @Nullable
    private BookView mCgvView;
    private CustomViewListener mCustomViewListener;
    private VideoPosterProvider mDefaultVideoPosterProvider;
    private DrawListener mDrawListener;
    private EndOfBookListener mEndOfBookListener;
    @Nullable
    private SelectionHandle mEndSelectionHandle;
    @Nullable
    private ExternalMediaPlayerListener mExternalMediaPlayerListener;
    private FileScrambleListener mFileScrambleListener;
    @Nullable
    private MarsView mMarsView;
    private PageChangeListener mPageChangeListener;
    private SelectionHandleView mSelectionHandleView;
    @Nullable
    private SpanFormatConverter mSpanFormatConverter;
    @Nullable
    private VideoViewProxy mVideoViewProxy;
    private final LinkHighlightManager mLinkHighlightManager
            = new LinkHighlightManager(this);

    private PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;
    /**
     * Default maximum scale is 4 times.
     */
    private float mMaxClampedScale = 4f;
    /**
     * Default curl duration is 250 ms.
     */
    private int mCurlAnimationDuration = 250;
    private boolean mFlickSwitchingEnabled = false;
    private PageChangingGesture mPageChangingGesture =
            PageChangingGesture.FLICK_AND_SWIPE;
    /**
     * Default threshold is 0.5, inside the [0.01, 0.99] range that setPageTransitionThreshold
     * enforces.
     */
    private float mPageTransitionThreshold = 0.5f;
    private boolean mKeepScale = false;
    /**
     * Default link rectangle color has alpha 128 of 255, about half opaque.
     */
    private int mLinkRectColor = Color.argb(128, 255, 153, 0);
    private int mFileScrambleKey = 0;
    private DrawingColor mDrawingColor = DrawingColor.BLANK_SPACE_COLOR;
    /**
     * Null until setAudioPlayingType is first called.
     */
    private MediaPlayingType mAudioPlayingType;
    @Nullable
    private AdvertisementViewProvider mAdvertisementViewProvider = null;
    @Nullable
    private AdvertisementManager mAdvertisementManager = null;

    /**
     * The color used while a page is still loading.
     */
    public enum DrawingColor {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR,
    }

    /**
     * How page changes are done.
     */
    public enum PageChangingGesture {
        /**
         * Pages are turned by flick and by swipe.
         */
        FLICK_AND_SWIPE,
        /**
         * Pages are turned by flick only.
         */
        FLICK,
        /**
         * Pages are turned by swipe only.
         */
        SWIPE,
        /**
         * Page turning by gesture is disabled.
         */
        DISABLE,
    }

    /**
     * How page changes are animated.
     */
    public enum PageAnimationType {
        /**
         * The page curl animation is applied.
         */
        CURL,
        /**
         * The page fade animation is applied.
         */
        FADE,
        /**
         * The page slide animation is applied.
         */
        SLIDE,
        /**
         * The page scroll animation is applied.
         */
        SCROLL,
    }

    /**
     * Defines audio player or video player playback policy.
     */
    public enum MediaPlayingType {
        /**
         * Pauses when the page changes.
         */
        PAUSE_ON_PAGE_CHANGE,
        /**
         * Pauses when the book file change.
         */
        PAUSE_ON_FILE_CHANGE,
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
            // Vertical scrolling takes precedence over the book's progression and is always
            // reported as top-to-bottom.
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
                        // The listener stays registered until a non-null progression is seen, so
                        // repeated onLoadBook calls with no progression keep waiting. Once loaded,
                        // anything other than left-to-right is reported as right-to-left.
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
            // The mapping relies on the declaration order of the direction enum returned by
            // getProgressionDirection: ordinals 0, 1 and 2 map to left-to-right, right-to-left and
            // top-to-bottom, so reordering that enum silently changes the reported direction.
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
                    // Only CFI bookmarks are accepted here. The value is combined with "#" to give
                    // the "#epubcfi(...)" form that requestTextForRange accepts.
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
            // When the current position is already known, the callback runs synchronously.
            // Otherwise the receiver is queued until a bookmark is produced.
            if (readingPositionManager.isPositionCurrent()) {
                receiver.onBookmarkReturned(readingPositionManager.positions
                        .get(readingPositionManager.currentIndex).getBookmark());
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
            // Unlike the Mars branch, a bookmark that is not a CFI is still returned, parsed as a
            // Uri without the "#" prefix.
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
        // pageNumber is 1-based and checked against getTotalPageCount. With 10 pages, 1 to 10 are
        // accepted. While the count is unknown (0 or less), every request gets null.
        if (pageNumber <= 0 || pageNumber > getTotalPageCount() || width <= 0 || height <= 0) {
            callback.accept(null);
            return;
        }
        if (mMarsView != null) {
            // Converts to the 0-based index used by the cores: page 3 is index 2.
            final int pageIndex = pageNumber - 1;
            final BitmapReceiver receiver = new BitmapReceiver() {
                @Override
                public void onBitmapCreated(@Nullable Bitmap bitmap) {
                    callback.accept(bitmap);
                }
            };
            ViewerCore viewerCore = mMarsView.viewerCore;
            viewerCore.checkState();
            viewerCore.syncState();
            viewerCore.checkState();
            int pageCount = viewerCore.pageCount;
            // A negative core count is treated as zero. Zero pages throws instead of reporting
            // through the callback.
            if (pageCount <= 0) {
                pageCount = 0;
            }
            if (pageCount == 0) {
                throw new IllegalStateException();
            }
            // The first check used getTotalPageCount; this one uses the core's own count. If the
            // two disagree, an exception is thrown rather than null being reported.
            if (pageIndex < 0 || pageCount <= pageIndex || width <= 0 || height <= 0) {
                throw new IllegalArgumentException();
            }
            // The bitmap arrives later through the receiver, not from this call.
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
                // A sheet without a key cannot be loaded, so the result is null.
                if (key == null) {
                    callback2.accept(null);
                    return;
                }
                LoadExecutor loadExecutor = mCgvView.loadExecutor;
                BookView.ImageRequest request = new BookView.ImageRequest(mCgvView.requestContext,
                        callback2, bookPager.book.getLoader(), key, width, height, false);
                // The image is loaded asynchronously; callback2 forwards it to the caller.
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
        // Span conversion needs both the Mars view and a converter; otherwise the result is null.
        if (mMarsView == null || mSpanFormatConverter == null) {
            callback.accept(null);
            return;
        }
        String startFormatPath = mMarsView.selectionManager.selectedRangeCfi;
        // A null range CFI means nothing is selected.
        if (startFormatPath == null) {
            callback.accept(null);
            return;
        }
        // The conversion is asynchronous; a null span string is reported as null.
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
        // Span format is checked first. Any other input must be "#" followed by a CFI range,
        // otherwise the result is null.
        if (KoboUriHelper.isSpanFormat(fromUri.toString())) {
            requestTextForRangeUsingSpanFormat(fromUri.toString(), callback);
            return;
        }

        if (!fromUri.toString().startsWith("#")) {
            callback.accept(null);
            return;
        }

        // Drops the leading "#": "#epubcfi(/6/4!/4/2)" becomes "epubcfi(/6/4!/4/2)".
        String fromCfi = fromUri.toString().substring(1);

        if (mMarsView != null) {
            // The CFI has its assertions removed and its range rearranged before it is sent to the
            // core. A range given with the start and end in any form is normalized here.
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
            MarsView.TextRequestCallback textCallback =
                    new MarsView.TextRequestCallback(mMarsView, listener);
            // The callback must be registered before the command is written, because its id is
            // part of the command.
            int callbackId = viewerCore.callbackRegistry.register(textCallback);
            // Keeps where this command starts in the buffer so growCommandBuffer can be given that
            // position. The loop then writes the whole command again, from the opcode on, rather
            // than continuing a partial write.
            int position = viewerCore.commandBuffer.position();
            // retry writing the command after the buffer has been grown
            while (true) {
                try {
                    // Command layout: one opcode byte, then the registered callback id as an int,
                    // then the CFI string. The reply is routed back to textCallback through that
                    // id.
                    viewerCore.commandBuffer.put((byte) 40);
                    viewerCore.commandBuffer.putInt(callbackId);
                    ViewerCore.putString(viewerCore.commandBuffer, fromCfi);
                } catch (BufferOverflowException e) {
                    viewerCore.growCommandBuffer(position);
                    continue;
                }
                // Flushed only after the full command is in the buffer.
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
        // A known count is answered immediately. Otherwise the Mars view waits for a state change
        // that yields a positive count. Without a Mars view the answer is -1.
        int totalPageCount = getTotalPageCount();
        if (totalPageCount > 0) {
            callback.accept(totalPageCount);
            return;
        }
        if (mMarsView != null) {
            final SimpleViewerStateListener listener = new SimpleViewerStateListener() {
                // A failure unregisters the listener and reports -1, so the callback always gets
                // an answer.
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
                    // Intermediate states with no count yet are ignored, and the listener stays
                    // registered.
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
        // A null list means the per-spine counts are not ready; the listener below waits for them.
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
                // The listener is removed only once counts are delivered, so it fires at most once
                // with a result.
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
            // The result listener is added before the command is flushed, so a result reported
            // during flushCommands still reaches the callback.
            addSearchFocusChangeListener(callback);
            MarsView marsView = mMarsView;
            marsView.prepareForSearch();
            ViewerCore viewerCore = marsView.viewerCore;
            viewerCore.checkState();
            int position = viewerCore.commandBuffer.position();
            // retry writing the command after the buffer has been grown
            while (true) {
                try {
                    // The search command is a single opcode byte with no payload. On overflow, the
                    // buffer is grown and the byte is written again.
                    viewerCore.commandBuffer.put((byte) 32);
                } catch (BufferOverflowException e) {
                    viewerCore.growCommandBuffer(position);
                    continue;
                }
                marsView.viewerCore.flushCommands();
                return;
            }
        } else {
            // Without a Mars view, the search reports ERROR with 0.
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
            viewerCore.checkState();
            int position = viewerCore.commandBuffer.position();
            // retry writing the command after the buffer has been grown
            while (true) {
                try {
                    // Same single-byte command form as searchNext, with a different opcode.
                    viewerCore.commandBuffer.put((byte) 31);
                } catch (BufferOverflowException e) {
                    viewerCore.growCommandBuffer(position);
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
        // Any earlier deployments are discarded before loading. If loading fails, the field ends
        // up null, so the previous deployments are lost too.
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
        // Setting the same type again does not touch the playback policy. The field starts null,
        // so the first call always applies a policy.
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
        // The value is stored even when no Mars view exists; only the Mars view receives it
        // directly.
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
        mCustomViewListener = listener;
        // An existing video proxy is updated too, so the listener change takes effect without
        // recreating it.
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
        mDrawingColor = color;
        // Only BookView takes a loading drawing style; the Mars view is not updated here.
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
        // Passing null restores a default end handle built on mSelectionHandleView, not a missing
        // handle.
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
        // true maps to FLICK_AND_SWIPE and false to DISABLE. The finer choices are available only
        // through setPageChangingGesture.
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
        mKeepScale = preserve;
        // The Mars view takes precedence: when both views exist, only the Mars view receives the
        // setting.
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
        // The color is pushed directly only to BookView, and only when there is no Mars view.
        if (mMarsView == null && mCgvView != null) {
            mCgvView.setLinkRectColor(color);
        }
    }

    /**
     * Set max clamped scale.
     * @param scale how large the scale could be changed
     */
    public void setMaxClampedScale(@FloatRange(from = 1.0) float scale) {
        mMaxClampedScale = scale;
        // The value is stored in every case. Only one view receives it, with the Mars view
        // preferred.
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
        if (threshold < 0.01f) {
            threshold = 0.01f;
        } else if (threshold > 0.99f) {
            threshold = 0.99f;
        }
        // The float goes through String.valueOf before BigDecimal so that rounding works on the
        // printed value. new BigDecimal(0.45f) would expand to 0.4499999…, and ROUND_DOWN would
        // give 0.44; with the string it stays 0.45. Other examples: 0.456 becomes 0.45, 0.999 is
        // clamped to 0.99, and 0.005 is clamped to 0.01.
        float scaledThresh = new BigDecimal(String.valueOf(threshold))
                .setScale(2, BigDecimal.ROUND_DOWN).floatValue();
        mPageTransitionThreshold = scaledThresh;

        // The already truncated value is what the views receive, so the stored and applied
        // thresholds match.
        if (mMarsView != null) {
            mMarsView.setPageTransitionThreshold(scaledThresh);
        } else if (mCgvView != null) {
            mCgvView.setPageTransitionThreshold(scaledThresh);
        }
    }
}
