/*
 * Shows the URL from the intent in a WebView inside a window sized to 80% of the screen and
 * centred, with its own close, back and forward image buttons and a progress spinner. A
 * WebViewClient shows and hides the spinner, refreshes the back and forward images as history
 * changes, and sends one analytics event for each page that loads without error. When a
 * configuration change alters the screen size, a message to MBAHandler runs resizeWindow again on
 * the main thread. Every key event is consumed, and Back walks the history before closing. A pause
 * that does not finish the activity broadcasts an app change, and the next resume then asks for a
 * rendering restart.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

/**
 * Magazineビューアのミニブラウザ画面を表すアクティビティ
 */
public class MGMiniBrowserActivity extends CustomActivity implements MGActivity, MGBrowser, View.OnClickListener {

	public WebView webView;
	public MGBrowserJSHandler jsHandler;
	public WebSettings webSettings;
	public String url;
	public ImageView closeButton;
	public ImageView backButton;
	public ImageView forwardButton;
	/**
	 * backEnabled and forwardEnabled track which image each button shows, so updateNavButtons
	 * swaps an image only when that state changes.
	 */
	public boolean backEnabled;
	public boolean forwardEnabled;
	public ProgressBar progressBar;

	// サイズ・位置計算関連
	public int screenWidth;
	public int screenHeight;
	public int browserWidth;	// 画面幅の80%とする
	public int browserHeight;	// 画面高さの80%とする
	/**
	 * Created in onCreate, so it is bound to the main thread's looper and resizeWindow runs on the
	 * UI thread.
	 */
	public MBAHandler handler21;

	// リサイズ用ハンドラ 
	// 画面サイズが変わった時にminibrowserのサイズを再調整するために使用
	public class MBAHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			// Only what == 1 is acted on; other messages are ignored.
			if (message.what == 1)	// リサイズメッセージ
			{
				resizeWindow();
			}
		}
	}
	
    /**
     * Set by a pause that does not finish the activity and cleared after the restart broadcast in
     * onResume.
     */
    public boolean pausedByApp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minibrowser);

        // Must exist before any configuration change posts a resize message.
        handler21 = new MBAHandler();

        // 動的なサイズ・位置設定
        resizeWindow();

        // 操作ボタンの設定
        closeButton = (ImageView) findViewById(R.id.minibrowser_closebtn);
        backButton = (ImageView) findViewById(R.id.minibrowser_backbtn);
        forwardButton = (ImageView) findViewById(R.id.minibrowser_forwardbtn);
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        // Both start false, so the first updateNavButtons call swaps an image only for a direction
        // the WebView can already go.
        backEnabled = false;
        forwardEnabled = false;

        // ロード中マーク
        progressBar = (ProgressBar) findViewById(R.id.minibrowser_progress);

        // WebViewの設定
        webView = (WebView) this.findViewById(R.id.mini_browser);
        webView.setWebViewClient(new WebViewClient(){
            public boolean analyticsPending = true;
            public boolean errorReceived = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// History is checked at the start of each load as well as in
            	// doUpdateVisitedHistory, so the buttons follow both new pages and back or forward
            	// moves.
            	updateNavButtons();
            	progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	// The spinner is hidden even after an error; only the analytics step is skipped.
            	progressBar.setVisibility(ProgressBar.INVISIBLE);
                if (errorReceived) {
                    return; // ページの表示に失敗した場合はアナリティクスを送信しない
                }
                if (! analyticsPending) { // 冗長なアナリティクス送信を防ぐ
                    return;
                }
                String title = view.getTitle();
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
            public void doUpdateVisitedHistory(WebView view, String url,
            		boolean isReload) {
            	updateNavButtons();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLの変化時にアナリティクス送信フラグをオン、エラーフラグをオフにする
                analyticsPending = true;
                // Link clicks in the page reach this method but loadUrl does not, so the first
                // page keeps the initial values; returning super's result lets the WebView load
                // the link itself.
                errorReceived = false;
                // コンテンツ内のリンクをクリックされた場合の処理
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() );

        webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // ブラウザ内ズームコントロールを非表示にする
        webSettings.setDisplayZoomControls(false);

        // JavaScriptインターフェイスを作成
        jsHandler = new MGBrowserJSHandler(this);
        webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");

        // URLを設定
        url = getIntent().getStringExtra("url");
        // ページ表示
        webView.loadUrl(url);
    }

	@Override
	public void onPause() {
	    super.onPause();
	    // Pausing for another screen notifies the viewer; closing the mini browser sends nothing.
	    if (!isFinishing()) {
            ViewerUtil.sendOtherAppChangeBroadcast(this);
            pausedByApp = true;
        }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    if (pausedByApp) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            pausedByApp = false;
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // 画面サイズを取得し、変化していればリサイズを要求する
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    boolean valueChanged = false;
	    
	    // Only a real change in pixel size leads to a resize. For example, rotating 1080x1920 to
	    // 1920x1080 changes both fields and posts one message.
	    if (this.screenWidth != displayMetrics.widthPixels)
	    {
	    	this.screenWidth = displayMetrics.widthPixels;
	    	valueChanged = true;
	    }
	        
	    if (this.screenHeight != displayMetrics.heightPixels)
	    {
	    	this.screenHeight = displayMetrics.heightPixels;
	    	valueChanged = true;
	    }

	    if (valueChanged)
	    {
	    	// Dropping pending what=1 messages keeps at most one resize queued; even with a delay
	    	// of 0 the message runs on the looper after this callback returns.
	    	if (handler21.hasMessages(1))		// 未処理のリサイズメッセージがあれば削除して、新規要求で上書き
	    		handler21.removeMessages(1);
    		handler21.sendMessageDelayed(handler21.obtainMessage(1), 0);
	   	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key down is consumed, so the system's key-down handling never runs for this
        // activity.
        return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back goes back in history while it can; otherwise it stops loading, clears the cache
        // including disk files and closes. Every key up is reported as handled.
        switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK :
	    	if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
	            // webviewの停止
	            webView.stopLoading();
	            webView.clearCache(true);
	            webView.clearView();
	            finish();
            }
	    	break;
        }
        return true;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. Close acts like Back with no history left, and back
		// does nothing when there is no history.
		if (v == closeButton)
		{
            // webviewの停止
            webView.stopLoading();
            webView.clearCache(true);
            webView.clearView();
            finish();
        } else if (v == backButton)	{
            if (webView.canGoBack()) {
            	webView.goBack();
            }
        } else if (v == forwardButton) {
            webView.goForward();
        }

	}

    /**
     * 画面サイズからブラウザウィンドウの位置・サイズを再設定する。
     */
    public void resizeWindow()
    {
	    // Reads the display metrics afresh instead of using the fields, so the first call from
	    // onCreate works before onConfigurationChanged has ever set them.
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

	    this.screenWidth = displayMetrics.widthPixels;
	    this.screenHeight = displayMetrics.heightPixels;

	    // For example, a 1080x1920 screen gives an 864x1536 window at x=108, y=192; gravity
	    // LEFT|TOP makes x and y offsets from the top-left corner.
	    this.browserWidth = (int) (this.screenWidth * 0.8);
	    this.browserHeight = (int)(this.screenHeight * 0.8);

	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    attrs.gravity = Gravity.LEFT | Gravity.TOP;
	    attrs.x = (screenWidth - browserWidth)/2;
	    attrs.y = (screenHeight - browserHeight)/2;
	    attrs.width = browserWidth;
	    attrs.height = browserHeight;
	    getWindow().setAttributes(attrs);

    }
    /**
     * Mini Browserウィンドウ操作ボタンを有効／無効にする。
     */
    public void updateNavButtons()
    {
        // Each direction compares the WebView history with its flag and changes the image only on
        // a transition, not on every page event.
        if (webView.canGoBack())
        {
            if (!backEnabled)
            {
            	backButton.setImageResource(R.drawable.hud_bottomleft_backbtn);
            	backEnabled = true;
            }
        }
        else
        {
        	if (backEnabled)
        	{
        		backButton.setImageResource(R.drawable.hud_bottomleft);
            	backEnabled = false;
        	}
        }

        if (webView.canGoForward())
        {
        	if (!forwardEnabled)
        	{
        		forwardButton.setImageResource(R.drawable.hud_bottomright_forwardbtn);
        		forwardEnabled = true;
        	}
        }
        else{
        	if (forwardEnabled)
        	{
            	forwardButton.setImageResource(R.drawable.hud_bottomright);
            	forwardEnabled = false;
        	}
        }
    }

}
