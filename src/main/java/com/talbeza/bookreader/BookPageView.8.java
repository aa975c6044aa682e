package com.talbeza.bookreader;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.talbeza.bookreader.container.SpineItemRef;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.PageCountsCacheChangeListener;
import jp.welvimex.android.mars.core.PageJumpListener;
import jp.welvimex.android.mars.core.SimpleViewerStateListener;
import jp.welvimex.android.mars.core.ViewerCore;
import org.json.JSONException;
import org.json.JSONObject;

public class BookPageView extends FrameLayout {
    @Nullable
    private MarsView mMarsView;
    private final Configuration mConfiguration;
    /** 現在の書籍のページ数キャッシュ情報. */
    @Nullable
    private String mCacheForCurrentBook;
    @Nullable
    private BookView mCgvView;

    private final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);
    /** 広告のViewを提供するクラス */
    @Nullable
    private AdvertisementViewProvider mAdvertisementViewProvider;
    /** 広告の表示や更新を行うクラス */
    @Nullable
    private AdvertisementManager mAdvertisementManager;

    /**
     * URIとCFIとの変換を行う.
     */
    public static class PageJumpUriConverter {
        /**
         * Every request uses this one key, and cancel() cancels by the same key.
         */
        private static final String KEY = "id";

        private final UriConverter mConverter;

        /**
         * @param fileProvider 書籍のファイルアクセス手段
         * @param spineItemRefs スパインアイテムの参照
         * @param cache XHTMLキャッシュ
         */
        public PageJumpUriConverter(
                @NonNull FileProvider fileProvider, @NonNull SpineItemRef[] spineItemRefs,
                @NonNull XhtmlDocumentCache cache) {
            mConverter = new UriConverter(fileProvider, spineItemRefs, cache);
        }

        public void cancel() {
            mConverter.cancelById(KEY);
        }

        public void close() {
            mConverter.close();
        }

        /**
         * URIとCFIの変換を要求する.
         *
         * @param type 変換タイプ
         * @param data 変換するURI もしくはCFI
         * @param callback 変換結果を受け取るコールバック, not null
         */
        public void request(
                @NonNull UriConverter.Type type,
                @NonNull String data,
                @NonNull final ResultCallback<String> callback) {
            UriConverter.RequestData[] requestData = new UriConverter.RequestData[] {
                    new UriConverter.RequestData(KEY, data),
            };
            // Each request holds exactly one entry, so combining is not requested.
            boolean combineRequest = false;
            mConverter.request(type, requestData, combineRequest, new UriConverter.Callback() {
                @Override
                public void onConverted(@Nullable UriConverter.ResponseData[] responseData) {
                    // A null response gives null to the callback; otherwise the first entry's CFI
                    // is passed on.
                    callback.accept(responseData == null ? null : responseData[0].mCfi);
                }
            });
        }
    }

    /**
     * ページジャンプの完了をcallbackに通知する.
     */
    public static class PageJumpListenerImpl implements PageJumpListener {
        @NonNull
        public ResultCallback<Boolean> mCallback;

        /**
         * @param callback ページジャンプ結果のcallback, not null
         */
        public PageJumpListenerImpl(@NonNull ResultCallback<Boolean> callback) {
            mCallback = callback;
        }

        @Override
        public void onJumpToPageFinished(boolean succeeded) {
            accept(mCallback, succeeded);
        }
    }

    public class DisplayablePageProviderImpl implements DisplayablePageProvider {
        private DisplayablePageProviderImpl() {}

        @Override
        public int getDisplayableLimitPage() {
            // プレビューページ数が指定されていればその最終ページのindex、なければ-1
            int previewPages = mConfiguration.getContentsPreviewPageCount();
            if (previewPages > 0) {
                // A preview count is turned into the index of its last page: 5 preview pages give
                // index 4, and zero or a negative count gives -1.
                previewPages -= 1;
            } else {
                previewPages = -1;
            }
            return previewPages;
        }

        @Override
        public int getFallbackPage() {
            // Page 0 is always the fallback.
            return 0;
        }
    }

    public class OpfErrorHandlerImpl implements OpfErrorHandler {
        private OpfErrorHandlerImpl() {}

        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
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
        public boolean onUnknownGlobalDirection() {
            return true;
        }

        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }
    }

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

    private final ArrayList<SearchFocusChangeListener> mSearchFocusChangeListenerList = new ArrayList<>();
    /** 検索マッチのfocus位置の変更などで検索結果を通知するlistener. */
    public class SearchFocusChangeListener extends SimpleViewerStateListener {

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
            // mMarsView.f.b before its callback runs.
            mSearchFocusChangeListenerList.remove(this);
            mMarsView.f.b.remove(this);

            // index stays -1 unless searchCount is positive and core.T is not -1, and it is then
            // 1-based: core.T of 0 is reported as 1.
            int index = -1;
            ViewerCore core = mMarsView.f;
            // core.e() is called before every read of core.S and core.T here; keep that order if
            // further reads are added.
            core.e();
            int searchCount = core.S;
            if (searchCount > 0) {
                core = mMarsView.f;
                core.e();
                if (core.T != -1) {
                    core = mMarsView.f;
                    core.e();
                    index = core.T + 1;
                }
            }
            // A positive count gives FOUND, possibly with index -1; zero gives NOT_FOUND; a
            // negative count gives ERROR. The last two always carry -1.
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
            // With no MarsView the callback is never invoked, so the caller gets no result at all.
            if (mMarsView == null) {
                return;
            }

            mMarsView.f.b.remove(this);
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
            // With no MarsView nothing is reported and the listener stays registered in both
            // lists.
            if (mMarsView == null) {
                return;
            }

            mSearchFocusChangeListenerList.remove(this);
            mMarsView.f.b.remove(this);
            mCallback.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
        }
    }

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

            // The field is cleared before the callback runs, so a callback that calls
            // setSearchCallback again does not get a second ERROR report.
            ResultCallback<SearchResult> tmp = mCallback;
            mCallback = null;
            tmp.accept(new SearchResult(SearchResult.Status.ERROR, -1));
        }

        /**
         * @param callback 検索結果通知を受け取るcallback
         */
        public void setSearchCallback(@Nullable ResultCallback<SearchResult> callback) {
            // 前回のcallbackが呼ばれずに残っているかもしれないので完了させる
            notifySearchErrorIfNeeded();
            // Passing null only completes any pending callback with ERROR and leaves nothing
            // pending.
            mCallback = callback;
        }

        @Override
        public void onSearchFinished() {
            // Returning here keeps mCallback, so the next setSearchCallback reports it as ERROR.
            if (mMarsView == null) {
                return;
            }

            if (mCallback == null) {
                // 通知済みの場合などはnull
                return;
            }

            // 検索結果をcallback
            ResultCallback<SearchResult> tmp = mCallback;
            // Cleared before the result is read, so each callback gets at most one report. FOUND
            // here always carries index -1, unlike SearchFocusChangeListener.
            mCallback = null;
            ViewerCore core = mMarsView.f;
            core.e();
            int matchCount = core.S;
            if(matchCount > 0) {
                // マッチが存在していた場合
                tmp.accept(new SearchResult(SearchResult.Status.FOUND, -1));
            }
            else if(matchCount == 0) {
                // マッチが無かった場合は一致無し
                tmp.accept(new SearchResult(SearchResult.Status.NOT_FOUND, -1));
            }
            else {
                // 検索に失敗した場合
                tmp.accept(new SearchResult(SearchResult.Status.ERROR, -1));
            }
        }
    }

    public class OnDrawingAreaChangedListenerImpl implements BookView.OnDrawingAreaChangedListener {
        private OnDrawingAreaChangedListenerImpl() {}

        /** 描画領域が変更された場合に呼ばれる. */
        @Override
        public void onDrawingAreaChanged(@NonNull final List<BookView.PageStatus> statuses) {
            if (mCgvView == null) {
                return;
            }

            // Advertisement pages are updated later on the main looper, while link highlights
            // below are updated at once.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateAdvertisementPages(statuses);
                }
            });

            // ページ内のリンク領域のハイライト化を行う
            mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.u());
        }

        private void updateAdvertisementPages(@NonNull List<BookView.PageStatus> statuses) {
            // Checked again because mCgvView may have changed between posting and running.
            if (mCgvView == null) {
                return;
            }

            if ((mAdvertisementManager == null) || (mAdvertisementViewProvider == null)) {
                return;
            }

            // ページステータスから広告を更新するページを抽出
            ArrayList<BookView.PageStatus> blankPages = new ArrayList<>();
            for (BookView.PageStatus pageStatus : statuses) {
                // Only statuses with pageStatus.i set are kept as advertisement pages.
                if (!pageStatus.i) {
                    continue;
                }
                blankPages.add(pageStatus);
            }
            // 対象のページが存在しない場合は広告をすべて削除する
            if (blankPages.size() == 0) {
                mAdvertisementManager.removeAllAdvertisementViews();
                return;
            }

            mAdvertisementManager.updateAdvertisementPages(mAdvertisementViewProvider, blankPages);
        }
    }

    public class PageCountsCacheChangeListenerImpl implements PageCountsCacheChangeListener {
        private PageCountsCacheChangeListenerImpl() {}

        /**
         * {@inheritDoc}
         *
         * @param caches キャッシュ情報
         */
        @Override
        public void onCacheChanged(@NonNull PageCountCache[] caches) {
            // Each change replaces the whole encoded cache string for the current book.
            mCacheForCurrentBook = CacheEncoder.encode(caches);
        }

    }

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
                // Page numbers become 1-based (status a of 0 gives page 1). The rectangle is
                // copied, so later changes to the status do not reach the PageArea.
                pages[i] = new PageArea(statuses.get(i).a + 1, new RectF(statuses.get(i).c));
            }
            // The listener always gets pages in ascending page-number order, whatever order the
            // statuses came in.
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
                // Same 1-based numbering and rectangle copy as the MarsView variant, from b_3 and
                // g.
                pages[i] = new PageArea(statuses.get(i).b_3 + 1, new RectF(statuses.get(i).g));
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
            mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.u());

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
            mLinkHighlightManager.updateLinkHighlightView(statuses, mCgvView.u());

            if (mScaleListener == null) {
                return;
            }
            mScaleListener.onScaleChanged(convertToPageAreas(statuses));
        }
    }

    public class OnErrorListenerImpl implements BookView.OnErrorListener {
        /** エラー発生時にページのエラー画像を更新するかどうかのフラグ */
        private boolean mErrorImageEnabled;

        private OnErrorListenerImpl() {}

        @Override
        public void onError(@NonNull CgvError cgvError, int position) {
            // サイズ取得エラーとタイル描画エラー以外は通知しない
            if (!(cgvError instanceof GetSizeError) && !(cgvError instanceof DrawBaseTileError)) {
                return;
            }
            ViewerError viewerError = new ViewerError(ViewerError.ErrorType.valueOf(cgvError), cgvError);
            // The ViewerError is reported before the image handling and whether or not
            // mErrorImageEnabled is set.
            BookPageView.this.onError(viewerError);

            // errorが発生したページの画像を更新する
            if (mCgvView != null && mErrorImageEnabled) {
                // When cgvError.a() is false, bookPager.t0(position, null) and mCgvView.K() run
                // only with a pager present and position at 0 or above.
                if (cgvError.a()) {
                    mCgvView.setErrorImage(position, 0);
                } else {
                    BookPager bookPager = mCgvView.x;
                    if (bookPager != null && position >= 0) {
                        bookPager.t0(position, null);
                        mCgvView.K();
                    }
                }
            }
        }

        public void setErrorImageEnabled(boolean enabled) {
            // Starts false, so error images are left alone until this is enabled.
            mErrorImageEnabled = enabled;
        }
    }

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
            // With no listener every external media message is ignored, even a malformed one.
            if (mExternalMediaPlayerListener == null) {
                return;
            }

            String msgType = msg.getString(MSG_KEY_TYPE);
            // The message id is prefixed to the play id: msgId 3 with playId "a1" gives "3-a1".
            String playId = msgId + "-" + msg.getString(MSG_KEY_PLAY_ID);

            // Unknown types are ignored. A missing src or time throws JSONException, which the
            // caller swallows.
            switch (msgType) {
                case MSG_VALUE_TYPE_PLAY: {
                    String filePath;
                    {
                        String jsSrc = msg.getString(MSG_KEY_SOURCE_PATH);
                        Uri jsSrcUri = Uri.parse(jsSrc);
                        String fullPath = jsSrcUri.getPath();
                        // Only the first "/" is removed: a src path of "/OEBPS/audio.mp3" becomes
                        // "OEBPS/audio.mp3".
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
                    float time = (float)msg.getDouble(MSG_KEY_TIME);

                    mExternalMediaPlayerListener.onMediaSetCurrentTime(playId, time);
                    break;
                }
            }
        }

        @Override
        public void onReceivedJavaScriptMessage(int msgId, @NonNull String msgBodyText) {
            try {
                JSONObject msgBody = new JSONObject(msgBodyText);

                //MSG_KEY_TYPE が存在しなければ、 JSONException がスローされるのでtry catch文を追加
                String msgType = msgBody.getString(MSG_KEY_TYPE);
                // An internal-play message only records its id; a later one overwrites the earlier
                // id.
                if (MSG_VALUE_TYPE_INTERNAL_PLAY.equals(msgType)) {
                    mJsMessageIdForInternalPlayer = msgId;
                } else {
                    parseExternalMediaPlayerMessage(msgId, msgBody);
                }
            } catch (JSONException e) {
                // Malformed JSON, a missing type or missing fields end here and the message is
                // dropped without notice.
                return;
            }
        }
    }

    /**
     * PageAreaをページ番号順に並べるComparator.
     */
    public static class PageAreaComparator implements Comparator<PageArea> {
        private PageAreaComparator() {}

        @Override
        public int compare(PageArea a, PageArea b) {
            // Ascending by page number; convertToPageAreas relies on this order.
            return a.getPageNumber() - b.getPageNumber() ;
        }
    }
    private static final PageAreaComparator PAGEAREA_COMPARATOR = new PageAreaComparator();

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
            // One point per pointer, in pointer-index order.
            PointF[] touchPoints = new PointF[event.getPointerCount()];
            for (int i = 0; i < event.getPointerCount(); ++i) {
                touchPoints[i] = new PointF(event.getX(i), event.getY(i));
            }
            return touchPoints;
        }

        @Override
        public void onPinch(float scale) {
            if (mScaleListener != null) {
                // onPinch never carries touch points, while begin and end do.
                mScaleListener.onPinch(new ScaleListener.PinchEvent(scale, null));
            }
        }

        @Override
        public void onPinchBegin(float scale) {
            // Without a recorded multi-touch event, begin and end are not forwarded at all.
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

    @Nullable
    private MotionEvent mLastMultiTouchEvent;
    private ScaleListener mScaleListener;

    public class OnCgvAccessScrollListenerImpl implements BookView.OnAccessScrollListener {
        private OnCgvAccessScrollListenerImpl() {}

        @Override
        public void onPageShown(@NonNull String spineItemPath, boolean syncVoiceOverEnabled, boolean ignoreScrollRange) {
            mScrollIndicatorView.setSheetStatus(spineItemPath, syncVoiceOverEnabled, ignoreScrollRange);
        }
    }

    public class OnMarsAccessScrollListenerImpl implements MarsView.OnAccessScrollListener {
        private OnMarsAccessScrollListenerImpl() {}

        @Override
        public void onPageShown(@NonNull String spineItemPath, boolean syncVoiceOverEnabled, boolean ignoreScrollRange) {
            mScrollIndicatorView.setSheetStatus(spineItemPath, syncVoiceOverEnabled, ignoreScrollRange);
        }
    }

    public class DefaultVideoPosterProviderImpl implements MarsView.DefaultVideoPosterProvider {
        private DefaultVideoPosterProviderImpl() {}

        @Nullable
        @Override
        public InputStream getDefaultVideoPosterStream() {
            // With no provider set, both the stream and the MIME type are null.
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

    private VideoPosterProvider mDefaultVideoPosterProvider;

    private ScrollListener mScrollListener;

    @Nullable private ExternalMediaPlayerListener mExternalMediaPlayerListener;

    private ScrollIndicatorView mScrollIndicatorView;

    /**
     * Stays -1 until an internal-play message arrives, then holds the latest such message id.
     */
    private int mJsMessageIdForInternalPlayer = -1;
}
