/*
 * Shows the URL from the launching intent in a WebView with JavaScript, zoom and DOM storage
 * turned on, and gives page scripts an MGBrowserJSHandler under the name AndroidMagazineViewer. A
 * WebViewClient sends one analytics event for each page that loads without error, using two flags
 * that link navigation resets and error reports set. The Close menu item and the Back key with no
 * earlier history both stop loading, clear the view and finish. A pause that does not finish the
 * activity broadcasts an app change, and the next resume then asks the viewer to restart
 * rendering.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

/**
 * Magazineビューアのブラウザ画面を表すアクティビティ
 */
public class MGBrowserActivity extends CustomActivity implements MGBrowser {

	public WebView webView;
	public MGBrowserJSHandler jsHandler;
	public WebSettings webSettings;
	/**
	 * Read from the intent's url extra and loaded once in onCreate.
	 */
	public String url;
    /**
     * Set by a pause that does not finish the activity, so that onResume sends the
     * restart-rendering broadcast once for that pause.
     */
    public boolean resumePending = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; it enables the title-bar spinner that
        // onPageStarted and onPageFinished switch on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.browser);
        boolean statusBarHidden = false;
        // Fullscreen is applied only when the extra bundle is present; without it the window keeps
        // its default mode.
        Bundle b = getIntent().getBundleExtra("extra");
        if (b != null) {
            statusBarHidden = b.getBoolean("fullscreen", false);
            WindowUtil.setFullscreen(this.getWindow(), statusBarHidden);
        }

        // WebViewの設定
        webView = (WebView) findViewById(R.id.browser);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient(){
            // True until an event is sent for the current navigation; only
            // shouldOverrideUrlLoading sets it again, so further onPageFinished calls for the same
            // load send nothing.
            public boolean analyticsPending = true;
            // Set by onReceivedError and cleared on the next link navigation; while it is set,
            // onPageFinished skips analytics.
            public boolean errorReceived = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 読み込み中表示をオンにする
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 読み込み中表示をオフにする
                setProgressBarIndeterminateVisibility(false);
                // The title is applied to the activity even when the load failed; only the
                // analytics step is skipped.
                String title = view.getTitle();
                setTitle(title);
                if (errorReceived) {
                    return; // ページの表示に失敗した場合はアナリティクスを送信しない
                }
                if (! analyticsPending) { // 冗長なアナリティクス送信を防ぐ
                    return;
                }
                // 表示に成功したページのURLとタイトルをアナリティクスに送信
                AnalyticsConfig.action.trackSimpleEvent("webview", title, url);
                analyticsPending = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // 現在表示中のページの読み込みエラーが発生したらフラグを立てる
                errorReceived = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLの変化時にアナリティクス送信フラグをオン、エラーフラグをオフにする
                analyticsPending = true;
                // Link clicks inside the page reach this method but loadUrl does not, so the first
                // page keeps the initial values (pending true, no error); returning super's result
                // lets the WebView load the link itself.
                errorReceived = false;
                // コンテンツ内のリンクをクリックされた場合の処理
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() );

        webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // ブラウザ内ズームコントロールを非表示にする
        webSettings.setDisplayZoomControls(false);
        
        // JavaScriptインターフェイスを作成
        jsHandler = new MGBrowserJSHandler(this);
        // Page JavaScript reaches jsHandler through the global object AndroidMagazineViewer, the
        // same name the other viewer browsers register.
        webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");

        // URLを設定
        url = getIntent().getStringExtra("url");
        // ページ表示
        webView.loadUrl(url);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        // Returning true makes the browser_menu items visible.
        return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Close stops loading, clears the in-memory cache (false leaves disk files) and the view
        // before finishing; refresh reloads the current page. Every item is reported as handled.
        int itemId = item.getItemId();
        if (R.id.menu_browser_close == itemId) {
            // webviewの停止
            webView.stopLoading();
            webView.clearCache(false);
            webView.clearView();
            finish();
        } else if (R.id.menu_broser_refresh == itemId) {
            webView.reload();
        }
        return true;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // result marks keys left to the system. The return value is inverted, so KEYCODE_MENU
        // returns false and leaves the event unconsumed, while every other key returns true.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // メニューキーは処理しない
                result = true;
                break;
        }
        return !result;
    }

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back walks the WebView history first; only when there is no earlier page does it
            // stop, clear and finish, the same as the Close menu item.
            case KeyEvent.KEYCODE_BACK :
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    // webviewの停止
                    webView.stopLoading();
                    webView.clearCache(false);
                    webView.clearView();
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // メニューキーは処理しない
                result = true;
                break;
        }
        return !result;
    }

	@Override
	public void onPause() {
	    super.onPause();
	    // isFinishing separates leaving for another screen from closing this one; only the first
	    // case notifies the viewer and sets resumePending.
	    if (!isFinishing()) {
            ViewerUtil.sendOtherAppChangeBroadcast(this);
            resumePending = true;
        }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // The flag is cleared after the broadcast, so a later resume with no pause in between
	    // sends nothing.
	    if (resumePending) {
	        ViewerUtil.sendRestartRenderingBroadcast(this);
	        resumePending = false;
	    }
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
}
