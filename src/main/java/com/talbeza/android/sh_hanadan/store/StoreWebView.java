/*
 * Shows a store screen in a web view, loading either a plain URL or content that arrives as a
 * remote zip and is then shown from a local html file. The zip flow runs in this order: loadUrl
 * starts a receive into a per-URL temp directory, and ZipReceiveListener posts each callback to
 * uiHandler. After extraction, startCacheUpdate deletes the cache directory,
 * doUpdateCachedContents copies temp into cache on ZipContentsFetchTask, and FetchFinishedRunnable
 * notifies copyObservable, whose observer loads the cached html. The fields cacheFetchTask,
 * removeDirectoriesTask, zipTask and pendingLoad act as busy markers, and loadUrl and
 * loadCachedHtml check them before doing work. Lifecycle calls (attach, detach, visibility, pause,
 * stop) toggle stopped, and loadUrl ignores every request while stopped or detached.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.WebViewWithFooter;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.util.OperateRemoteZipFile;
import com.talbeza.android.sh_hanadan.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.MDUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

/**
 * 店舗画面用WebView
 */
public class StoreWebView extends StoreScreenBaseView {

    /** ロード完了通知をアプリ内で受け取るインターフェース */
    public interface OnLoadPageFinishListener {
        /**
         * ページのロードに失敗したとき
         * @see WebViewClient#onReceivedError(WebView, int, String, String)
         */
        void onPageError(WebView webView, int errorCode, String description, String failingUrl);
        /**
         * ページのロードが完了したとき
         * @see WebViewClient#onPageFinished(WebView, String)
         */
        void onPageDone(WebView webView, String url);
        /**
         * URLが読み込まれる直前に割り込むとき
         * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
         */
        boolean onUrlIntercepted(WebView webView, String url);
    }

    /** zipコンテンツの受信・再読み込みの状態を受け取るリスナインターフェース */
    public interface WebViewExtendReloadButtonListener {
        /**
         * zip受信処理からonUnzipStart()の通知があったときに呼ばれる
         * @param context 実行時のコンテキスト
         * @param orgView 実行時に渡されたビュー
         * @param reloadClickListener 再読み込み用のリスナ(nullの場合あり)
         */
        void onReloadShown(Context context, View orgView, View.OnClickListener reloadClickListener);

        /**
         * zip受信処理からonStart()の通知があったときに呼ばれる
         * @param context 実行時のコンテキスト
         * @param orgView 実行時に渡されたビュー
         * @param reloadClickListener 再読み込み用のリスナ(nullの場合あり)
         */
        void onReloadHidden(Context context, View orgView, View.OnClickListener reloadClickListener);

        /**
         * zipファイルの受信が終わった事を通知する
         * 実行結果と関わらず呼ばれる
         * @param context 実行時のコンテキスト
         * @param orgView 実行時に渡されたビュー
         * @param reloadClickListener 再読み込み用のリスナ(nullの場合あり)
         * @param result 実行結果
         */
        void onZipReceiveNotified(Context context, View orgView,
                View.OnClickListener reloadClickListener, boolean result);

        /**
         * zipファイルの解凍が終わった事を通知する
         * 実行結果と関わらず呼ばれる
         * @param context 実行時のコンテキスト
         * @param orgView 実行時に渡されたビュー
         * @param reloadClickListener 再読み込み用のリスナ
         * @param result 実行結果
         */
        void onZipExtractNotified(Context context, View orgView,
                View.OnClickListener reloadClickListener, boolean result);

        /** 再読み込みが要求されたときに呼ばれる */
        void onReloadRequested(Context context, View orgView,
                View.OnClickListener locationListener);

        /**
         * キャッシュ済みのページの読み込みが終了した
         * 成功と関係なく呼ばれる
         */
        void onReloadPageLoaded(Context context,
                View orgView, View.OnClickListener locationListener, boolean result);

        /**
         * ロードが停止されたときに呼ばれる
         * @param orgView 実行時に渡されたビュー
         */
        void onReloadDismissed(View orgView);
    }

    /** 新規作成用ビルダー */
    public static final StoreViewBuilder.ViewBuilder webViewBuilder =
            new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo target) {
            // createView does the shared wiring and the first load, using flags from flagsFor;
            // STORE_WEBVIEW gives only FLAG_STANDARD (0x01), so no title progress bar and no zip
            // handling.
            StoreWebView view = createView(target,
                    flagsFor(StoreConfig.StoreScreenType.STORE_WEBVIEW));

            // This builder and the zipped one differ from their title variants only in this
            // visibility value and in the flags they pass.
            setTitleBackgroundVisible(view, false);

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW;
        }
    };

    /** 新規作成用ビルダー (タイトルバックグランドあり版) */
    public static final StoreViewBuilder.ViewBuilder webViewWithTitleBuilder =
            new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo target) {
            StoreWebView view = createView(target,
                    flagsFor(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE));

            setTitleBackgroundVisible(view, true);

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE;
        }
    };

    /** 新規作成用ビルダー (トップ用) */
    public static final StoreViewBuilder.ViewBuilder topWebViewBuilder =
            new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo target) {
            StoreWebView view = createView(target,
                    flagsFor(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW));

            // The top-screen builders hide the title background directly and turn off zoom and the
            // footer; webViewFooter is null-checked because it comes from a layout lookup in the
            // constructor.
            view.titleBackground.setVisibility(View.GONE);
            if (view.webViewFooter != null) {
                view.webViewFooter.webSettings.setSupportZoom(false);
            }
            if (view.webViewFooter != null) {
                view.webViewFooter.hideFooter();
            }

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW;
        }
    };

    /** 新規作成用ビルダー (圧縮ファイルを展開してローカルに保存するWebView) */
    public static final StoreViewBuilder.ViewBuilder zippedWebViewBuilder =
            new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo target) {
            StoreWebView view = createView(target, flagsFor(
                    StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS));

            setTitleBackgroundVisible(view, false);

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };

    /** 新規作成用ビルダー (圧縮ファイルを展開してローカルに保存するWebView ; タイトルバックグランドあり版) */
    public static final StoreViewBuilder.ViewBuilder zippedWebViewWithTitleBuilder =
            new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo target) {
            StoreWebView view = createView(target, flagsFor(
                    StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS));

            setTitleBackgroundVisible(view, true);

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };

    /** 新規作成用ビルダー (圧縮ファイルを展開してローカルに保存するWebView ; トップページ用) */
    public static final StoreViewBuilder.ViewBuilder zippedTopWebViewBuilder =
            new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo target) {
            // The flags are 0x20 | 0x02 (0x22): zip handling like the other zipped builders, plus
            // the top-screen traits of no focus, no URI action and no custom-scheme handling.
            StoreWebView view = createView(target, flagsFor(
                    StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS));

            view.titleBackground.setVisibility(View.GONE);
            if (view.webViewFooter != null) {
                view.webViewFooter.webSettings.setSupportZoom(false);
            }
            if (view.webViewFooter != null) {
                view.webViewFooter.hideFooter();
            }

            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };

    /** このオブジェクトでの設定を受け取るフラグ */
    public final int flags;

    /** ルートView割り当て用 */
    public FrameLayout rootFrame;
    /** タイトル表示用のView */
    public TextView titleView;
    /** タイトル部のProgressバー */
    public CustomProgressBarLayout progressBarLayout;
    /** タイトルバックグランド */
    public BackGroundDecoratedFrameLayout titleBackground;

    /** Webkit用ビュー */
    public WebViewWithFooter webViewFooter;
    /** 初回のロードがまだ行われていなければtrue */
    public boolean initialLoad = true;
    /** 自身のURL(外部から設定されたURLを保存) */
    public String url;
    /** キャッシュが使えないときなどに表示するフォールバックURL */
    public String fallbackUrl = null;
    /** ページ読み込み完了時に{@link #url}を読み込み直すか */
    public boolean loadFallbackOnReceive = false;

    /** URIアクションをこのオブジェクトと関連づけているか */
    public boolean uriActionRegistered = false;
    /** ページ遷移が発生した時の処理を拡張するクラス */
    public final StoreWebViewExtendUriAction uriAction;
    /** AsyncTaskの結果をUIスレッドで処理するためのハンドラ */
    public final Handler uiHandler = new Handler();

    /** キャッシュするコンテンツパス(このアプリの内部ストレージ上のパス) */
    public final String cachedContentsFormat = SLIM.dataDir + "cached_contents/%s/";
    /**
     * Filled by getCachedContentsPath the first time it returns a path, then reused; it is not
     * recomputed if url changes later.
     */
    public String cachedContentsPath;
    /** キャッシュするコンテンツを受け取るための一時領域パス(このアプリの内部ストレージ上のパス) */
    public final String tmpContentsFormat = SLIM.dataDir + "cached_contents_tmp/%s/";
    /**
     * Filled by getTmpContentsPath the same way, from tmpContentsFormat and the URL hash.
     */
    public String tmpContentsPath;

    /** ロードが停止中ならtrue */
    public boolean stopped = true;
    /** 受信完了後にキャッシュの更新処理を行う場合はtrue */
    public boolean reloadAfterReceive = false;

    /** 店舗画面への遷移処理などを補佐する */
    public ImplExtendActionInterfaceStoreScreenBaseView extendActionInterface;

    /** プログレス表示用ウィジェット */
    public StoreScreenBaseView.StoreScreenProgressWidgetInterface progressWidget;

    /**
     * {@code Observable#setChanged()}は{@code protected}のため、
     * outer classからアクセスできるようwrapperを提供
     */
    public class FileOperationObservable extends Observable {
        @Override
        public void setChanged() {
            // Observable.notifyObservers delivers nothing unless the changed flag is set, so the
            // owners call this right before each notification.
            super.setChanged();
        }
    }

    /** コンテンツ更新後、ファイルをキャッシュ領域にコピーするときの状態を管理 */
    public final FileOperationObservable copyObservable = new FileOperationObservable();
    /** ディレクトリ削除の完了を通知する */
    public final FileOperationObservable removeObservable = new FileOperationObservable();
    /** 削除完了待ちでキャッシュ更新が保留されている場合はtrue */
    public boolean pendingLoad = false;

    /** 受信・再読み込みの状態を通知するリスナ */
    public WebViewExtendReloadButtonListener reloadButtonListener = null;

    /** キャッシュ済みコンテンツ表示時に、最後にロードの終了をアプリ側に通知できるようにするためのフラグ */
    public boolean cachedPageLoading = false;
    /** URL読み込み時に割り込みを入れるインターフェース */
    public OnLoadPageFinishListener onLoadPageFinishListener = null;
    /** URL読み込み時に割り込みを入れるインターフェースを設定する */
    public void setOnLoadPageFinishListener(OnLoadPageFinishListener listener) {
        // The listener gets first say in shouldOverrideUrlLoading and is told about page
        // completion and errors after this view's own handling.
        onLoadPageFinishListener = listener;
    }

    /** zip受信・解凍時の処理用リスナ */
    public final OperateRemoteZipFile.ReceiveAndExtractZipListener zipReceiveListener =
            new ZipReceiveListener(this);
    /** zip受信taskへの参照 */
    public OperateRemoteZipFile.TaskInterface zipTask;

    /** 画面種別から{@link #flags}に対する値を取得 */
    public static int flagsFor(StoreConfig.StoreScreenType screenType) {
        // Each screen type maps to a bit set, for example
        // STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS gives 0x20 | 0x10 | 0x01 = 0x31.
        // An unlisted type gives 0, which turns off title progress, zip handling and the
        // top-screen traits while still allowing URI action registration.
        switch (screenType) {
        case STORE_WEBVIEW:
            return FLAG_STANDARD;
        case STORE_WEBVIEW_WITH_TITLE:
            return FLAG_STANDARD | FLAG_SHOW_TITLE;
        case STORE_TOP_WEBVIEW:
            return FLAG_NO_FOOTER;
        case STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
            return FLAG_OPERATE_REMOTE_ZIPPED_CONTENTS | FLAG_STANDARD;
        case STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS:
            return FLAG_OPERATE_REMOTE_ZIPPED_CONTENTS | FLAG_SHOW_TITLE | FLAG_STANDARD;
        case STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS:
            return FLAG_OPERATE_REMOTE_ZIPPED_CONTENTS | FLAG_NO_FOOTER;
        default:
            return 0;
        }
    }

    /** フラグ: トップ以外の通常画面 */
    private static final int FLAG_STANDARD = 0x01;
    /** フラグ: トップ画面用 (フォーカス・URIアクションを持たない) */
    private static final int FLAG_NO_FOOTER = 0x02;
    /** フラグ: タイトル表示エリアのプログレスバーを使う */
    private static final int FLAG_SHOW_TITLE = 0x10;
    /** フラグ: リモートのzipファイルからデータの取得を行う */
    private static final int FLAG_OPERATE_REMOTE_ZIPPED_CONTENTS = 0x20;

    /**
     * @param context このクラスの使用が想定されるActivityのインスタンス
     * @param flags 上記の{@link #flags}に対するフラグビット
     */
    public StoreWebView(Context context, int flags) {
        super(context);
        this.flags = flags;
        // The view fills its parent, and the inflated layout holds the title, the progress bar and
        // the web view with its footer.
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootFrame = (FrameLayout) ((LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.store_webview, null);
        titleView = (TextView) rootFrame.findViewById(R.id.store_webview_title);
        progressBarLayout = (CustomProgressBarLayout) rootFrame.findViewById(R.id.store_webview_progress_bar);
        titleBackground = (BackGroundDecoratedFrameLayout) rootFrame.findViewById(R.id.store_webview_title_background);
        addView(rootFrame);

        webViewFooter = (WebViewWithFooter) rootFrame.findViewById(R.id.store_webview_webview);
        // Top screens never take focus, so key focus stays with the surrounding UI.
        if ((flags & FLAG_NO_FOOTER) != 0) {
            webViewFooter.setFocusable(false);
            webViewFooter.setFocusableInTouchMode(false);
        }

        // The URI action is created here, but its managers and listener are only attached in
        // registerUriAction, after setManager has supplied them.
        uriAction = new StoreWebViewExtendUriAction(context);
    }

    /** WebViewで店舗画面を開く処理用のクラス */
    public class StoreWebViewExtendUriAction extends ExtendUriAction {

        public StoreWebViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url) {
            // loadUrl itself drops the request while the view is stopped or detached, yet true is
            // still returned so the caller treats the URI as handled.
            if (webViewFooter != null) {
                loadUrl(url);
            }
            // 戻り値はコンテンツの中身にかかわらずtrue
            return true;
        }
    }

    /** タイトルバックグランドの表示を切り替える */
    public static void setTitleBackgroundVisible(StoreWebView view, boolean visible) {
        if (visible) {
            view.titleBackground.setVisibility(View.VISIBLE);
        } else {
            view.titleBackground.setVisibility(View.GONE);
        }
    }

    /** 子画面がある場合は子画面を一時停止させる */
    @Override
    public void onResume() {
        if (hasActiveChild()) {
            pauseTopChild();
        }
    }

    /** ロードを開始し、子画面がなければURIアクションを登録する */
    @Override
    public void onPause() {
        // startLoading returns at once if loading is already active, so calling it here, on attach
        // and on visibility changes is harmless; the URI action is registered only when no child
        // screen is on top.
        startLoading();

        if (!hasActiveChild()) {
            registerUriAction();
        } else {
            pauseTopChild();
        }
    }

    /** このビューの利用が完全に終了した場合の処理 */
    @Override
    public void onStop() {
        // The child is stopped first, then this view stops receiving URI actions, and finally
        // stopLoading cancels any zip receive and tells reloadButtonListener the load was
        // dismissed.
        stopTopChild();
        unregisterUriAction();
        stopLoading();
    }

    /**
     * URIアクションをこのオブジェクトと関連づける
     * @see #loadUrl(String)
     */
    public final void registerUriAction() {
        // The registered flag keeps uriAction from being added twice when visibility, attach and
        // pause all call this; top screens (FLAG_NO_FOOTER) never register at all.
        if (!uriActionRegistered && (flags & FLAG_NO_FOOTER) == 0) {
            if (extendActionInterface == null) {
                // The helper is built once per registration period from the managers set by
                // setManager and is rebuilt after each unregister.
                extendActionInterface =
                        new ImplExtendActionInterfaceStoreScreenBaseView(this,
                        fileManager, purchaseContentsManager, databaseManager,
                        downloadManager, downloadServiceManager, taskManager, networkConnection,
                        accountManager, syncManager, coinManager);
                extendActionInterface.listener = extendActionListener;
                uriAction.setManagers(purchaseContentsManager, databaseManager,
                        downloadManager, downloadServiceManager, fileManager,
                        accountManager, syncManager, coinManager);
                // Actions created by uriAction are routed through extendActionInterface, whose
                // listener opens child screens in onScreenAction.
                uriAction.actionListener = extendActionInterface;
            }
            UriAction.addExtendInterface(uriAction);
            uriActionRegistered = true;
        }
    }

    /**
     * URIアクションの関連づけを解除する
     * @see #loadUrl(String)
     */
    public final void unregisterUriAction() {
        if (uriActionRegistered) {
            UriAction.extendInterfaces.remove(uriAction);
            // Clearing the helper forces the next registration to build a fresh one with the
            // current manager references.
            extendActionInterface = null;

            uriActionRegistered = false;
        }
    }

    /**
     * このクラスから新規にViewを作成したときのリスナクラス
     */
    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener =
            new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {

        @Override
        public boolean onScreenAction(StoreConfig.StoreScreenType type, StoreViewBuilder.BuildViewInfo bvi) {
            // Returning false leaves NEWS_PV_LIST_VIEW to whatever other handler the caller has.
            if (type == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
                return false;
            }
            StoreScreenBaseView child = StoreViewBuilder.instance.createView(type, bvi);

            // When the child is accepted, this view stops taking URI actions so they reach the
            // child; true is returned even if addChildView refuses the child.
            if (addChildView(child)) {
                unregisterUriAction();
            }

            return true;
        }
    };

    /**
     * 表示状態に合わせてURIアクションの登録とロードの開始・停止を行う
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, whether INVISIBLE or GONE, unregisters the URI action and
        // stops loading.
        if (visibility == View.VISIBLE) {
            registerUriAction();
            startLoading();
        } else {
            unregisterUriAction();
            stopLoading();
        }
    }

    /**
     * Attachされたとき時の処理
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (networkConnection != null) {
            // Subscribing to network changes lets a reconnection trigger reloadIfNeeded while the
            // view is attached.
            networkConnection.addObserver(networkObserver);
        }

        startLoading();

        if (!hasActiveChild()) {
            registerUriAction();
        } else {
            pauseTopChild();
        }
    }

    /**
     * ネットワークに接続されたことを受けて再ロードを判断するリスナ
     * @see #loadUrl(String)
     */
    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            ObserverNotificationInfo nt = (ObserverNotificationInfo)o;
            // Only connection-established notifications cause a reload; disconnections and other
            // observer types are ignored.
            if (nt.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                    && nt.networkConnectionInfo.notifyType
                            == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                reloadIfNeeded();
            }
        }
    };

    /**
     * 再ロード処理をするかどうか判定する
     */
    public final void reloadIfNeeded() {
        if (webViewFooter == null) {
            return;
        }

        String current = webViewFooter.getCurrentUrl();
        String cached = getCachedHtmlUrl();
        if (current == null
                || isLocalErrorUrl(current) || isFallbackUrl(current)
                || (cached != null && cached.equals(current))) {
            loadUrl(url);
        } else {
            webViewFooter.reload();
            // A reload means a page is already present, so the one-time cache-first step in
            // loadUrl is skipped from now on.
            initialLoad = false;
        }
    }

    /**
     * Detachされたとき時の処理
     */
    @Override
    public void onDetachedFromWindow() {
        if (networkConnection != null) {
            // The observer is removed before teardown so a later reconnection cannot call
            // reloadIfNeeded on a detached view.
            networkConnection.deleteObserver(networkObserver);
        }

        stopTopChild();

        unregisterUriAction();

        stopLoading();

        // The superclass is called last, after the child, the URI action and the zip work have
        // been shut down.
        super.onDetachedFromWindow();
    }

    /**
     * ロードを停止させる。
     */
    public final void stopLoading() {
        // The stopped flag makes repeated stop calls cheap and keeps onReloadDismissed from firing
        // twice in a row.
        if (stopped) {
            return;
        }

        if (webViewFooter != null) {
            // Stopping the page and freeing web view memory keeps a hidden screen from holding
            // network and rendering resources.
            webViewFooter.webView.stopLoading();
            webViewFooter.webView.clearCache(false);
            webViewFooter.clearDisappearingChildren();
            webViewFooter.destroyDrawingCache();
            if (webViewFooter.webView != null) {
                webViewFooter.webView.freeMemory();
            }
        }

        // Resetting initialLoad makes the next startLoading run reloadIfNeeded, and loadUrl again
        // shows cached content before requesting the zip.
        initialLoad = true;

        stopped = true;

        if (zipTask != null) {
            // The receive is cancelled with interruption allowed, and the progress display it
            // turned on is hidden here because its completion callbacks will see stopped and only
            // clean up.
            zipTask.cancel(true);
            zipTask = null;
            setProgressVisible(View.GONE);
        }
        if (reloadButtonListener != null) {
            reloadButtonListener.onReloadDismissed(this);
        }

        // Any running fade-in started by startLoading is reset so a stopped view does not keep
        // animating.
        Animation animation = getAnimation();
        if (animation != null) {
            animation.reset();
            clearAnimation();
        }
    }

    /**
     * プログレスバーの表示切り替え
     *
     * @param visible 表示状態を表す値 android.view.Viewで定義されたもの
     */
    public final void setProgressVisible(int visible) {
        // With FLAG_SHOW_TITLE the title bar's own progress bar toggles between VISIBLE and
        // INVISIBLE, which keeps its layout space. Otherwise the external widget is used; a hide
        // request is dropped while purchaseContentsManager reports the contents list is updating,
        // but show requests always pass.
        if ((flags & FLAG_SHOW_TITLE) != 0) {
            if (visible == View.VISIBLE) {
                progressBarLayout.setVisibility(View.VISIBLE);
            } else {
                progressBarLayout.setVisibility(View.INVISIBLE);
            }
        } else if (progressWidget != null
                && (visible == View.VISIBLE || !purchaseContentsManager.isContentsListUpdating())) {
            progressWidget.onProgress(visible);
        }
    }

    /**
     * ロードを開始させる。
     */
    public final void startLoading() {
        // このメソッドは2回以上実行しても問題が起きない。
        if (!stopped) {
            return;
        }

        // stopped is cleared before the initialLoad check, so a view whose page is already loaded
        // only redoes the fade-in.
        stopped = false;

        // Top screens fade in over 1700 ms on every start, and any earlier animation is reset
        // first so fades do not overlap.
        if ((flags & FLAG_NO_FOOTER) == FLAG_NO_FOOTER) {
            Animation animation = getAnimation();
            if (animation != null) {
                animation.reset();
                clearAnimation();
            }
            AnimationUtils.fadeIn(this, 1700, null);
        }

        // initialLoad is true only before the first successful load call and after stopLoading, so
        // a plain resume keeps the current page.
        if (!initialLoad) {
            return;
        }

        reloadIfNeeded();
    }

    /**
     * 再読み込みボタン押下時にキャッシュを更新する
     * @see #loadUrl(String)
     */
    public final View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is told before the update starts; onReloadPageLoaded later reports the
            // outcome from doUpdateCachedContents or from the web view client.
            if (reloadButtonListener != null) {
                reloadButtonListener.onReloadRequested(getContext(), StoreWebView.this, null);
            }

            // The Last-Modified from the latest 200 response is passed along; if none was received
            // since it was last cleared, null is passed, and null is what gets saved on success.
            startCacheUpdate(StoreWebView.this, receivedLastModified);
        }
    };

    /** 受信したコンテンツのLast-Modified */
    public String receivedLastModified;
    /** 現在使用しているコンテンツのlast modified時間 */
    public String lastModified;

    /** {@link #lastModified}の書き込み */
    public static void saveLastModified(StoreWebView view, String lastModifiedStr) {
        // The received value counts as consumed once saved. The preference key is the fixed prefix
        // plus the URL hash, so each URL keeps its own value, which loadUrl passes to the zip
        // receive.
        view.receivedLastModified  = null;
        view.lastModified = lastModifiedStr;
        view.databaseManager.savePreferenceString(
                "ZIPPED_CONTENTS_LAST_MODIFIED_" + view.getUrlHash(), view.lastModified);
    }

    /** ディレクトリを削除するタスク */
    public AsyncTask<Void, Void, Void> removeDirectoriesTask;
    /** 実行中の削除タスクの完了後に削除するディレクトリ */
    public final ArrayList<String> pendingRemoveDirs = new ArrayList<String>();

    /**
     * 削除タスクの終了を通知する
     */
    private class RemoveDirectoriesFinishedRunnable implements Runnable {

        /** 終了ステータス */
        private final boolean success;

        /**
         * @param resultCode 成功ステータス
         */
        RemoveDirectoriesFinishedRunnable(boolean resultCode) {
            success = resultCode;
        }

        @Override
        public void run() {
            // The task marker is cleared first so removeDirectories below starts a new task
            // instead of queueing behind a finished one.
            removeDirectoriesTask = null;
            // Directories requested while the task ran are deleted now, and observers wait for
            // that follow-up to finish. If none of those directories still exist,
            // removeDirectories returns false and the notification happens right away.
            if (!pendingRemoveDirs.isEmpty()) {
                // 実行中に依頼されたディレクトリを続けて削除し、その完了で通知する
                ArrayList<String> nextDirs = new ArrayList<String>(pendingRemoveDirs);
                pendingRemoveDirs.clear();
                if (removeDirectories(nextDirs, null)) {
                    return;
                }
            }
            // Observers receive a Boolean and are then all removed, so every callback registered
            // through removeDirectories fires once, with the status of the last task in the chain.
            removeObservable.setChanged();
            removeObservable.notifyObservers(success);
            removeObservable.deleteObservers();
        }
    }

    /**
     * 指定のディレクトリを削除するタスク
     */
    private class RemoveDirectoriesTask extends AsyncTask<Void, Void, Void> {

        /** 操作対象ディレクトリ */
        private final ArrayList<String> existingDirs;

        /**
         * @param dirs 削除対象ディレクトリ
         */
        public RemoveDirectoriesTask(ArrayList<String> dirs) {
            // The task works on its own copy of the list, so later changes to the caller's list or
            // to pendingRemoveDirs do not affect this run.
            existingDirs = new ArrayList<String>(dirs);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            for (String cur : existingDirs) {
                // The result of each delete is not checked, so a finished task always reports
                // success.
                MGFileManager.delete(cur);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyRemoveResult();
        }

        @Override
        protected void onCancelled() {
            // Cancellation still posts a notification (with false) so waiting observers and the
            // removeDirectoriesTask marker are released.
            uiHandler.post(new RemoveDirectoriesFinishedRunnable(false));
        }

        /** メインスレッドに通知 */
        private void notifyRemoveResult() {
            uiHandler.post(new RemoveDirectoriesFinishedRunnable(true));
        }
    }

    /**
     * 引数のディレクトリを非同期で削除する
     * 存在するディレクトリが無い場合は何もしない
     * @param componentPaths 対象ディレクトリのリスト
     * @param callbackOnce 削除完了時に一度だけ呼ばれるオブザーバ
     * @return 削除処理が行われる場合true
     */
    public final boolean removeDirectories(ArrayList<String> componentPaths, Observer callbackOnce) {
        // Only paths that exist now are kept. For example, given [temp, cache] with only cache
        // present, the task deletes just the cache directory.
        ArrayList<String> existingDirs = new ArrayList<String>();
        for (String dir : componentPaths) {
            if (MGFileManager.exists(dir)) {
                existingDirs.add(dir);
            }
        }
        // When nothing exists, false is returned without registering callbackOnce, so callers must
        // do the follow-up work themselves, as doUpdateCachedContents, startCacheUpdate and
        // createView do.
        if (existingDirs.isEmpty()) {
            Log.w("PUBLIS", "StoreWebView:executeAsyncRemoveDirectory skip. no need to remove directories because they are not exist.");
            return false;
        }

        if (callbackOnce != null) {
            // The observer is added before the running-task check, so it is also notified when
            // queued directories are deleted by the follow-up task.
            removeObservable.addObserver(callbackOnce);
        }

        // 実行中のタスクがあればその完了後に削除され、その完了で通知される
        if (removeDirectoriesTask != null) {
            // Queued paths are picked up by RemoveDirectoriesFinishedRunnable when the current
            // task ends, and true tells the caller a notification will come.
            pendingRemoveDirs.addAll(existingDirs);
            return true;
        }

        removeDirectoriesTask = new RemoveDirectoriesTask(existingDirs);
        removeDirectoriesTask.execute();

        return true;
    }

    /**
     * コピータスクのキャンセル状態を返すオブジェクト
     */
    private static class RootDirectoryCancellable implements MGTaskManager.Cancellable {

        /** 対象のタスク */
        private final StoreWebView.ZipContentsFetchTask zipTask;

        public RootDirectoryCancellable(ZipContentsFetchTask task) {
            this.zipTask = task;
        }

        @Override
        public boolean isTaskCancelled() {
            // Gives copyDirectory a way to ask whether the copy task has been cancelled.
            return zipTask.isCancelled();
        }
    }

    /**
     * 受信したコンテンツを一時領域からキャッシュ領域にコピーするタスク
     */
    private class ZipContentsFetchTask extends AsyncTask<Void, Void, Boolean> {

        /** 親オブジェクト */
        private final StoreWebView owner = StoreWebView.this;
        /** 一時コンテンツ保存先 */
        private final String tmpDir;
        /** コンテンツキャッシュ保存先 */
        private final String cacheDir;

        /**
         * @param fetchTmpDirectory 一時コンテンツ保存先
         * @param fetchCacheDirectory コンテンツキャッシュ保存先
         */
        public ZipContentsFetchTask(String fetchTmpDirectory, String fetchCacheDirectory) {
            tmpDir = fetchTmpDirectory;
            cacheDir = fetchCacheDirectory;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // The copy runs at minimum thread priority from the temp directory into the cache
            // directory.
            Boolean res = owner.fileManager.copyDirectory(tmpDir, cacheDir, new RootDirectoryCancellable(this));
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result from the copy is treated as failure.
            if (result == null) {
                result = false;
            }
            notifyFetchResult(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled copy is reported as failure, so the observer clears Last-Modified and
            // removes the leftover directories.
            uiHandler.post(new FetchFinishedRunnable(false));
        }

        /**
         * 処理の終了をメインスレッドに通知する
         * @param fetchResult 処理結果
         */
        private void notifyFetchResult(boolean fetchResult) {
            uiHandler.post(new FetchFinishedRunnable(fetchResult));
        }
    }

    /**
     * コピー完了をオブザーバに通知する
     */
    private class FetchFinishedRunnable implements Runnable {

        /** 結果ステータス */
        private final boolean success;

        FetchFinishedRunnable(boolean resultCode) {
            success = resultCode;
        }

        @Override
        public void run() {
            // The marker is cleared before observers run because the observer in
            // doUpdateCachedContents may call loadCachedHtml, which would otherwise still see a
            // copy in progress and pick the fallback.
            cacheFetchTask = null;
            copyObservable.setChanged();
            copyObservable.notifyObservers(success);
            // Removing observers after each result makes every doUpdateCachedContents observer a
            // one-shot callback.
            copyObservable.deleteObservers();
        }
    }

    /** 受信ファイルをキャッシュ領域にコピーするタスク */
    public AsyncTask<Void, Void, Boolean> cacheFetchTask;

    /**
     * 一時領域に受信したコンテンツをキャッシュ領域にコピーし、
     * キャッシュのhtmlを表示する
     */
    public final void doUpdateCachedContents(final String lastModifiedStr) {
        // Both paths are computed on the calling thread from the URL hash and captured for the
        // observer and the copy task.
        final String tmpPath = getTmpContentsPath();
        final String destPath = getCachedContentsPath();

        Observer obs = new Observer() {

            /** 削除完了後に再表示するためのオブザーバ */
            private final Observer reloader = new Observer() {
                @Override
                public void update(Observable ob, Object target) {
                    // The reload after cleanup only happens if the view is still started and
                    // attached; otherwise the next startLoading reloads.
                    if (!stopped && !detached) {
                        loadUrl(url);
                    }
                }
            };

            @Override
            public void update(Observable ob, Object target) {
                boolean copySuccess = (Boolean) target;

                try {
                    if (!copySuccess) {
                        Log.e("PUBLIS", "StoreWebView:doUpdateCachedContents failed to copy received files!!");
                        // After a failed copy the saved Last-Modified is cleared, since the cache
                        // no longer holds the content it described.
                        saveLastModified(StoreWebView.this, null);

                        // ファイルコピーの失敗時は残留ファイルも削除する
                        ArrayList<String> dirs = new ArrayList<String>();
                        dirs.add(tmpPath);
                        dirs.add(destPath);
                        // Both temp and cache are removed; reloader loads url once the deletion
                        // completes, or the load happens inline when neither directory exists.
                        if (!removeDirectories(dirs, reloader)) {
                            // 削除が行われない場合は通知が来ないのでここで読み込む
                            if (!stopped && !detached) {
                                loadUrl(url);
                            }
                        }
                        // Returning here still runs the finally block, which hides progress and
                        // reports the failure.
                        return;
                    }

                    // html のアドレスを決定し、ロードさせる
                    boolean htmlKnown = false;
                    // The memoised html URL is dropped because the cache directory was just
                    // replaced and may hold a differently named file.
                    cachedHtmlUrl = null;
                    String contentsUrl = getCachedHtmlUrl();
                    if (contentsUrl == null) {
                        Log.e("PUBLIS", "StoreWebView:findAndLoadCachedHtmlContents can not find cached html contents!!");
                    } else {
                        htmlKnown = true;
                        // cachedPageLoading makes onPageFinished or onReceivedError report
                        // onReloadPageLoaded when this file finishes loading.
                        cachedPageLoading = true;
                        loadUrl(contentsUrl);
                    }

                    if (htmlKnown) {
                        // Last-Modified is saved only when an html file was actually found in the
                        // new cache.
                        saveLastModified(StoreWebView.this, lastModifiedStr);
                    } else {
                        // With no html in the copied content the run counts as failed;
                        // loadCachedHtml then shows the fallback if there is one and otherwise
                        // does nothing.
                        copySuccess = false;

                        loadCachedHtml();
                    }

                    // 一時領域を削除
                    ArrayList<String> dirs = new ArrayList<String>();
                    dirs.add(tmpPath);
                    // The temp copy is no longer needed after a successful copy, and no one waits
                    // on this deletion.
                    removeDirectories(dirs, null);
                } finally {
                    setProgressVisible(View.GONE);
                    receivedLastModified = null;

                    // Only failures are reported here; success is reported later by the web view
                    // client through cachedPageLoading.
                    if (!copySuccess && reloadButtonListener != null) {
                        reloadButtonListener.onReloadPageLoaded(getContext(), StoreWebView.this, null, false);
                    }
                }
            }
        };

        // The observer is always registered, but a copy starts only if none is running. A second
        // call during a copy therefore shares the running copy's result, and both observers then
        // try to load the cached html.
        copyObservable.addObserver(obs);
        if (cacheFetchTask == null) {
            cacheFetchTask = new ZipContentsFetchTask(tmpPath, destPath);
            cacheFetchTask.execute();
        }
    }

    /**
     * キャッシュ領域を削除してから、受信済みのコンテンツでキャッシュを更新する
     *
     * @param view 対象のView
     * @param lastModifiedStr 今回受け取ったLast-Modified
     */
    public static void startCacheUpdate(StoreWebView view, String lastModifiedStr) {
        // The cache directory is deleted before copying so files from the previous content cannot
        // mix with the new ones.
        final ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(view.getCachedContentsPath());

        Observer awaitRefresh = new RetryLoadObserver(view, lastModifiedStr);
        // If the cache does not exist the copy starts at once. Otherwise pendingLoad makes
        // loadCachedHtml prefer the fallback until RetryLoadObserver runs after the deletion.
        if (!view.removeDirectories(dirs, awaitRefresh)) {
            view.doUpdateCachedContents(lastModifiedStr);
        } else {
            view.pendingLoad = true;
        }
    }

    /**
     * Viewを作成し、{@link #url}の性質に合わせて初回の読み込みを行う。
     * @param viewInfo 作成されるViewに対する設定
     * @param viewFlags このviewのフラグ {@link #flags}参照。
     * @return 作成したView
     */
    public static StoreWebView createView(StoreViewBuilder.BuildViewInfo viewInfo, int viewFlags) {
        StoreWebView newView = new StoreWebView(viewInfo.context, viewFlags);
        newView.setManager(viewInfo.downloadManager, viewInfo.fileManager,
                viewInfo.databaseManager, viewInfo.purchaseContentsManager,
                viewInfo.downloadServiceManager, viewInfo.taskManager, viewInfo.networkConnection,
                viewInfo.accountManager, viewInfo.syncManager, viewInfo.coinManager);

        // text3 carries the fallback URL and text1 the target URL, which in zip mode is the zip's
        // address.
        newView.fallbackUrl = viewInfo.text3;
        newView.reloadButtonListener = viewInfo.webViewReloadListener;
        String zipPath = viewInfo.text1;

        if (newView.webViewFooter != null) {
            newView.url = zipPath;

            // The footer's built-in error dialog and error action are turned off because
            // ExtendWebViewClint handles errors by loading the fallback or the local error page.
            newView.webViewFooter.setShowErrorDlg(false);

            WebViewClient extendClient = newView.new ExtendWebViewClint();
            newView.webViewFooter.setWebViewClient(extendClient);

            newView.webViewFooter.setEnableErrorAction(false);

            if ((newView.flags & FLAG_OPERATE_REMOTE_ZIPPED_CONTENTS) == 0) {
                // In plain mode with a fallback, the fallback is requested first and
                // loadFallbackOnReceive makes onPageFinished request url afterwards; loadUrl
                // ignores requests while the view is stopped.
                if (newView.fallbackUrl != null) {
                    newView.loadUrl(newView.fallbackUrl);
                    newView.loadFallbackOnReceive = true;
                } else {
                    newView.loadUrl(newView.url);
                }
            } else {
                // The Last-Modified saved for this URL is restored so the first zip request can
                // compare against the cached content.
                String lmStr = newView.databaseManager.getPreferenceString(
                        "ZIPPED_CONTENTS_LAST_MODIFIED_" + newView.getUrlHash());
                newView.lastModified = lmStr;
                // This resource decides what happens after extraction. When true, received content
                // replaces the cache at once; when false, the extracted files stay in temp and the
                // cache is only updated when reloadClickListener runs.
                newView.reloadAfterReceive = newView.getContext().getResources().
                        getBoolean(R.bool.webview_update_trigger_after_received_contents);

                // Cached html, or the fallback if none is cached, is requested first so something
                // can be shown before any download.
                newView.loadCachedHtml();

                ArrayList<String> compDirs = new ArrayList<String>();
                compDirs.add(newView.getTmpContentsPath());
                // Any temp directory left from an earlier run is deleted first, and ReloadObserver
                // requests url when that finishes; if none exists, url is requested immediately.
                if (!newView.removeDirectories(compDirs, newView.new ReloadObserver())) {
                    newView.loadUrl(newView.url);
                }
            }
        }

        newView.containerView = viewInfo.viewGroup;

        // The external progress widget is left unset here, so without FLAG_SHOW_TITLE no progress
        // is shown unless the caller assigns one.
        newView.progressWidget = null;

        return newView;
    }

    /** 削除完了後に{@link #url}を読み込むオブザーバ */
    private class ReloadObserver implements Observer {
        /** 親Viewの参照 */
        final StoreWebView outer;

        ReloadObserver() {
            this.outer = StoreWebView.this;
        }

        @Override
        public void update(Observable o, Object data) {
            // Requests the view's own URL, which in zip mode starts the download once no task is
            // busy.
            outer.loadUrl(outer.url);
        }
    }

    /** キャッシュ領域の削除完了後にキャッシュ更新を行うオブザーバ */
    private static class RetryLoadObserver implements Observer {
        /** 親Viewの参照 */
        private final StoreWebView outer;
        /** キャッシュ更新時に保存するLast-Modified */
        private final String path;

        @Override
        public void update(Observable o, Object data) {
            // pendingLoad is cleared before the update so loadCachedHtml inside it is no longer
            // forced to the fallback.
            outer.pendingLoad = false;
            outer.doUpdateCachedContents(path);
        }

        RetryLoadObserver(StoreWebView outer, String lastModified) {
            this.outer = outer;
            // The field named path holds the Last-Modified value to save once the cache update
            // succeeds.
            this.path = lastModified;
        }
    }

    /** コンテンツのキャッシュ領域のパスを返す */
    public final String getCachedContentsPath() {
        // The path is the data directory plus "cached_contents/" plus the URL hash, for example
        // dataDir/cached_contents/<hash>/; null when no URL is set.
        if (url == null) {
            return null;
        }
        if (cachedContentsPath == null) {
            this.cachedContentsPath = String.format(cachedContentsFormat, getUrlHash());
        }
        return this.cachedContentsPath;
    }

    /** ロードするhtmlファイルのURLのキャッシュ */
    public String cachedHtmlUrl;

    /**
     * キャッシュ領域からhtmlファイルを検索し、そのURLを返す
     * @see #getCachedContentsPath()
     * @see #cachedHtmlUrl
     */
    public final String getCachedHtmlUrl() {
        // Only a found file is memoised, so while the cache has no html every call rescans the
        // directory; the memo is cleared after a copy and on a 304 response.
        if (cachedHtmlUrl == null) {
            String htmlFile = findHtmlFile(getCachedContentsPath());
            if (htmlFile != null) {
                this.cachedHtmlUrl = "file://" + htmlFile;
            }
        }
        return this.cachedHtmlUrl;
    }

    /**
     * 指定ディレクトリ以下のhtmlファイルのパスを探す
     * 直下に無ければ最初に見つかったサブディレクトリを探す
     * @param lastExistingDir 検索するディレクトリ
     * @return htmlファイルのパス ないときnull
     */
    public final String findHtmlFile(String lastExistingDir) {
        // A missing directory, including a null path from getCachedContentsPath, gives null.
        if (!MGFileManager.exists(lastExistingDir)) {
            Log.e("PUBLIS", "StoreWebView:findHtmlContentsFile input path is not exist!!");
            return null;
        }

        String dir = lastExistingDir;
        // A trailing slash is added so file names can be appended directly.
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }

        File scanDir = new File(dir);
        String[] list = scanDir.list();
        if (list == null || list.length == 0) {
            Log.e("PUBLIS", "StoreWebView:findHtmlContentsFile file is not exist!!");
            return null;
        }

        // The first entry ending in ".html" or ".htm" wins, with case-sensitive matching and in
        // the order File.list returns entries.
        for (String cur : list) {
            boolean htmlFound = cur.endsWith(".html") || cur.endsWith(".htm");
            if (htmlFound) {
                return dir + cur;
            }
        }

        // Only the first subdirectory found is searched, and its result is returned even if null.
        // For example, <hash>/site/index.html is found, but html in a second subdirectory is not.
        for (String cur : list) {
            File file = new File(dir + cur);
            if (file.isDirectory()) {
                return findHtmlFile(dir + cur);
            }
        }
        return null;
    }

    /** キャッシュのHTMLファイル(取得できない場合はフォールバック)を表示させる */
    public final boolean loadCachedHtml() {
        String htmlUrl = getCachedHtmlUrl();
        // The fallback replaces the cached page while a copy or cache deletion is in progress.
        // Without a fallback, the cached URL is still used if one exists.
        if (htmlUrl == null || cacheFetchTask != null || pendingLoad) {
            // キャッシュが無いか更新中の場合はフォールバックがあればそちらを使う
            if (fallbackUrl != null) {
                htmlUrl = fallbackUrl;
            }
        }

        if (htmlUrl != null) {
            loadUrl(htmlUrl);
            return true;
        }

        // false means neither a cached page nor a fallback exists, which tells loadUrl to go
        // straight to the download.
        return false;
    }

    /** 圧縮ファイルを保存するディレクトリ名(URLのMD5ハッシュ) */
    public String urlHash;

    /** メンバ変数のurlからディレクトリ名生成用のハッシュを返す */
    public final String getUrlHash() {
        // The hash is the hex MD5 of the URL's bytes in the platform default charset. It is
        // computed once and kept, and it is null while url is null.
        if (urlHash == null && url != null) {
            try {
                byte[] hashedUrlBytes = MessageDigest.getInstance("MD5").digest(url.getBytes());
                urlHash = MDUtils.toHex(hashedUrlBytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        }
        return urlHash;
    }

    /**
     * コンテンツを受け取るための一時領域のパスを返す
     * @see #getCachedContentsPath()
     */
    public final String getTmpContentsPath() {
        if (url == null) {
            return null;
        }
        if (tmpContentsPath == null) {
            tmpContentsPath = String.format(tmpContentsFormat, getUrlHash());
        }
        return tmpContentsPath;
    }

    /**
     * urlがローカルエラー画面表示用のものか
     * @param url 判別するURL
     */
    public final boolean isLocalErrorUrl(String url) {
        if (url != null) {
            Context context = getContext();
            // Matches exactly against the string resource that onReceivedError loads as the local
            // error page.
            String errorPath = context.getString(R.string.webview_local_error_url);
            if (url.equals(errorPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * urlがフォールバック用のものか
     * @param url 判別するURL
     */
    public final boolean isFallbackUrl(String url) {
        if (url != null) {
            // Compares with fallbackUrl, so a null argument or a null fallback gives false.
            if (url.equals(fallbackUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 表示対象ページを判断してロードする
     * zipコンテンツを扱う場合、file://以外のURLはzipとして受信する
     * @param url 読み込むurl
     */
    public final void loadUrl(String url) {
        // Requests made while stopped, detached or without a web view are dropped, not queued;
        // startLoading later uses reloadIfNeeded to load again.
        if (stopped || detached || webViewFooter == null) {
            return;
        }

        String current = webViewFooter.getCurrentUrl();
        // History is cleared when leaving or entering the error or fallback page, so Back never
        // returns to them, and the footer buttons are refreshed to match.
        if ((current != null && (isLocalErrorUrl(current) || isFallbackUrl(current)))
                || isLocalErrorUrl(url) || isFallbackUrl(url)) {
            // エラー画面・フォールバックは履歴に残さない
            webViewFooter.webView.clearHistory();
            webViewFooter.updateBackButton();
            webViewFooter.updateForwardButton();
            webViewFooter.clearHistoryPending = false;
        }

        if ((flags & FLAG_OPERATE_REMOTE_ZIPPED_CONTENTS) != 0
                && !url.startsWith("file://")) {
            // The first zip-mode load shows cached html or the fallback and returns.
            // loadFallbackOnReceive then makes onPageFinished call loadUrl(url) again, which, now
            // that initialLoad is false, starts the download.
            if (initialLoad) {
                initialLoad = false;
                if (loadCachedHtml()) {
                    loadFallbackOnReceive = true;
                    return;
                }
            }
            // Only one receive, copy or deletion runs at a time, and nothing is requested while
            // offline; the request is dropped and a network reconnection or a later load call
            // retries.
            if (cacheFetchTask != null
                    || removeDirectoriesTask != null
                    || zipTask != null
                    || MGConnectionManager.isOffline()) {
                return;
            }

            setProgressVisible(View.VISIBLE);
            // The zip is saved under the temp directory using the file name of this.url, even when
            // a different URL argument is downloaded; lastModified is passed so the response can
            // be 304.
            zipTask = new OperateRemoteZipFile().receiveAndExtractZipFile(
                    fileManager, url, getTmpContentsPath() + FileUtils.getFileName(this.url),
                    lastModified, true, zipReceiveListener);
        } else {
            webViewFooter.loadUrl(url);
            initialLoad = false;
        }
    }

    /** zipの受信・解凍の通知を受け取るリスナ */
    private static class ZipReceiveListener implements OperateRemoteZipFile.ReceiveAndExtractZipListener {

        /** リスナの親 */
        private final StoreWebView outer;

        /** @param orgOuter 実行時のView */
        ZipReceiveListener(StoreWebView orgOuter) {
            outer = orgOuter;
        }

        @Override
        public void onStart() {
            // Every callback is posted through uiHandler, so the view's fields are only touched on
            // the thread that created the handler.
            outer.uiHandler.post(outer.new ReceiveStartedRunnable(this));
        }

        @Override
        public void onResponse(final MGConnectionManager.MGResponse response) {
            outer.uiHandler.post(outer.new ReceiveResponseRunnable(this, response));
        }

        @Override
        public void onComplete(final boolean success) {
            outer.uiHandler.post(outer.new ReceiveDoneRunnable(this, success));
        }

        @Override
        public void onUnzipStart() {
            // The onUnzipStart callback is handled by ReceiveFailedRunnable, which calls
            // onReloadShown.
            outer.uiHandler.post(outer.new ReceiveFailedRunnable(this));
        }

        /** 一時領域を削除し、プログレス表示を消す */
        private static void finishReceive(ZipReceiveListener listener) {
            // Cleanup after a receive deletes the temp directory, with no observer, and hides the
            // progress display.
            ArrayList<String> fetchDir = new ArrayList<String>();
            fetchDir.add(listener.outer.getTmpContentsPath());
            listener.outer.removeDirectories(fetchDir, null);

            listener.outer.setProgressVisible(View.GONE);
        }
    }

    /** 受信開始時の処理 */
    private class ReceiveStartedRunnable implements Runnable {

        /** 処理実行時のリスナ */
        private final ZipReceiveListener listener;

        ReceiveStartedRunnable(ZipReceiveListener zipReceiveListener) {
            this.listener = zipReceiveListener;
        }

        @Override
        public void run() {
            // If the view stopped meanwhile, the receive is abandoned, the task reference dropped
            // and the temp directory removed.
            if (listener.outer.stopped || listener.outer.detached) {
                listener.outer.zipTask = null;
                ZipReceiveListener.finishReceive(listener);
                return;
            }

            if (reloadButtonListener != null) {
                reloadButtonListener.onReloadHidden(
                        listener.outer.getContext(), listener.outer, null);
            }
        }

    }

    /** 解凍完了時の処理 */
    private class ReceiveDoneRunnable implements Runnable {
        /** 処理実行時のリスナ */
        private final ZipReceiveListener listener;
        /** 成功フラグ */
        private final boolean success;

        ReceiveDoneRunnable(ZipReceiveListener zipReceiveListener, boolean success) {
            this.listener = zipReceiveListener;
            this.success = success;
        }

        @Override
        public void run() {
            // finish stays true on every early return, so stopped views and failed extractions
            // also clean up temp and hide progress.
            boolean finish = true;

            // The reference is cleared first so a later loadUrl is not blocked by a finished
            // receive.
            listener.outer.zipTask = null;
            try {
                if (listener.outer.stopped || listener.outer.detached
                        || listener.outer.webViewFooter == null) {
                    return;
                }

                if (reloadButtonListener != null) {
                    reloadButtonListener.onZipExtractNotified(listener.outer.getContext(), listener.outer,
                            listener.outer.reloadClickListener, success);
                }

                if (!success) {
                    return;
                }

                finish = false;
                // Without automatic updates the extracted files stay in temp for
                // reloadClickListener, and the current cached page is loaded only if it is not
                // already shown.
                if (!listener.outer.reloadAfterReceive) {
                    // 現在cachedHtmlをWebViewに読み込ませていない場合は読み込ませる
                    String current = listener.outer.webViewFooter.getCurrentUrl();
                    String htmlUrl = listener.outer.getCachedHtmlUrl();
                    boolean loaded = current != null && current.equals(htmlUrl);
                    if (!loaded) {
                        listener.outer.loadCachedHtml();
                    }
                } else {
                    // With automatic updates the cache is replaced now, and progress stays visible
                    // until doUpdateCachedContents hides it.
                    startCacheUpdate(listener.outer, listener.outer.receivedLastModified);
                }
            } finally {
                if (finish) {
                    ZipReceiveListener.finishReceive(listener);
                } else if (!listener.outer.reloadAfterReceive) {
                    listener.outer.setProgressVisible(View.GONE);
                }
            }
        }

    }

    /** onUnzipStart()通知時の処理 */
    private class ReceiveFailedRunnable implements Runnable {

        /** 処理実行時のリスナ */
        private final ZipReceiveListener listener;

        ReceiveFailedRunnable(ZipReceiveListener zipReceiveListener) {
            this.listener = zipReceiveListener;
        }

        @Override
        public void run() {
            if (listener.outer.stopped || listener.outer.detached) {
                listener.outer.zipTask = null;
                ZipReceiveListener.finishReceive(listener);
                return;
            }

            if (reloadButtonListener != null) {
                reloadButtonListener.onReloadShown(
                        listener.outer.getContext(), listener.outer, null);
            }
        }

    }

    /** 受信レスポンス受け取り時の処理 */
    private class ReceiveResponseRunnable implements Runnable {

        /** 処理実行時のリスナ */
        private final ZipReceiveListener listener;
        /** 受信したレスポンス */
        private final MGConnectionManager.MGResponse response;

        /**
         * @param zipReceiveListener 処理実行時のリスナ
         * @param response その時のレスポンス
         */
        ReceiveResponseRunnable(ZipReceiveListener zipReceiveListener,
                MGConnectionManager.MGResponse response) {
            this.listener = zipReceiveListener;
            this.response = response;
        }

        @Override
        public void run() {
            boolean finish = true;
            try {
                if (listener.outer.stopped || listener.outer.detached
                        || listener.outer.webViewFooter == null) {
                    return;
                }

                // Success needs both a zero transport result code and, for the listener's flag,
                // HTTP 200. A 304 is therefore reported to onZipReceiveNotified as false even
                // though the cache is then used.
                boolean netResult = MGConnectionManager.getResultCode(response.resultCode) == 0;
                if (reloadButtonListener != null) {
                    reloadButtonListener.onZipReceiveNotified(listener.outer.getContext(), listener.outer,
                            null, netResult && response.statusCode == 200);
                }

                if (!netResult) {
                    Log.e("PUBLIS",
                            "StoreWebView:onZipContentsReceiveFinished skipped, code =" + response.resultCode);
                    return;
                }

                switch (response.statusCode) {
                // On 200 the temp directory is kept and cleanup waits for extraction in
                // ReceiveDoneRunnable; the Last-Modified is held until the cache update saves it.
                case 200:
                    // 解凍完了の通知まで後処理は行わない
                    finish = false;
                    receivedLastModified = response.lastModified;
                    break;
                // 304 means the cached content is still current: the cached html is looked up
                // again and shown if it is not already on screen.
                case 304:
                    {
                        cachedHtmlUrl = null;
                        String contentsUrl = getCachedHtmlUrl();
                        if (contentsUrl == null) {
                            Log.e("PUBLIS",
                                    "StoreWebView:onZipContentsReceiveFinished can not find received html contents.");

                            // The server reports no change but no html is cached, so the saved
                            // Last-Modified is cleared and the fallback or the URL is loaded
                            // instead.
                            saveLastModified(listener.outer, null);
                            if (fallbackUrl != null) {
                                loadUrl(fallbackUrl);
                            } else {
                                loadUrl(listener.outer.url);
                            }
                            break;
                        }

                        String current = listener.outer.webViewFooter.getCurrentUrl();
                        if (current == null || !current.equals(contentsUrl)) {
                            listener.outer.loadUrl(contentsUrl);
                        }
                    }
                    break;
                // Any other status is logged and falls through to cleanup, leaving the current
                // page as it is.
                default:
                    Log.e("PUBLIS",
                            "StoreWebView:onZipContentsReceiveFinished response failed, http response =" +
                                response.statusCode);
                    break;
                }
            } finally {
                // The task reference is cleared in every case except 200, where
                // ReceiveDoneRunnable clears it after extraction.
                if (finish) {
                    listener.outer.zipTask = null;
                    ZipReceiveListener.finishReceive(listener);
                }
            }
        }

    }

    /** WebViewのクライアント設定 */
    public class ExtendWebViewClint extends WebViewClient {

        /** 独自スキームのURLは{@code url}パラメータのページを開く */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The listener's return value is used unless the custom scheme below applies, in which
            // case the load is always consumed.
            boolean intercepted = false;
            if (onLoadPageFinishListener != null) {
                intercepted = onLoadPageFinishListener.onUrlIntercepted(webView, url);
            }
            Uri urlString = Uri.parse(url);
            // On screens other than the top screen, a com-access-webview link with url=X calls
            // loadUrl(X) with the decoded value; without a url parameter the click is swallowed.
            if ((flags & FLAG_NO_FOOTER) == 0
                    && urlString.getScheme() != null
                    && urlString.getScheme().equals("com-access-webview")) {
                String openUrl = urlString.getQueryParameter("url");
                if (openUrl != null) {
                    StoreWebView.this.loadUrl(openUrl);
                }
                return true;
            }
            return intercepted;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (detached) {
                return;
            }

            // The title progress bar is shown at page start, whether or not this screen shows the
            // title area.
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // This is reported before the detached check so the reload listener always learns the
            // cached page finished loading.
            if (cachedPageLoading) {
                cachedPageLoading = false;
                if (reloadButtonListener != null) {
                    reloadButtonListener.onReloadPageLoaded(getContext(), StoreWebView.this, null, true);
                }
            }
            if (detached) {
                return;
            }

            progressBarLayout.setVisibility(View.INVISIBLE);
            String title = view.getTitle();
            titleView.setText(title);

            // The page that just finished was a placeholder (cached html or fallback), so the real
            // url is now requested; in zip mode that starts the download.
            if (loadFallbackOnReceive) {
                // 本来のURLを読み込み直す
                loadUrl(StoreWebView.this.url);
                loadFallbackOnReceive = false;
            }

            if (onLoadPageFinishListener != null) {
                onLoadPageFinishListener.onPageDone(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            if (onLoadPageFinishListener != null) {
                onLoadPageFinishListener.onPageError(view, errorCode, description, failingUrl);
            }
            if (cachedPageLoading) {
                cachedPageLoading = false;
                if (reloadButtonListener != null) {
                    reloadButtonListener.onReloadPageLoaded(getContext(), StoreWebView.this, null, false);
                }
            }
            if (detached) {
                return;
            }

            // キャッシュのhtmlでエラーになった場合はLast-Modifiedをクリア
            String cached = getCachedHtmlUrl();
            // If the cached html itself fails, the saved Last-Modified is cleared, so the stored
            // value no longer points at content that cannot be shown.
            if (cached != null && cached.equals(failingUrl)) {
                saveLastModified(StoreWebView.this, null);
            }

            // フォールバックが指定されていればフォールバックを、なければローカルのエラー画面を表示
            if (fallbackUrl != null && !failingUrl.equals(fallbackUrl)) {
                if (failingUrl.equals(url)) {
                    loadFallbackOnReceive = false;
                } else {
                    loadFallbackOnReceive = true;
                }
                loadUrl(fallbackUrl);
            } else {
                // Without a usable fallback the local error page is loaded; loadUrl then clears
                // history so Back skips it.
                loadUrl(getContext().getString(R.string.webview_local_error_url));
            }
        }
    }
}
