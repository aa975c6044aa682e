/*
 * Wraps a WebView in a LinearLayout with a footer of reload, back, forward and close buttons. The
 * constructor inflates the layout once and sets up JavaScript, zoom, DOM storage and a cache mode
 * chosen from connectivity. The inner ExtendWebViewClient keeps the footer icons and the loading
 * flag in step with page events, retries a failed load from cache before showing a local error
 * page, and passes events on to an optional delegate set through setWebViewClient. Special URL
 * schemes start a camera capture whose result comes back by broadcast, is turned into Base64 PNG
 * by ImageEncodeTask and is handed to page JavaScript; other schemes download images or are
 * filtered by host. destroyWebView sets webView to null, and several methods use webView without
 * checking for that.
 */
package com.talbeza.android.sh_hanadan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.coin.CoinConfig;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.news.NewsListActivity;
import com.talbeza.android.sh_hanadan.util.DownloadImageToAlbumUtils;
import com.talbeza.android.sh_hanadan.util.PermissionUtils;
import com.talbeza.android.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * フッター(リロード・戻る・進む・閉じるボタン)付きのWebView
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewWithFooter extends LinearLayout {
    /**
     * Becomes null after destroyWebView; getCurrentUrl, reload, setOnTouchListenerToWebView and
     * the delayed show runnable test for null before using it.
     */
    public WebView webView;
    /**
     * URL of the bundled error page loaded after a failed request; onPageFinished and the reload
     * listener compare against it by equality to tell that the error page is showing.
     */
    public final String localErrorUrl;
    /**
     * Directory for HTML files expanded from local gzip archives by loadUrl; only the first
     * instance built in the process deletes it, guarded by cacheCleanedUp.
     */
    public final String cacheDir = MGFileManager.getInternalDirPath("webview_with_footer_cache");
    public ImageView backwardButton;
    public ImageView forwardButton;
    public ImageView reloadButton;
    public ImageView closeButton;
    /**
     * Stops error dialogs from stacking: set true when the dialog is shown, and reset by its OK
     * button or by cancelling it.
     */
    public boolean errorDialogShowing = false;
    /**
     * False by default; it must be set true through setShowErrorDlg for onReceivedError to show a
     * dialog at all.
     */
    public boolean showErrorDlg = false;
    /**
     * Optional client that gets page events after this view's own handling; volatile, so a client
     * assigned on another thread is seen by the WebView callbacks.
     */
    public volatile WebViewClient delegateWebViewClient;
    /**
     * True from onPageStarted until onPageFinished or a final onReceivedError; while it is true
     * the reload button does nothing.
     */
    public boolean loading = false;
    /**
     * Set after the error page finishes, so that history is cleared again when the next page
     * finishes and back cannot return to the error page.
     */
    public boolean clearHistoryPending = false;
    public Context context;
    public final FrameLayout footerBackground;
    /**
     * Static, so shared by all instances: it starts true and is cleared after the first
     * constructor deletes cacheDir.
     */
    public static boolean cacheCleanedUp = true;
    public WebSettings webSettings;
    public boolean capturing = false;
    /**
     * Target width and height parsed from the scale query parameter of the capture URL, read later
     * by ImageEncodeTask.
     */
    public ScaleParams scaleParams;
    public final Handler handler = new Handler(); // ページ読み込み後にWebViewを表示するのを遅らせた表示ができる
    /**
     * When false, a failure that survives the cache retry only shows the WebView again, with no
     * error page and no dialog.
     */
    public boolean errorActionEnabled = true;
    /**
     * Path of the last HTML file expanded from a gzip URL; it is deleted at the next loadUrl or in
     * destroyWebView.
     */
    public String tempFilePath = null;
    /**
     * Path of the empty PNG file made for the camera to write into; CaptureResultReceiver reads it
     * to delete or encode the image.
     */
    public String captureImagePath;

    /**
     * The button fields and footerBackground are all looked up in the same inflated layout, so
     * that layout must hold every one of those ids.
     */
    public WebViewWithFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        localErrorUrl = context.getString(R.string.webview_local_error_url);

        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addWebView then attaches it with match-parent layout params.
        View layout = layoutInflater.inflate(R.layout.webview_with_footer, null);
        webView = addWebView(layout);

        {
            // This internal client is installed once; setWebViewClient only stores a delegate and
            // leaves it in place.
            WebViewClient client = new ExtendWebViewClient(this.context);
            webView.setWebViewClient(client);
            WebChromeClient chromeClient = new WebChromeClient();
            webView.setWebChromeClient(chromeClient);
        }

        webSettings = webView.getSettings();
        webSettings.setLightTouchEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        {
            // UserAgentStringを取得して自アプリケーションの識別文字列を付加する
            String userAgent = webSettings.getUserAgentString();
            userAgent += " mSyncWeb";
            webSettings.setUserAgentString(userAgent);
        }

        // Chooses cache-first when offline and default otherwise; it is repeated before every load
        // and reload because connectivity can change in between.
        updateCacheMode();

        // キャッシュルートディレクトリ
        String cacheRootDir = MGFileManager.getSubDirPath("cache", true);
        // Runs on every construction, while cacheDir below is deleted only by the first instance.
        MGFileManager.cleanDirectory(cacheRootDir, true);

        // localStorageを利用可能にする
        webSettings.setDomStorageEnabled(true);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setClickable(true);

        // Clears the WebView's own cache, disk files included, each time a view is built.
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true); // Webview内にあるスクロールバーを Overlayする
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings.setUseWideViewPort(true);
        webView.addJavascriptInterface(new JSHandler(), "JSHandler");
        webSettings.setDisplayZoomControls(false); //Zoom Controlsは表示しない

        // リロードボタン押下リスナーを設定
        reloadButton = layout.findViewById(R.id.webview_with_footer_reload_btn);
        // Acts on any touch event, not just a click, and returns false so the event is not
        // consumed.
        reloadButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isErrorPage = false;
                if (!loading) {
                    String currentUrl = getCurrentUrl();

                    // エラーページ表示中はリロードしない。
                    if (currentUrl != null && currentUrl.equals(localErrorUrl)) {
                        isErrorPage = true;
                    }

                    // History is cleared while the error page shows, so reload is the only button
                    // that could act there, and it is held back.
                    if (isErrorPage == false) {
                        reload();
                    }
                }
                return false;
            }
        });

        // 戻るボタン押下リスナーを設定
        backwardButton = layout.findViewById(R.id.webview_with_footer_backward_btn);
        backwardButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 前画面に戻ることができるなら、1つ前の画面に戻る
                if (webView.canGoBack()) {
                    // The back and forward icons are refreshed later by onPageStarted and
                    // onPageFinished, not here.
                    webView.goBack();
                }
                return false;
            }
        });

        // 進むボタン押下リスナーを設定
        forwardButton = layout.findViewById(R.id.webview_with_footer_forward_btn);
        forwardButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 次画面に進むことができるなら、次画面に進む
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return false;
            }
        });

        footerBackground = layout.findViewById(R.id.footer_background);

        //閉じるボタンの表示用
        closeButton = layout.findViewById(R.id.webview_with_footer_close_btn);
        // Closing hands over to the hosting activity's back handling; in any other context the
        // button does nothing.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof NewsListActivity) {
                    ((NewsListActivity) context).onBackPressed();
                } else if (context instanceof DefaultWebActivity) {
                    ((DefaultWebActivity) context).onBackPressed();
                }
            }
        });

        // キャッシュを削除
        if (cacheCleanedUp) {
            MGFileManager.delete(cacheDir);
            cacheCleanedUp = false;
        }

    }

    /**
     * Shows the WebView after ms milliseconds and cancels any earlier pending show, so only the
     * latest request counts; for example, two page finishes 200 ms apart give a single show 500 ms
     * after the second.
     */
    public static void showWebViewDelayed(final WebViewWithFooter footer, int ms) {
        if (footer.webView != null) {
            if (footer.handler.hasMessages(0)) {
                footer.handler.removeMessages(0);
            }
            footer.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view may be destroyed before the delay runs out.
                    if (footer.webView == null) {
                        return;
                    }
                    footer.webView.setVisibility(View.VISIBLE);
                }
            }, ms);
        }
    }

    public void hideFooter() {
        footerBackground.setVisibility(View.GONE);
    }

    public String getCurrentUrl() {
        return webView == null ? null : webView.getUrl();
    }

    /**
     * Attaches the inflated layout as a child that fills this view, then returns the WebView found
     * inside it.
     */
    public WebView addWebView(View v) {
        addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebView webView = v.findViewById(R.id.webview_with_footer_webview);
        return webView;
    }

    /**
     * URLをロードする．
     *
     * <p>
     * <code>url</code> が以下のものを表す場合，以下の処理を行ってからロードする．
     * </p>
     *
     * <dl>
     * <dt>ローカルへのgzipファイル</dt>
     * <dd>gzip展開して出力したファイルをロードする．</dd>
     * <dt>非ローカルへのgzipファイル</dt>
     * <dd>{@link IllegalArgumentException} をスローする．</dd>
     * <dt>それ以外</dt>
     * <dd>そのままロードする．</dd>
     * </dl>
     *
     * @param url     URL
     */
    public void loadUrl(String url) {
        // The earlier expanded file is deleted before any new load, so each instance keeps at most
        // one expanded file on disk.
        if (tempFilePath != null) {
            MGFileManager.delete(tempFilePath);
            tempFilePath = null;
        }

        if (url.endsWith(".gz")) {
            // gzipファイルの場合は直接ロードできないため，展開して扱う
            boolean isOnline = url.startsWith("http://")
                    || url.startsWith("https://");

            if (isOnline) {
                // オンラインgzipファイルは現時点ではサポートしていない
                throw new IllegalArgumentException(
                        "WebViewWithFooter:Online gzip file has not been supported yet");
            } else {
                // 内部ストレージにキャッシュ保存するディレクトリを作成(なければ)
                if (MGFileManager.checkDirectory(cacheDir, true)) {
                    UUID uuid = UUID.randomUUID();
                    String fileName = uuid.toString() + ".html";
                    String cacheFilePath = cacheDir + File.separatorChar + fileName;

                    boolean isFileCreated = MGFileManager.extractGzip(url, cacheFilePath, null);
                    if (isFileCreated) {
                        tempFilePath = cacheFilePath;
                    }
                }

                if (tempFilePath != null) {
                    StringBuilder sb = new StringBuilder("file://");
                    sb.append(tempFilePath);
                    url = sb.toString();
                } else {
                    url = localErrorUrl;
                }
            }
        }
        // The cache mode is refreshed before the load; the history icons are updated after it and
        // again as page events arrive.
        updateCacheMode();
        webView.loadUrl(url);

        updateBackButton();
        updateForwardButton();
    }

    /**
     * Deletes the expanded gzip file, cancels any delayed show, detaches both clients so no more
     * callbacks reach this view, then destroys the WebView; a second call only repeats the file
     * check.
     */
    public void destroyWebView() {
        if (tempFilePath != null) {
            MGFileManager.delete(tempFilePath);
            tempFilePath = null;
        }

        if (webView == null) {
            return;
        }

        handler.removeMessages(0);
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.freeMemory();
        webView.clearCache(false);
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
    }

    public void reload() {
        if (webView != null) {
            updateCacheMode();
            webView.reload();
        }
    }

    /**
     * Offline, cached content is used even if stale, with the network as fallback; online, the
     * normal HTTP cache rules apply.
     */
    public final void updateCacheMode() {
        if (MGConnectionManager.isOffline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Only swaps between the enabled and disabled icons; the touch listener still checks canGoBack
     * itself.
     */
    public final void updateBackButton() {
        if (webView.canGoBack()) {
            backwardButton.setImageResource(R.drawable.webview_backward_btn);
        } else {
            backwardButton.setImageResource(R.drawable.webview_backward_off_btn);
        }
    }

    public final void updateForwardButton() {
        if (webView.canGoForward()) {
            forwardButton.setImageResource(R.drawable.webview_forward_btn);
        } else {
            forwardButton.setImageResource(R.drawable.webview_forward_off_btn);
        }
    }

    /**
     * Does the footer state updates and then forwards each event to delegateWebViewClient; auth
     * requests are the exception and go to either the delegate or the default handling.
     */
    public class ExtendWebViewClient extends WebViewClient {
        public final Context context;

        public ExtendWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Always resends the form data on resubmission instead of asking the user.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // リロードボタンを有効にする
            if (!url.equals(localErrorUrl)) {
                reloadButton.setImageResource(R.drawable.webview_reload_icon);
            }
            loading = false;

            // 戻るボタン、進むボタンの状態を適切な状態に変化させる
            updateBackButton();
            updateForwardButton();

            // Worked sequence: the error page finishes, history is cleared and the flag is set;
            // the next real page finishes, history is cleared again and the flag is reset.
            if (clearHistoryPending || url.equals(localErrorUrl)) {
                // エラーページを表示した場合は履歴を消去する
                webView.clearHistory();
                updateBackButton();
                updateForwardButton();

                clearHistoryPending = false;
                if (url.equals(localErrorUrl)) {
                    // エラーページから遷移した次のページでも履歴を消去する
                    clearHistoryPending = true;
                }
            }

            if (delegateWebViewClient != null) {
                delegateWebViewClient.onPageFinished(view, url);
            }

            // Shows the WebView again, hidden by onReceivedError, half a second after each finish.
            showWebViewDelayed(WebViewWithFooter.this, 500);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // リロードボタンを無効にする
            reloadButton.setImageResource(R.drawable.webview_reload_off_icon);
            loading = true;

            // 戻るボタン、進むボタンを適切な状態に変化させる
            updateBackButton();
            updateForwardButton();
            if (delegateWebViewClient != null) {
                delegateWebViewClient.onPageStarted(view, url, favicon);
            }
        }

        /**
         * Recovers in two steps: a first error under any other cache mode switches to cache-first
         * and reloads; only an error under cache-first reaches the delegate, the error page and
         * the dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // WebView 非表示
            webView.setVisibility(INVISIBLE);

            // キャッシュ優先でまだ試していなければ、キャッシュ優先で再読み込みする
            boolean enableLocalCacheAndTry =
                    (webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK);
            if (!enableLocalCacheAndTry) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.reload();
                return;
            }

            // Reached only when the failure happened under cache-first, for example offline with
            // no cached copy; that mode stays until the next updateCacheMode.
            loading = false;

            if (delegateWebViewClient != null) {
                delegateWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            // With error actions off, the WebView is just shown again, with no error page and no
            // dialog.
            if (!errorActionEnabled) {
                showWebViewDelayed(WebViewWithFooter.this, 500);
                return;
            }

            // Loading the error page ends in onPageFinished, which clears history and shows the
            // WebView.
            webView.loadUrl(localErrorUrl);
            // The error code is put into the localized message format.
            String displayText = new String(String.format(context.getString(R.string.contents_downloading_error), errorCode));

            // A dialog needs showErrorDlg set and no dialog already open; the flag is cleared only
            // by OK or by cancelling.
            if (!errorDialogShowing && showErrorDlg) {
                AlertDialog dialog = new AlertDialog.Builder(WebViewWithFooter.this.context)
                        .setTitle(null)
                        .setMessage(displayText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                errorDialogShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                errorDialogShowing = false;
                            }
                        })
                        .create();

                MGDialogManager.applyKeyListener(dialog);

                MGDialogManager.trackDialog(dialog, WebViewWithFooter.this.context);
                errorDialogShowing = true;
                dialog.show();
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (delegateWebViewClient != null) {
                delegateWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        /**
         * Checks run in order: analytics, camera capture, notify-event host filter, image
         * download, the delegate, then other apps; returning true keeps the WebView from loading
         * url itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // アクセス計測(外部リンクの場合)
            if (!url.startsWith("file:///data/data/")) {
                // Every URL outside the app data directory is tracked with the current page URL
                // and title, custom schemes handled below included.
                AnalyticsConfig.action.trackEvent("webview",
                        "link",
                        view.getUrl(), view.getTitle(), url, null);
            }

            // カメラ起動のAPIが呼ばれたらカメラのパーミッションチェックを追加
            if (url.contains("input://file")) {
                // When permission is granted the capture goes ahead; on cancel nothing happens and
                // capturing stays as it was.
                PermissionUtils.requestPermission(WebViewWithFooter.this.context, 4, new PermissionUtils.CheckPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if (capturing) { // 2重に呼ばれないようにする
                            return;
                        }
                        capturing = true;

                        Uri uri = Uri.parse(url);
                        scaleParams = getScaleParams(uri);
                        // A scale that is missing, malformed or not positive, such as scale=0x480
                        // or scale=abc, leaves a dimension below 1 and stops with a toast.
                        if (scaleParams.scaleWidth < 1 || scaleParams.scaleHeight < 1) {
                            showToast(getResources().getString(R.string.camera_message_error));
                            capturing = false;
                        } else {
                            boolean cameraExisits = Camera.getNumberOfCameras() > 0;
                            if (!cameraExisits) {
                                showToast(getResources().getString(R.string.camera_message_error));
                                capturing = false;
                            } else {
                                File cameraPath = new File(MGFileManager.getSubDirPath("camera", true));
                                if (!cameraPath.exists()) {
                                    cameraPath.mkdir();
                                }
                                // Named by the current milliseconds plus .png; the empty file is
                                // made up front so the capture activity has a target path.
                                String instantPhotoPath = System.currentTimeMillis() + ".png";
                                File instantPhoto = new File(cameraPath, instantPhotoPath);
                                try {
                                    instantPhoto.createNewFile();
                                    captureImagePath = instantPhoto.getPath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    captureImagePath = null;
                                }
                                if (TextUtils.isEmpty(captureImagePath)) {
                                    showToast(getResources().getString(R.string.camera_message_error));
                                    capturing = false;
                                } else {
                                    // A new receiver is registered for each capture and
                                    // unregisters itself on its first broadcast; the capture
                                    // activity gets the file URI as its intent data.
                                    IntentFilter intentFilter = new IntentFilter();
                                    intentFilter.addAction("CaptureImageActivity#ACTION_WEBVIEW_OPEN_CAMERA_IMAGE_CAPTURE");
                                    WebViewWithFooter.this.context.registerReceiver(new CaptureResultReceiver(WebViewWithFooter.this), intentFilter);
                                    Uri fileUri = Uri.parse("file://" + captureImagePath);
                                    Intent i = new Intent(WebViewWithFooter.this.context, CaptureImageActivity.class);
                                    i.setData(fileUri);
                                    WebViewWithFooter.this.context.startActivity(i);
                                }
                            }
                        }
                    }
                    @Override
                    public void cancel() {

                    }
                }
                );
                // Consumed whether or not permission is granted, so the WebView never tries to
                // load the input URL.
                return true;
            }

            // 許可ドメイン以外からのcom-access-coin://notifyeventは処理しない
            if (url.startsWith("com-access-coin://notifyevent")) {
                // The origin is checked only when CoinConfig.hosts is not empty; otherwise the URL
                // falls through to the later checks.
                if (!CoinConfig.hosts.isEmpty()) {
                    // The host of the page's original URL is compared, and a null host never
                    // matches.
                    String currentHost = Uri.parse(view.getOriginalUrl()).getHost();
                    boolean isValidHost = false;
                    for (String validHost : CoinConfig.hosts) {
                        if (currentHost != null && isHostInDomain(currentHost, validHost)) {
                            isValidHost = true;
                            break;
                        }
                    }

                    // Blocked URLs are logged and consumed; allowed ones go on to the delegate and
                    // other-app checks.
                    if (!isValidHost) {
                        Log.w("PUBLIS", "WebViewWithFooter:shouldOverrideUrlLoading(). " +
                                "It did not correspond to specify a valid domain. host=" + currentHost);
                        return true;
                    }
                }
            }

            // 写真ダウンロード
            if (url.startsWith("com-access-img-dl://")) {
                Uri uri = Uri.parse(url);
                String downloadUrl = uri.getQueryParameter("url");
                // A missing url parameter is consumed silently.
                if (downloadUrl == null) {
                    return true;
                }

                Uri pageUri = Uri.parse(view.getOriginalUrl());
                String pagePath = pageUri.getEncodedPath();
                String dirPath = pagePath == null ? "/" : pagePath.substring(0, pagePath.lastIndexOf('/') + 1);
                Uri.Builder b = pageUri.buildUpon().encodedPath(dirPath).encodedQuery(null).encodedFragment(null);
                b.appendEncodedPath(downloadUrl);
                Uri currentImageSrc = b.build();
                DownloadImageToAlbumUtils.downloadImageToAlbum(context, currentImageSrc.toString(), downloadUrl);

                return true; // クライアント自身で処理済み
            }

            // The delegate sees only URLs not consumed above, and a true result from it ends the
            // handling.
            if (delegateWebViewClient != null) {
                if (delegateWebViewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
            }

            // 上記のどの条件にも該当しない場合、その他のアプリを呼び出せるかどうか判定する
            if (ExtensionSchemeUtils.canHandleUri(this.context, url)) {
                return true;
            } else {
                return false;
            }
        }
    }

    // このWebViewによるUIブロックを防ぐために、画像のデコードから文字列エンコードまでを別スレッドで行う
    public class ImageEncodeTask extends AsyncTask<String, Void, String> {
        /**
         * The view and the image path come in through the constructor; the parameters passed to
         * execute are ignored.
         */
        public final WebViewWithFooter footer;
        public final String imagePath;

        public ImageEncodeTask (WebViewWithFooter footer, String imagePath) {
            this.footer = footer;
            this.imagePath = imagePath;
        }

        /**
         * Decodes the capture scaled down to scaleParams, deletes the source file whatever the
         * outcome, then compresses to PNG and encodes as Base64 without line breaks; returns null
         * if decoding or encoding fails, out-of-memory included.
         */
        @Override
        protected String doInBackground(String... params) {
            String strCaptured = null;

            // 指定サイズに合わせて縮小したBitmapをとる
            Bitmap originBitmap = null;
            try {
                originBitmap = BitmapUtils.decodeSampledFile(imagePath, footer.scaleParams.scaleWidth, footer.scaleParams.scaleHeight);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // 撮影した元画像を削除
            MGFileManager.delete(imagePath);

            if (originBitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 is ignored.
                    originBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();

                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    strCaptured = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } finally {
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.flush();
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Only the encoded string is needed after this point, so the bitmap is recycled.
                originBitmap.recycle();
            }
            return strCaptured;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            this.footer.capturing = false;

            if (TextUtils.isEmpty(s)) {
                showToast(getResources().getString(R.string.camera_message_error));
            } else {
                // Passes the image to the page by running a JavaScript callback with a data URL,
                // so the page must define that callback.
                final String FETCH_FORMAT = "javascript:msync.callback.imageCaptured('data:image/png;base64,%s')";
                if (footer.webView != null) {
                    footer.webView.loadUrl(String.format(FETCH_FORMAT, s));
                }
            }
        }
    }

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both default to 0, which getScaleParams leaves in place on a parse failure, and that makes
     * the capture stop.
     */
    public class ScaleParams {
        public int scaleWidth = 0;
        public int scaleHeight = 0;
    }

    /**
     * Gets the capture activity's result broadcast once and unregisters itself before reading the
     * result.
     */
    public class CaptureResultReceiver extends BroadcastReceiver {
        public final WebViewWithFooter footer;

        public CaptureResultReceiver(WebViewWithFooter footer) {
            this.footer = footer;
        }
        @Override
        public void onReceive(Context c, Intent intent) {
            c.unregisterReceiver(this);
            // A missing extra defaults to 0, which is not RESULT_OK, so the image is thrown away.
            int resultCode = intent.getIntExtra("WebViewWithFooter#CAPTURE_IMAGE_RESULT_CODE_EXTRA", 0);
            // Taken from the outer view's captureImagePath, set when the capture started.
            String capturedPath = captureImagePath;
            if (resultCode != Activity.RESULT_OK) {
                MGFileManager.delete(capturedPath);
                this.footer.capturing = false;
            } else {
                // 画像デコードのタスクを実行する
                ImageEncodeTask task = new ImageEncodeTask(this.footer, capturedPath);
                task.execute();
            }
        }
    }

    // ホストが指定ドメインそのもの、またはそのサブドメインであるかを判定する
    private static boolean isHostInDomain(String host, String domain) {
        // A leading dot means subdomains only: .example.com matches a.example.com but not
        // example.com; without the dot, example.com matches itself and a.example.com but not
        // badexample.com.
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    // URLのscaleパラメータ(幅x高さ)を取得する
    private ScaleParams getScaleParams(Uri uri) {
        ScaleParams params = new ScaleParams();

        // Expects WIDTHxHEIGHT, so scale=640x480 gives 640 and 480; 640x splits into one part and
        // leaves both at 0, and 640xabc keeps the width 640 but leaves the height at 0.
        String strParams = uri.getQueryParameter("scale");
        if (strParams != null) {
            String[] scaleSize = strParams.split("x");
            if (scaleSize.length == 2) {
                try {
                    params.scaleWidth = Integer.parseInt(scaleSize[0]);
                    params.scaleHeight = Integer.parseInt(scaleSize[1]);
                } catch (NumberFormatException e) {
                    Log.e("PUBLIS", "WebViewWithFooter: getScaleParams url format is not correct: " + uri);
                }
            }
        }

        return params;
    }

    public class JSHandler {
    }

    /**
     * The focus setting goes to the inner WebView as well as to this container.
     */
    @Override
    public void setFocusable(boolean focusable) {
        webView.setFocusable(focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        webView.setFocusableInTouchMode(focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * Same view as footerBackground, found again by id; takes any View visibility constant.
     */
    public void setFooterVisibility(int FooterVisibility) {
        View footerLayout = findViewById(R.id.footer_background);
        footerLayout.setVisibility(FooterVisibility);
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // The layer type goes only to the WebView, and this container's own layer type is left as
        // it is.
        webView.setLayerType(layerType, paint);
    }

    public void setEnableErrorAction(boolean enable) {
        errorActionEnabled = enable;
    }

    public void setOnTouchListenerToWebView(OnTouchListener onTouchListener) {
        if (webView != null) {
            webView.setOnTouchListener(onTouchListener);
        }
    }

    public void setRawWebViewLayout() {
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setShowErrorDlg(boolean showErrorDlg) {
        this.showErrorDlg = showErrorDlg;
    }

    /**
     * Does not replace the internal client; the given client only receives the forwarded events.
     */
    public void setWebViewClient(WebViewClient client) {
        delegateWebViewClient = client;
    }

    public void setWebViewHeightWrapContent() {
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

}
