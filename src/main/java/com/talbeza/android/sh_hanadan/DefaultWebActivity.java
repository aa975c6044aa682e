/*
 * Hosts a WebViewWithFooter browser screen. Its fullscreen mode, orientation, header, footer,
 * hardware layer and back button are set from the "extra" Bundle of the launching intent. onCreate
 * takes the shared managers from PBApplication. ExtendWebViewClint drives the progress bar and
 * title, sends one analytics event per navigation and reroutes special URLs. When useExtInterface
 * is set, onResume wires ImplExtendActionInterfaceWebView to ExtendUriAction and registers it with
 * UriAction, and onPause unregisters it, so page-side calls are routed here only while the screen
 * is in the foreground. Those calls can lay a store view over the web content. storeView stays
 * non-null while it is shown, and it drives back handling and lifecycle forwarding.
 */
package com.talbeza.android.sh_hanadan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.ContentsDetailView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;

/**
 * WebViewで構成したWebブラウザクラスです。
 */
public class DefaultWebActivity extends CustomActivity {
    public static final int DEFAULT_INDEX = 0;
    public TextView titleView = null;
    public CustomProgressBarLayout progressBar = null;
    /** Web上から内部APIの呼び出しを行う為のコンテナ */
    public ImplExtendActionInterfaceWebView implExtendInterface;
    /** 内部APIの呼び出しを行う為のオブジェクト */
    public ExtendUriAction extendUriAction;
    /** 拡張インターフェースを利用するかどうか */
    public boolean useExtInterface = false;
    /**
     * This container of the web content is hidden when a store view slides in and shown again when
     * back removes the store view. It is distinct from the outer default_webview_layout frame that
     * receives the store view.
     */
    public ViewGroup webViewLayout = null;
    /** ストア画面を表示するView */
    public View storeView = null;
    /** WebView本体 */
    public WebViewWithFooter webViewWithFooter;
    /**
     * These managers, down to coinManager, are filled from PBApplication in onCreate and handed to
     * the extension objects in onResume. They are null until onCreate runs.
     */
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public NetworkConnection networkConnection = null;
    public MGAccountManager accountManager;
    public MGTaskManager taskManager;
    public SyncManager syncManager;
    public CoinManager coinManager;

    public final WebViewClient extendWebViewClient = new ExtendWebViewClint();
    /**
     * WebView拡張呼び出しの為のリスナーです。
     */
    public final ImplExtendActionInterfaceWebView.ExtendActionWebViewListener extendActionWebViewListener = new ImplExtendActionInterfaceWebView.ExtendActionWebViewListener() {

        @Override
        public void onScreenRequested(final StoreConfig.StoreScreenType type, final StoreViewBuilder.BuildViewInfo info) {
            // Only one store view can exist at a time. A request that arrives while storeView is
            // set is dropped, not queued.
            if (storeView != null) {
                // すでに購読系View表示中なので表示しない。
                return;
            }
            FrameLayout webViewLayout = findViewById(R.id.default_webview_layout);
            final StoreScreenBaseView newView = StoreViewBuilder.instance.createView(type, info);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.weight = 1.0f;

            FrameLayout.LayoutParams newViewParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The store view is added to the outer frame on top of the web layout and fills it.
            webViewLayout.addView(newView, newViewParam);
            // storeView is recorded before the animation runs, so back presses and further
            // requests already see it during the slide.
            storeView = newView;

            final ViewGroup targetView = DefaultWebActivity.this.webViewLayout;
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // At the start of the slide the web layout is set to GONE, and at the end the
                    // store view is made visible and MainActivity.storeViewAvailable is set.
                    if (targetView != null) {
                        targetView.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // storeView is checked again because a back press can clear it before the
                    // animation ends.
                    if (storeView != null) {
                        storeView.setVisibility(View.VISIBLE);
                    }
                    MainActivity.storeViewAvailable = true;
                }
            };
            AnimationUtils.slideViews(DefaultWebActivity.this.webViewLayout, newView, 300, listener);

        }

        @Override
        public void onUrlRequested(String url) {
            // Navigation requests from the page are turned into a main-screen intent by
            // ExtensionSchemeUtils and started with no transition animation.
            Intent intent = ExtensionSchemeUtils.createMainIntent(DefaultWebActivity.this, url, null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            DefaultWebActivity.this.startActivity(intent);
        }
    };
    @Override
    public void finish() {
        super.finish();
        // This sets the exit transition to the close animation. The enter argument of 0 means no
        // animation for the screen that is revealed.
        overridePendingTransition(0, R.anim.webview_close_animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_webview_activity);
        PBApplication app = (PBApplication)getApplication();
        databaseManager = app.getMGDatabaseManager();
        fileManager = app.getMGFileManager();
        purchaseContentsManager = app.getMGPurchaseContentsManager();
        downloadManager = app.getMGDownloadManager();
        downloadServiceManager = app.getMGDownloadServiceManager();
        networkConnection = app.getNetworkConnection();
        accountManager = app.getMGAccountManager();
        taskManager = app.getMGTaskManager();
        syncManager = app.getSyncManager();
        coinManager = app.getCoinManager();

        // The activity is registered here and unregistered in onPause only when it is finishing.
        ActivitySettingUtils.registerActivity(this);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The intent extra is read first. If an "extra" Bundle exists, its own useExtInterface
        // value replaces it, and that value is false when the key is absent.
        useExtInterface = intent.getBooleanExtra("useExtInterface", false);
        extendUriAction = new ExtendUriAction(this);

        //全画面表示
        boolean isFullscreen   = false;
        boolean useWithoutHeader      = false;
        boolean useWithoutFooter      = false;
        boolean layerTypeHardware     = false;
        boolean showBackButton        = false;


        Bundle bundle = intent.getBundleExtra("extra");
        if (bundle != null) {
            // extra情報の取得
            useExtInterface = bundle.getBoolean("useExtInterface");

            //全画面表示
            isFullscreen   = bundle.getBoolean("fullscreen"   , false);
            WindowUtil.setFullscreen(getWindow(), isFullscreen);

            //画面向き
            if (bundle.containsKey("screenOrientation")) {
                // Orientation changes only when the key is present. The portrait default applies
                // only if the stored value is not an int.
                this.setRequestedOrientation( bundle.getInt( "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            }

            //フッター・ヘッダー非表示
            useWithoutHeader      = bundle.getBoolean("withoutHeader" , false);
            useWithoutFooter      = bundle.getBoolean("withoutFooter" , false);
            layerTypeHardware     = bundle.getBoolean("layerTypeHardware", false);
            showBackButton        = bundle.getBoolean("showBackButton", false);
        }

        webViewLayout = findViewById(R.id.default_webview_webview_layout);
        titleView = findViewById(R.id.default_webview_title);
        progressBar = findViewById(R.id.default_webview_progress_bar);
        webViewWithFooter = findViewById(R.id.default_webview_webview);
        //リワード機能の為にWebView側のjavascriptの許可をとる必要があります
        if(this instanceof RewardActivity){
            webViewWithFooter.webSettings.setJavaScriptEnabled(true);
        }
        webViewWithFooter.setShowErrorDlg(false);
        // The installed client updates the progress bar and title, controls analytics and decides
        // which URLs the WebView loads itself.
        webViewWithFooter.setWebViewClient(new ExtendWebViewClint());
        // The launching intent must carry a data URI, unless it sets isDelayLoadUri: then the
        // subclass (EnqueteActivity) loads its own URL after this.
        if (!intent.getBooleanExtra("isDelayLoadUri", false)) {
            webViewWithFooter.loadUrl(uri.toString());
        }

        //ヘッダー・フッタ非表示設定
        if (useWithoutHeader) {
            View background = findViewById(R.id.default_webview_title_background);
            // The whole title background view is hidden, not just the title text.
            background.setVisibility(View.GONE);
        }
        if (useWithoutFooter) {
            webViewWithFooter.hideFooter();
        }
        if (layerTypeHardware) {
            webViewWithFooter.setLayerType(WebViewWithFooter.LAYER_TYPE_HARDWARE, null);
        }
        if(showBackButton) {
            Button backBtn = findViewById(R.id.back_btn);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The optional on-screen back button uses the same path as the system back
                    // key, so it also closes store views first.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first unwinds the store UI: first the view's inner child screens, then the
        // store view itself, and only after that the activity.
        if (storeView != null) {
            // 購読系の画面が表示されている場合
            boolean hasStoreView = !(storeView.getVisibility() == View.VISIBLE && webViewLayout.getVisibility() == View.VISIBLE);
            if (hasStoreView == false) {
                return;
            }
            // ContentsDetailView is tested before StoreScreenBaseView. Each press pops one child
            // view while a back target remains.
            if (storeView instanceof ContentsDetailView) {
                if (((ContentsDetailView) storeView).hasBackTarget()) {
                    ((ContentsDetailView) storeView).popChildView();
                    return;
                }
            } else if (storeView instanceof StoreScreenBaseView) {
                if (((StoreScreenBaseView) storeView).hasBackTarget()) {
                    ((StoreScreenBaseView) storeView).popChildView();
                    return;
                }
            }

            // The store view was added to the outer frame, not to the webViewLayout field, so the
            // frame is looked up again for the removal.
            FrameLayout webViewLayout = findViewById(R.id.default_webview_layout);
            webViewLayout.removeView(storeView);

            //画像のリサイクル
            if(storeView instanceof ViewGroup) {
                ImageViewUtil.recycleImageViews((ViewGroup) storeView);
            }

            storeView = null;
            // Clearing storeView lets the next onScreenRequested add a new view, and the web
            // layout hidden by the slide is shown again.
            DefaultWebActivity.this.webViewLayout.setVisibility(View.VISIBLE);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
    	webViewWithFooter.destroyWebView();
        if(storeView != null && storeView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView) storeView).recycleImages();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // 自動同期
        networkConnection.pauseSync();
        // Sync is paused on both the network connection and the sync manager, and onResume
        // restarts both.
        syncManager.paused = true;

        webViewWithFooter.webView.onPause();
        if(useExtInterface){
            // This removal pairs with addExtendInterface in onResume, so UriAction does not route
            // page calls to a paused screen.
            UriAction.extendInterfaces.remove(extendUriAction);
        }
        // With false, clearCache empties only the in-memory cache and keeps the cache files on
        // disk.
        webViewWithFooter.webView.clearCache(false);

        if(storeView != null && storeView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView) storeView).onStop();
        }

        if (isFinishing()) {
            // The unregister happens only when the activity is actually finishing, not on every
            // pause.
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // purchaseContentsManager.currentContents is reset on every resume.
        clearCurrentContents(null);

        // 自動同期再開
        networkConnection.resumeSync();
        syncManager.restartSync();

        webViewWithFooter.webView.onResume();

        if(useExtInterface){
            // The interface object is built once and kept for later resumes, which only register
            // extendUriAction again.
            if (implExtendInterface == null) {
                implExtendInterface = new ImplExtendActionInterfaceWebView(this,
                        fileManager,
                        purchaseContentsManager, databaseManager,
                        downloadManager,
                        downloadServiceManager,
                        taskManager,
                        networkConnection,
                        accountManager, syncManager,
                        coinManager);

                // Store-screen and URL requests from the page come back through
                // extendActionWebViewListener.
                implExtendInterface.listener = extendActionWebViewListener;
                extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager,
                        syncManager,
                        coinManager);
                // extendUriAction forwards its actions to the interface object, which holds the
                // same managers.
                extendUriAction.actionListener = implExtendInterface;
            }
            UriAction.addExtendInterface(extendUriAction);
        }

        if(storeView != null && storeView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView) storeView).onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        networkConnection.unblock();
        // On each start the network connection is unblocked and the purchase manager's handler
        // threads are started.
        purchaseContentsManager.initHandlerThreads();
        if(storeView != null && storeView instanceof StoreScreenBaseView) {
            ((StoreScreenBaseView) storeView).onResume();
        }
    }

    /**
     * analyticsPending allows one trackSimpleEvent per navigation, and errorReceived blocks the
     * event after a load error. Both flags are reset each time shouldOverrideUrlLoading lets a
     * navigation through. For example, page A finishes, the event is sent and analyticsPending
     * becomes false. A second onPageFinished for A then sends nothing until the next allowed
     * navigation.
     */
    public class ExtendWebViewClint extends WebViewClient{

        public boolean analyticsPending = true;
        public boolean errorReceived = false;
        public ExtendWebViewClint() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);

            String title = view.getTitle();
            // The title is updated even after a failed load; only the analytics event is skipped.
            titleView.setText(title);
            
            if(errorReceived) {
                return;
            }
            if(!analyticsPending) {
                return;
            }
            AnalyticsConfig.action.trackSimpleEvent("webview", title, url);
            analyticsPending = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);
            // URLs with the com-access-webview scheme are never loaded as they are. Their "url"
            // query parameter is loaded instead, and the flags are reset as for a normal
            // navigation. If the parameter is missing, the request is still consumed and nothing
            // loads.
            if(u.getScheme() != null && u.getScheme().equals("com-access-webview")){
                //webviewからの呼び出し
                String postUrl = u.getQueryParameter("url");
                if(postUrl != null) {
                    analyticsPending = true;
                    errorReceived    = false;
                    view.loadUrl(postUrl);
                }
                return true;
            }else if(url.endsWith(".m3u8")){
                //ストリーミングビューワで再生させる
                Intent intent = new Intent(getApplicationContext(), StreamingViewActivity.class);
                // The stream URL is passed to StreamingViewActivity as its "url" extra, and the
                // WebView does not load it.
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            } else if (DefaultWebActivity.this instanceof RewardActivity && url.indexOf("mobadme.jp/cl") != -1) {
                //外部のブラウザで開く
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            analyticsPending = true;
            errorReceived    = false;
            // Returning false lets the WebView load any other URL itself, and that load counts as
            // a new navigation for analytics.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The current navigation is marked as failed, so onPageFinished skips analytics until
            // the next navigation clears the flag.
            errorReceived = true;
        }
    }

    public void clearCurrentContents(ContentsInfo ci) {
        MGContentsManager manager = purchaseContentsManager;
        if (manager == null){
            // This does nothing if the purchase manager has not been fetched yet.
            return;
        }
        manager.currentContents = null;
    }    
}
