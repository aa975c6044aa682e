/*
 * Shows a settings web page in a WebViewWithFooter. onCreate gets the managers from PBApplication
 * and picks the URL, optional offline URL and header title from intent extras. onResume reloads
 * the page on every resume. When useExtInterface is set, it creates
 * ImplExtendActionInterfaceWebView once and registers extendUriAction with UriAction; onPause
 * unregisters it and frees WebView memory. Store-screen requests from the page are laid over the
 * web view through extendActionListener, and URL requests open the main screen.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.ImplExtendActionInterfaceWebView;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.WebViewWithFooter;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.WindowUtil;

/**
 * 設定の各項目のWEBページを開くWebViewActivity
 *
 */
public class SettingWebViewActivity extends CustomActivity {

    /**
     * Passed to SettingWebViewClient, which receives it in its constructor.
     */
    public CustomProgressBarLayout progressLayout;
    public WebViewWithFooter webView;
    public WebViewClient webViewClient;
    /**
     * Stays null unless the "offline" extra holds a positive string resource ID. While it is null,
     * offline mode falls back to reloading.
     */
    public String offlineUrl = null;
    public String url = null;

    // WebView のレイアウト
    public ViewGroup webViewLayout = null;
    // WebView の上に表示するストア画面
    public View storeView = null;

    /**
     * Fetched from PBApplication in onCreate and handed to the extend interface in onResume, which
     * always runs after onCreate.
     */
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGTaskManager taskManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public NetworkConnection networkConnection = null;
    public MGAccountManager accountManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    /**
     * Read from the intent extra first. If an "extra" bundle is present, its value replaces it,
     * defaulting to false there.
     */
    public boolean useExtInterface = false;
    public ExtendUriAction extendUriAction;
    /**
     * Created on the first resume with useExtInterface and reused afterwards, so its listener and
     * managers are wired only once.
     */
    public ImplExtendActionInterfaceWebView extendActionInterface = null;

    // WebView からのストア画面表示・URL 遷移の要求を処理するリスナー
    public final ImplExtendActionInterfaceWebView.ExtendActionWebViewListener extendActionListener
            = new ImplExtendActionInterfaceWebView.ExtendActionWebViewListener() {
        @Override
        public void onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo viewBuildInfo) {
            // Only one store screen is laid over the page; a request while one is showing is
            // ignored.
            if (storeView != null) {
                return;
            }
            FrameLayout rootLayout = findViewById(R.id.setting_webview_layout);
            StoreScreenBaseView storeBaseView = StoreViewBuilder.instance.createView(screenType, viewBuildInfo);
            LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lineParam.weight = 1;
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The store view fills the root FrameLayout, then the web view layout slides out
            // behind it.
            rootLayout.addView(storeBaseView, param);
            storeView = storeBaseView;
            AnimationUtils.slideOutAndHide(webViewLayout, storeBaseView, 300);
        }

        @Override
        public void onUrlRequested(String url) {
            // The URL goes to the main screen's intent with animation turned off.
            Intent i = ExtensionSchemeUtils.createMainIntent(SettingWebViewActivity.this, url, null);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
    };

    @Override
    public void finish() {
        super.finish();
        Intent i = this.getIntent();
        Bundle b = i.getExtras();
        String title = b.getString("title");
        // The close animation plays only when the "title" extra is a string equal to
        // mypage_latest_info_label. A title given as a resource ID has no string under that key,
        // so the default transition is used.
        if (title != null && title.equals(getString(R.string.mypage_latest_info_label))) {
            overridePendingTransition(0, R.anim.webview_close_animation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingwebview);
        PBApplication application = (PBApplication) getApplication();
        databaseManager = application.getMGDatabaseManager();
        fileManager = application.getMGFileManager();
        purchaseContentsManager = application.getMGPurchaseContentsManager();
        downloadManager = application.getMGDownloadManager();
        downloadServiceManager = application.getMGDownloadServiceManager();
        networkConnection = application.getNetworkConnection();
        accountManager = application.getMGAccountManager();
        taskManager = application.getMGTaskManager();
        syncManager = application.getSyncManager();
        coinManager = application.getCoinManager();
        ActivitySettingUtils.registerActivity(this);
        Intent i = this.getIntent();
        Uri uri = i.getData();
        Bundle b = i.getExtras();
        // When "data" holds a string URL, getInt returns the default -1, so the string branch
        // below handles it.
        int id = b.getInt("data", -1);
        useExtInterface = i.getBooleanExtra("useExtInterface", false);
        extendUriAction = new ExtendUriAction(this);

        Bundle extras = this.getIntent().getBundleExtra("extra");
        if (extras != null) {
            // The "extra" bundle can also set fullscreen, and it sets the orientation only when
            // the key exists, defaulting to portrait.
            useExtInterface = extras.getBoolean("useExtInterface");
            boolean full = extras.getBoolean("fullscreen", false);
            WindowUtil.setFullscreen(getWindow(), full);
            if (extras.containsKey("screenOrientation")) {
                int orientation = extras.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setRequestedOrientation(orientation);
            }
        }
        // A positive resource ID in "data" wins. Otherwise the intent's data URI is preferred over
        // a "data" string extra.
        if (id <= 0){
            if(uri == null){
                url = i.getExtras().getString("data");
            } else {
                url = uri.toString();
            }
        } else {
            url = this.getResources().getString(id);
        }
        int offline_id = i.getExtras().getInt("offline", -1);
        if (offline_id > 0) {
            offlineUrl = new String(this.getResources().getString(offline_id));
        }
        
        progressLayout = (CustomProgressBarLayout) findViewById(R.id.settingwebview_progress);

        webViewLayout = (ViewGroup)findViewById(R.id.setting_webview_webview_layout);

        SettingWebViewClient client = new SettingWebViewClient(progressLayout, this);
        webViewClient = client;
        // オフライン用URLをクライアントにも設定
        if (offlineUrl != null) {
            // The client gets its own copy of the offline URL.
            client.offlineUrl = new String(offlineUrl);
        }

        // webView作成
        webView = (WebViewWithFooter)findViewById(R.id.settingwebview);
        webView.setFooterVisibility( View.GONE );
        webView.setWebViewClient(webViewClient);

        // The offline page is loaded only when offline and one was given; offline without one
        // still loads the normal URL.
        if(MGConnectionManager.isOffline() && offlineUrl != null){
            webView.loadUrl(offlineUrl);
        } else {
            webView.loadUrl(url);
        }
        // ヘッダのタイトルにテキストを挿入
        TextView settingWebViewTitleText = this.findViewById(android.R.id.title);
        // もし id をタイトル文字列の代わりに指定している場合
        int titleId = i.getExtras().getInt("title", -1);
        String title;
        // A positive title resource ID wins over a plain "title" string.
        if (titleId > 0) {
            title = getString(titleId);
        } else {
            title = i.getExtras().getString("title");
        }
        settingWebViewTitleText.setText(title);

        // 戻るボタン
        View settingWebViewBackButton = this.findViewById(R.id.settingwebview_back_button);
        settingWebViewBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routing through onBackPressed makes the header button behave like the system
                // back key.
                SettingWebViewActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView and drops the reference; nothing may use webView after this.
        webView.destroyWebView();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (useExtInterface) {
            // Undoes the registration made in each onResume, keeping add and remove paired per
            // resume/pause cycle.
            UriAction.extendInterfaces.remove(extendUriAction);
        }

        // Loading is stopped and caches are freed on every pause; onResume loads the page again.
        webView.webView.stopLoading();
        webView.webView.clearCache(false);
        webView.clearDisappearingChildren();
        webView.destroyDrawingCache();
        WebView raw = webView.webView;
        if( null != raw ) {
            raw.freeMemory();
        }

        if (isFinishing()) {
            // Unregisters only when finishing, matching the registerActivity call in onCreate. A
            // pause for another reason keeps the registration.
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline with an offline page loads that page. Online loads url, or reloads when url is
        // null. Offline without an offline page reloads the current page. onCreate has already
        // loaded a page, so the first resume loads it a second time.
        if(MGConnectionManager.isOffline() && offlineUrl != null){
            webView.loadUrl(offlineUrl);
        } else if (!MGConnectionManager.isOffline()){
            if(url != null){
                webView.loadUrl(url);
            } else {
                webView.reload();
            }
        } else {
            webView.reload();
        }
        // The interface and its links to extendUriAction are built only once, but extendUriAction
        // is registered on every resume so that it matches the removal in onPause.
        if (useExtInterface) {
            // WebView起点の命令解釈のためのインターフェイス実装クラスのインスタンス生成
            if (null == extendActionInterface) {
                extendActionInterface = new ImplExtendActionInterfaceWebView(this,
                        fileManager, purchaseContentsManager, databaseManager, downloadManager,
                        downloadServiceManager, taskManager, networkConnection, accountManager,
                        syncManager, coinManager);
                extendActionInterface.listener = extendActionListener;

                extendUriAction.setManagers(
                        purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager,
                        fileManager, accountManager, syncManager, coinManager);
                // ExtendUriAction と ExtendActionInterfaceWebView を関連付け
                extendUriAction.actionListener = extendActionInterface;
            }
            // ExtendUriAction をイベントインターフェースとして登録 : WebView からの event を受けとる
            UriAction.addExtendInterface(extendUriAction);
        }
    }

}
