package com.talbeza.bookreader;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.talbeza.bookreader.container.DynamicAdvertisement;
import com.talbeza.bookreader.container.SpineItemRef;
import com.talbeza.bookreader.container.cfi.CfiParser;
import java.net.URI;
import java.nio.BufferOverflowException;
import java.util.List;
import jp.welvimex.android.chogazo.core.BlankSheetItem;
import jp.welvimex.android.chogazo.core.BookPager;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.PageJumpListener;
import jp.welvimex.android.mars.core.ViewerCore;

/**
 * Page operations go to mMarsView when it is set, and otherwise to mCgvView. With neither view,
 * they report false, -1 or a FALSE callback.
 */
public class BookPageView extends FrameLayout {

    /**
     * ページアニメーションの種類.
     */
    public enum PageAnimationType {
        /** カールアニメーションを行う設定. */
        CURL,
        /** フェードアニメーションを行う設定. */
        FADE,
        /** スライドアニメーションを行う設定. */
        SLIDE,
        /** スクロールを行う設定. */
        SCROLL,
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

    /**
     * メディア再生の停止タイミング.
     */
    public enum MediaPlayingType {
        /** ページ変更時に停止する. */
        PAUSE_ON_PAGE_CHANGE,
        /** ファイル変更時に停止する. */
        PAUSE_ON_FILE_CHANGE
    }

    /**
     * 設定.
     */
    private final Configuration mConfiguration;
    /**
     * リンクハイライト管理用クラス.
     */
    private final LinkHighlightManager mLinkHighlightManager = new LinkHighlightManager(this);


    /** メディアURIの絶対化に使う動画ビューのプロキシ. */
    @Nullable private VideoViewProxy mVideoViewProxy;
    /** ViewerCoreを使用するとき、そのオブジェクト. 使用しない時はnull. */
    @Nullable private MarsView mMarsView;

    /**
     * CGVで表示する時のBookView. 使用しない時はnull.
     */
    @Nullable
    private  BookView mCgvView;
    /** ページめくりアニメーションの種類. */
    private PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;
    /**
     * 動的広告の管理クラス.
     */
    @NonNull
    private DynamicAdvertisementManager mDynamicAdvertisementManager = new DynamicAdvertisementManager();
    /** ピンチズームの最大倍率. */
    private float mMaxClampedScale = 4.0f;
    /** ページジャンプ用のURI変換. */
    @Nullable
    private PageJumpUriConverter mPageJumpUriConverter;
    /** スライドアニメーションの時間. */
    private int mSlideAnimationDuration = 250;

    /** ページ変更リスナー. */
    private PageChangeListener mPageChangeListener;
    /** スクロールリスナー. */
    private ScrollListener mScrollListener;

    /** ページめくりジェスチャーの設定. */
    private PageChangingGesture mPageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /** 縦スクロールで次ページへ移動する時のビュー高さからの割合. */
    private float mPageTransitionThreshold = 0.5f;
    /** ズーム値を保持するかどうか. */
    private boolean mKeepScale = false;
    /** リンクがタップされた時に表示される枠の色. */
    private int mLinkRectColor = Color.argb(128, 255,153,0);
    /** ファイルスクランブルの鍵. */
    private int mFileScrambleKey = 0;
    /** 読み込み中の描画色の設定. */
    private DrawingColor mDrawingColor = DrawingColor.BLANK_SPACE_COLOR;
    /** 外部メディアプレーヤーのリスナー. */
    @Nullable
    private ExternalMediaPlayerListener mExternalMediaPlayerListener;
    /** Video動画再生の処理方法指定. Audio再生の処理方法も同じ値で初期化する. */
    private MediaPlayingType mVideoPlayingType = mAudioPlayingType = MediaPlayingType.PAUSE_ON_PAGE_CHANGE;
    /** 動画読み込み中に表示するview. */
    @Nullable
    private View mVideoLoadingView = null;
    /**
     * テキスト選択の始点ハンドル.
     */
    @Nullable
    private SelectionHandle mStartSelectionHandle;
    /**
     * テキスト選択の終点ハンドル.
     */
    @Nullable
    private SelectionHandle mEndSelectionHandle;
    /**
     * テキスト選択時のリスナー.
     */
    private SelectionListener mSelectionListener;
    /**
     * ビューアエラーの通知リスナー.
     */
    private ViewerErrorListener mViewerErrorListener;


    /**
     * 広告管理.
     */
    @Nullable
    private AdvertisementManager mAdvertisementManager = null;

    /**
     * ファイルスクランブルのリスナー.
     */
    private FileScrambleListener mFileScrambleListener;

    /**
     * 本末遷移リスナー.
     */
    private EndOfBookListener mEndOfBookListener;

    /** テキストハイライトの集合. */
    @NonNull
    private TextHighlightSet mTextHighlightSet = new TextHighlightSet();

    /**
     * スケール変更リスナー.
     */
    private ScaleListener mScaleListener;

    /**
     * タップリスナー.
     */
    private TapEventListener mTapEventListener;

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
        // With no view the total is -1, so every page number of 1 or more returns null.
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
        int pageCount = getTotalPageCount();
        // Advertisement adjustments apply only to the CGV view. With MarsView, the total page
        // count is returned unchanged.
        if (mCgvView != null) {
            if (mAdvertisementManager != null) {
                // When an advertisement manager is set, the count from n() replaces the total, and
                // a count of 0 or less gives -1. Dynamic advertisement pages are subtracted in
                // either case.
                pageCount = mCgvView.n();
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

        if (pageNumber <= 0 || pageNumber > getTotalPageCount()) {
            return -1;
        } else if (mCgvView != null) {
            if (mAdvertisementManager != null) {
                int resultPageNumber;

                --pageNumber;
                BookPager bookPager = mCgvView.x;
                List<SheetItem> sheetItems = bookPager == null ? null : bookPager.i;
                // The 1-based page was converted to an index first. An index outside the item
                // list, or a missing pager, gives -1.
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

            // Without dynamic advertisements, the blank-adjusted number is already the answer.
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
        // MarsView takes precedence whenever n() is positive. Otherwise the CGV view is used if
        // m() is positive, and with neither, -1 is returned.
        if (mMarsView != null && mMarsView.n() > 0) {
            final int pageCount = mMarsView.n();
            final int previewingPageCount = mConfiguration.getContentsPreviewPageCount();
            // A preview count of 0 means no cap. Example: 120 pages with a preview count of 10
            // returns 10. A preview count of 200 leaves the result at 120.
            if (previewingPageCount != 0 && pageCount > previewingPageCount) {
                return previewingPageCount;
            }
            return pageCount;
        } else if (mCgvView != null && mCgvView.m() > 0) {
            return mCgvView.m();
        }
        return -1 ;
    }

    public float getScale() {
        if (mMarsView != null) {
            return mMarsView.p();
        } else if(mCgvView != null) {
            return mCgvView.q();
        }
        // With no view, 1.0 is reported as the scale.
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
        final String cfi =
                (mMarsView != null) ? mMarsView.q.c : null;
        // Only a CFI that holds a range is returned, so a collapsed position gives null. The CFI
        // becomes the fragment of the URI, after "#".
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
        if (mVideoViewProxy == null) {
            return null;
        }
        // The conversion goes through the string form, from android.net.Uri to java.net.URI and
        // back again. No proxy, or no absolute URI, gives null.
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
        if (mMarsView != null) {
            switch (direction) {
                case UP:
                    return mMarsView.q(
                            jp.welvimex.android.mars.core.PhysicalDirection.UP,
                            createScrollAnimationCallback(callback));
                case DOWN:
                    return mMarsView.q(
                            jp.welvimex.android.mars.core.PhysicalDirection.DOWN,
                            createScrollAnimationCallback(callback));
                case LEFT:
                    return mMarsView.q(
                            jp.welvimex.android.mars.core.PhysicalDirection.LEFT,
                            createScrollAnimationCallback(callback));
                case RIGHT:
                    return mMarsView.q(
                            jp.welvimex.android.mars.core.PhysicalDirection.RIGHT,
                            createScrollAnimationCallback(callback));
                default:
                    break;
            }
        } else if (mCgvView != null) {
            // The CGV view acts only on the axis chosen by O. When O is true, only UP and DOWN
            // move the page; when it is false, only LEFT and RIGHT do. Any other combination falls
            // through to the final callback and returns false.
            final boolean verticalToHorizontal = mCgvView.O;

            if (direction == PhysicalDirection.UP && verticalToHorizontal) {
                return mCgvView.r(false, createScrollAnimationCallback(callback));
            }
            if (direction == PhysicalDirection.DOWN && verticalToHorizontal) {
                return mCgvView.r(true, createScrollAnimationCallback(callback));
            }
            if (direction == PhysicalDirection.LEFT && !verticalToHorizontal) {
                final Runnable r = createScrollAnimationCallback(callback);
                final BookPager bookPager = mCgvView.x;
                if (bookPager == null) {
                    // The runnable may be null. When there is no pager, the callback is still
                    // completed once before false is returned.
                    if (r != null) {
                        r.run();
                    }
                    return false;
                }
                // LEFT passes bookPager.r and RIGHT passes its negation, so the page direction of
                // each side follows that flag.
                return mCgvView.r(bookPager.r, r);
            }
            if (direction == PhysicalDirection.RIGHT && !verticalToHorizontal) {
                final Runnable r = createScrollAnimationCallback(callback);
                final BookPager bookPager = mCgvView.x;
                if (bookPager == null) {
                    if (r != null) {
                        r.run();
                    }
                    return false;
                }
                return mCgvView.r(!bookPager.r, r);
            }
        }
        // This is reached for directions that are not handled, or when there is no view, so the
        // callback still completes exactly once.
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
        if (mMarsView != null) {
            return mMarsView.r(createScrollAnimationCallback(callback));
        } else if (mCgvView != null) {
            return mCgvView.r(true, createScrollAnimationCallback(callback));
        }
        return false;
    }

    /**
     * 次のスパインアイテムへ移動する.
     * @param callback ページ移動結果の戻り値を受け取るコールバック
     */
    public void goNextSpineItem(@Nullable ResultCallback<Boolean> callback) {
        if (mMarsView != null) {
            PageJumpListenerImpl listener = null;
            if (callback != null) {
                listener = new PageJumpListenerImpl(callback);
            }
            // The native call is chosen by f.p(). A null listener is still registered, and its id
            // is passed to the native side.
            mMarsView.a();
            if (mMarsView.f.p()) {
                final ViewerCore viewerCore = mMarsView.f;
                viewerCore.e();
                final int listenerId = viewerCore.k.b(listener);
                viewerCore.nativeShowLeftItem(viewerCore.W, listenerId);
            } else {
                final ViewerCore viewerCore = mMarsView.f;
                viewerCore.e();
                final int listenerId = viewerCore.k.b(listener);
                viewerCore.nativeShowRightItem(viewerCore.W, listenerId);
            }
        } else {
            // Without MarsView there are no spine items to move between, so the result is always
            // FALSE.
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

        // -1 means no view reports a page count. It, and any page outside 1..total, is answered
        // FALSE without moving.
        final int totalPageCount = this.getTotalPageCount();
        if(totalPageCount == -1 || (pageNumber < 1 || pageNumber > totalPageCount )) {
            accept(callback, Boolean.FALSE);
            return;
        }
        if(mMarsView != null) {
            if (mPageJumpUriConverter != null) {
                mPageJumpUriConverter.cancel();
            }
            // MarsView takes a 0-based index. Its result reaches the callback later, through the
            // listener.
            mMarsView.z(pageNumber - 1, callback == null ? null : new PageJumpListenerImpl(callback));
        }
        else if(mCgvView != null){
            final int pageIndex = pageNumber - 1;
            mCgvView.s(pageIndex);
            final List<BookView.PageStatus> pageStatuses = mCgvView.k();
            if (pageStatuses != null) {
                // Highlights are reset and then rebuilt from the page statuses after the page
                // change, so they describe the new page. For CGV, the callback gets TRUE
                // immediately after the move.
                mLinkHighlightManager.reset();
                mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.u());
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

        if (mMarsView == null) {
            accept(callback, Boolean.FALSE);
            return;
        }

        final int pageIndex = pageNumber - 1;
        PageJumpListener listener = callback == null ? null : new PageJumpListenerImpl(callback);
        mMarsView.a();
        final ViewerCore viewerCore = mMarsView.f;
        viewerCore.e();
        final int currentPageIndex;
        // The current page index is read from L or from O depending on H. A target equal to it
        // skips the native jump and reports success at once.
        if (viewerCore.H == 0) {
            viewerCore.e();
            currentPageIndex = viewerCore.L;
        } else {
            viewerCore.e();
            currentPageIndex = viewerCore.O;
        }
        if (pageIndex == currentPageIndex) {
            mMarsView.j.J();
            if (listener != null) {
                listener.onJumpToPageFinished(true);
            }
        } else {
            viewerCore.e();
            final int spineItemIndex = viewerCore.H;
            viewerCore.e();
            // The listener is registered even when it is null. The id returned is what ties the
            // native result back to the callback.
            final int listenerIndex = viewerCore.k.b(listener);
            viewerCore.nativeShowPageInCurrentItem(viewerCore.W, listenerIndex, spineItemIndex, pageIndex);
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
            // Every conversion request uses the fixed id "id", so this cancel always targets
            // whichever request is still pending. It runs before any new request or jump is
            // issued.
            if (mPageJumpUriConverter != null) {
                // 前回の変換リクエストをキャンセルする
                mPageJumpUriConverter.cancel();
            }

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
                final PageJumpListenerImpl listener = callback != null ? new PageJumpListenerImpl(callback) : null;
                // ViewerCoreへのジャンプ命令は、バッファが溢れた場合は書き込み位置を戻して書き直す
                switch (pageReference.getUriType().ordinal()) {
                case 0: {
                    final String reference = pageReference.getReference();
                    mMarsView.a();
                    final ViewerCore viewerCore = mMarsView.f;
                    viewerCore.e();
                    final int listenerId = viewerCore.k.b(listener);
                    // The position is taken before the first byte of the record, so a retry after
                    // overflow rewrites the whole record from its start. The listener is
                    // registered only once, outside the loop.
                    final int position = viewerCore.U.position();
                    while (true) {
                        try {
                            // This record differs from cases 1 and 2 only in its second byte. The
                            // sequence is a lead byte, a one-byte kind, the listener id and then
                            // the reference.
                            viewerCore.U.put((byte) 26);
                            viewerCore.U.put((byte) 2);
                            viewerCore.U.putInt(listenerId);
                            ViewerCore.E(viewerCore.U, reference);
                        } catch (BufferOverflowException e) {
                            viewerCore.m(position);
                            continue;
                        }
                        break;
                    }
                    // g() is called only after the loop exits, so it always sees a complete
                    // record.
                    mMarsView.f.g();
                    break;
                }
                case 1: {
                    final String reference = pageReference.getReference();
                    mMarsView.a();
                    final ViewerCore viewerCore = mMarsView.f;
                    viewerCore.e();
                    // An empty reference throws IllegalArgumentException to the caller instead of
                    // reporting FALSE through the callback.
                    if (reference.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    final int listenerId = viewerCore.k.b(listener);
                    final int position = viewerCore.U.position();
                    while (true) {
                        try {
                            viewerCore.U.put((byte) 26);
                            viewerCore.U.put((byte) 1);
                            viewerCore.U.putInt(listenerId);
                            ViewerCore.E(viewerCore.U, reference);
                        } catch (BufferOverflowException e) {
                            viewerCore.m(position);
                            continue;
                        }
                        break;
                    }
                    mMarsView.f.g();
                    break;
                }
                case 2: {
                    final String reference = pageReference.getReference();
                    mMarsView.a();
                    final ViewerCore viewerCore = mMarsView.f;
                    viewerCore.e();
                    // As in case 1, an empty reference throws rather than completing the callback.
                    if (reference.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    final int listenerId = viewerCore.k.b(listener);
                    final int position = viewerCore.U.position();
                    while (true) {
                        try {
                            viewerCore.U.put((byte) 26);
                            viewerCore.U.put((byte) 3);
                            viewerCore.U.putInt(listenerId);
                            ViewerCore.E(viewerCore.U, reference);
                        } catch (BufferOverflowException e) {
                            viewerCore.m(position);
                            continue;
                        }
                        break;
                    }
                    mMarsView.f.g();
                    break;
                }
                case 3:
                    // Case 3 passes the character count from the reference. Case 4 passes 0, so it
                    // lands at the start of that spine item.
                    mMarsView.u(pageReference.getSpineIndex(), pageReference.getCharCount(), listener);
                    break;
                case 4:
                    mMarsView.u(pageReference.getSpineIndex(), 0, listener);
                    break;
                case 5: {
                    final String path = pageReference.getPath();
                    final float rateInItem = pageReference.getRateInItem();
                    mMarsView.a();
                    final ViewerCore viewerCore = mMarsView.f;
                    viewerCore.e();
                    final int listenerId = viewerCore.k.b(listener);
                    final int position = viewerCore.U.position();
                    while (true) {
                        try {
                            viewerCore.U.put((byte) 26);
                            viewerCore.U.put((byte) 5);
                            viewerCore.U.putInt(listenerId);
                            // This record carries a path and then a float rate, instead of a
                            // single reference string.
                            ViewerCore.E(viewerCore.U, path);
                            viewerCore.U.putFloat(rateInItem);
                        } catch (BufferOverflowException e) {
                            viewerCore.m(position);
                            continue;
                        }
                        break;
                    }
                    mMarsView.f.g();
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
            // A negative index means the reference did not resolve to a CGV page, and the callback
            // gets FALSE.
            final int pageIndex = getPageIndexAtCgvReference(uri);
            if(pageIndex >= 0) {
                mCgvView.s(pageIndex);
                final List<BookView.PageStatus> pageStatuses = mCgvView.k();
                if (pageStatuses != null) {
                    mLinkHighlightManager.reset();
                    mLinkHighlightManager.updateLinkHighlightView(pageStatuses, mCgvView.u());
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
            return mMarsView.s(createScrollAnimationCallback(callback));
        } else if (mCgvView != null) {
            return mCgvView.r(false, createScrollAnimationCallback(callback));
        }
        return false;
    }

    public static class PageJumpListenerImpl implements PageJumpListener {
        /** 指定ページへの移動終了後に呼ばれる */
        @NonNull
        public ResultCallback<Boolean> mCallback;

        public PageJumpListenerImpl(@NonNull final ResultCallback<Boolean> callback) {
            mCallback = callback;
        }

        @Override
        public void onJumpToPageFinished(final boolean success) {
            // The success flag is forwarded through the shared static accept helper.
            BookPageView.accept(mCallback, success);
        }
    }

    public static class PageJumpUriConverter {
        private final UriConverter mConverter;

        public PageJumpUriConverter(@NonNull final FileProvider fileProvider,
                             @NonNull final SpineItemRef[] spineItemRefs,
                             @NonNull final XhtmlDocumentCache xhtmlDocumentCache) {
            mConverter =
                    new UriConverter(fileProvider, spineItemRefs, xhtmlDocumentCache);
        }

        public void cancel() {
            mConverter.cancelById("id");
        }

        public void close() {
            mConverter.close();
        }

        /**
         * Exactly one request is sent with the id "id", so the first response entry is the result.
         * A null response array gives the callback null.
         */
        public void request(@NonNull final UriConverter.Type type,
                     @NonNull final String uriStr,
                     @NonNull final ResultCallback<String> callback) {
            final UriConverter.RequestData[] requests = new UriConverter.RequestData[] {
                    new UriConverter.RequestData("id", uriStr)
            };
            mConverter.request(type, requests, false, new UriConverter.Callback() {
                @Override
                public void onConverted(@Nullable final UriConverter.ResponseData[] datas) {
                    callback.accept(datas != null ? datas[0].mCfi : null);
                }
            });
        }
    }

}
