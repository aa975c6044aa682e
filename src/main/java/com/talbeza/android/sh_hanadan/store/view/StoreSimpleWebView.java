/*
 * A LinearLayout that wraps one inflated web view. It loads store pages, forwards page events to
 * an optional client supplied by the caller, and handles load errors itself. The constructor
 * inflates the view, installs the inner ExtendWebViewClient and picks the cache mode from
 * connectivity. loadPage picks the cache mode again and, for local .gz content, first extracts it
 * to a temporary HTML file. On an error the inner client first retries from cache, then shows a
 * local error page and an optional dialog. scheduleShowWebView later makes the view visible and
 * restores any fixed height set by setLayoutForDefaultHeight.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.util.DownloadImageToAlbumUtils;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;

import java.io.File;
import java.util.UUID;

@SuppressLint("SetJavaScriptEnabled")
public class StoreSimpleWebView extends LinearLayout {

    public Context context;
    public ScrollChangeCatchableWebView webView;
    /**
     * This is the caller's optional client: the inner client consults it in each callback, and it
     * is never installed on the WebView itself.
     */
    public volatile WebViewClient webViewClient;

    /**
     * Directory where loadPage writes gzip-extracted HTML files; it is resolved once per instance
     * when the field initializer runs.
     */
    public final String cacheDir = MGFileManager.getInternalDirPath("store_simple_webview_cache");

    public StoreSimpleWebView(Context context, AttributeSet attris) {

        super(context, attris);

        this.context = context;
        // It is read before anything can load, so the error branch and onPageFinished have a URL
        // to compare against; setLocalErrorPageUrl can replace it later.
        localErrorPageUrl = context.getString(R.string.webview_local_error_url);

        //
        // 共通的な初期化
        //
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout root must itself be a ScrollChangeCatchableWebView because it is cast to that
        // type. Since it is inflated without a parent, its layout params come from addView rather
        // than from the XML.
        View tmpView = layoutInflater.inflate(R.layout.store_simple_webview, null);
        addView(tmpView);
        webView = (ScrollChangeCatchableWebView)tmpView;

        ExtendWebViewClient wvclient = new ExtendWebViewClient(context);

        webView.setWebViewClient(wvclient);
        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        webSettings.setLightTouchEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        updateCacheMode();

        // The cache subdirectory cleanup and clearCache(true) below run on every construction, so
        // each new instance starts with an empty WebView cache.
        MGFileManager.cleanDirectory(MGFileManager.getSubDirPath("cache", true), true);
        webSettings.setDomStorageEnabled(true);
        // WebView右端縦スクロールバー出す
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setClickable(true);
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setUseWideViewPort(true);

        // JavaScriptインタフェースを登録する
        webView.addJavascriptInterface(new JSHandler(), "JSHandler");
    }

    /**
     * WebViewで利用するWebViewClientを設定する
     */
    public void setWebViewClient(WebViewClient wvClient) {
        // The client is only stored, not installed: ExtendWebViewClient stays the WebView's client
        // and forwards to this one, and with null the inner client falls back to its own
        // behaviour.
        webViewClient = wvClient;
    }

    public class ExtendWebViewClient extends WebViewClient {

        public ExtendWebViewClient(Context context) {
            this.context = context;
        }

        /**
         * Checks run in a fixed order and the first match wins: analytics for URLs outside app
         * data, the offline block, the image-download scheme, the caller's client, extension
         * schemes, then the default. Returning true consumes the URL so the WebView does not load
         * it. The last line returns false only for http, https and file URLs, so any other scheme
         * not handled above is swallowed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!url.startsWith("file:///data/data/")) {
                AnalyticsConfig.action.trackEvent("webview", "link", view.getUrl(), view.getTitle(), url, null);
            }
            // With a fixed height set and isOffline() true, http and https links are consumed and never
            // load.
            if (defaultHeight > 0 && MGConnectionManager.isOffline() && isHttpUrl(url)) {
                return true;
            }
            if (url.startsWith("com-access-img-dl://")) {

                // urlパラメータに画像のパスが入っている
                String imageUrl = Uri.parse(url).getQueryParameter("url");
                if (imageUrl == null) {
                    return true;
                }

                // 元のURLのディレクトリに画像のパスを付け足す
                Uri pageUri = Uri.parse(view.getOriginalUrl());
                String pagePath = pageUri.getEncodedPath();
                String dirPath = pagePath == null ? "/" : pagePath.substring(0, pagePath.lastIndexOf('/') + 1);
                Uri.Builder uriBuilder = pageUri.buildUpon().encodedPath(dirPath).encodedQuery(null).encodedFragment(null);
                uriBuilder.appendEncodedPath(imageUrl);
                String fullUrl = uriBuilder.build().toString();

                DownloadImageToAlbumUtils.downloadImageToAlbum(context, fullUrl, imageUrl);
                return true;
            }
            // The caller's client is asked before extension schemes, so it can take over any URL
            // that got past the checks above.
            if (webViewClient != null && webViewClient.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            // 拡張スキームを処理する
            if (ExtensionSchemeUtils.canHandleUri(context, url)) {
                return true;
            }

            // 以下のパターンの場合はfalseを返して継続する
            // - httpで始まる: Webページを開く
            // - file:で始まる: ローカルファイルを開く
            return !(isHttpUrl(url) || url.startsWith("file://"));
        }

        /**
         * Example: when the error page finishes, history is cleared and localErrorShown becomes
         * true. When the next page finishes, history is cleared again, which drops the error page
         * entry, and the flag goes back to false. Other pages leave history untouched.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // 要求したページではなくローカルエラーページが表示されたら、
            // ErrorになったページのURLを履歴からクリアする
            if (localErrorShown || url.equals(localErrorPageUrl)) {
                webView.clearHistory();
                localErrorShown = false;
                if (url.equals(localErrorPageUrl)) {
                    localErrorShown = true;
                }
            }
            // The caller's client is told first. Every finished load then ends with the view shown
            // after 500 ms, which undoes the INVISIBLE set in onReceivedError.
            if (webViewClient != null) {
                webViewClient.onPageFinished(view, url);
            }
            // 表示処理についてはdelayを指定して実行する
            scheduleShowWebView(StoreSimpleWebView.this, 500);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if (webViewClient != null) {
                webViewClient.onPageStarted(view, url, favicon);
            }
        }

        /**
         * No confirmation is ever shown: the resend message is sent every time, so the form data
         * is submitted again.
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // フォーム再送信の確認を出さないので、その場合は2番めのMessageをそのまま送る
            resend.sendToTarget();
        }

        /**
         * Errors are handled in two stages. A first error, while the mode is not cache-first and
         * the custom page is off, switches to LOAD_CACHE_ELSE_NETWORK and either reloads or, with
         * a fixed height, shows the error page. A later error, or any error with the custom page
         * on, runs the full branch. For example, an offline http load reloads from cache once, and
         * only if that also fails is the caller told and the error page loaded. loadPage resets
         * the mode through updateCacheMode, so each new load gets its own retry.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // エラーが発生した場合、そのエラーが発生したページの表示をクリアする
            webView.setVisibility(View.INVISIBLE);
            // webViewに対するキャッシュモード判定
            boolean webViewCacheOK = webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK;
            if (webViewCacheOK || customErrorPageEnabled) {
                // 既にキャッシュ優先モードの場合、あるいは独自のエラーページをロードする場合、
                // エラー処理を行う
                if (webViewClient != null) {
                    webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                }
                // With error actions off, the caller is still notified, but no error page or
                // dialog follows; the view is only made visible again.
                if (!errorActionEnabled) {
                    StoreSimpleWebView.scheduleShowWebView(StoreSimpleWebView.this, 500);
                    return;
                }
                // カスタム・エラーページの場合キャッシュをクリアする。
                if (customErrorPageEnabled) {
                    webView.clearCache(false);
                }
                // ローカルエラーページを読み込む
                webView.loadUrl(localErrorPageUrl);
                // localErrorPageを読み込む際にもビューのレイアウトを設定する。
                setLayoutForDefaultHeight();
                // ネット接続エラーメッセージを表示する。
                final String msgBody = new String(String.format(context.getString(R.string.contents_downloading_error), errorCode));

                // dialogShowing is reset when the dialog closes, by OK, Back or otherwise.
                if (!dialogShowing && showErrorDialog) {
                    // While dialogShowing is true, repeated errors add no second dialog. The
                    // dialog gets the manager's key listener and is registered through trackDialog
                    // before it is shown.
                    AlertDialog dialog = new AlertDialog.Builder(StoreSimpleWebView.this.context)
                            .setTitle(null)
                            .setMessage(msgBody)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogShowing = false;
                                }
                            }).create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogShowing = false;
                        }
                    });
                    dialog.setOnKeyListener(new com.talbeza.android.sh_hanadan.common.MGDialogManagerBlockingKeyListener());
                    MGDialogManager.trackDialog(dialog, StoreSimpleWebView.this.context);
                    dialogShowing = true;
                    dialog.show();
                }
            } else {
                // キャッシュ優先モードに変更し、再度ページのダウンロードを試みる
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // With a fixed height the error page loads at once instead of a retry. The
                // cache-first mode set above still applies to later loads until updateCacheMode
                // runs.
                if (defaultHeight > 0) {
                    // localErrorPageを読み込む
                    webView.loadUrl(localErrorPageUrl);
                    setLayoutForDefaultHeight();
                } else {
                    webView.reload();
                }
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView wv, HttpAuthHandler handler, String host, String realm) {
            if (webViewClient != null) {
                webViewClient.onReceivedHttpAuthRequest(wv, handler, host, realm);
            } else {
                // Without a caller client the default WebViewClient handling applies, which
                // cancels the auth request.
                super.onReceivedHttpAuthRequest(wv, handler, host, realm);
            }
        }

        /**
         * This is the context passed to the constructor. It is used for image downloads,
         * extension-scheme handling and the error message text, while the dialog is built with the
         * outer view's context.
         */
        public final Context context;
    }

    public boolean dialogShowing = false;
    /**
     * By default there is no error dialog, error actions are on and the custom page is off, so a
     * second error loads the local error page silently.
     */
    public boolean showErrorDialog = false;

    public boolean errorActionEnabled = true;
    public boolean customErrorPageEnabled = false;

    /**
     * ローカルエラーページのURL
     */
    public String localErrorPageUrl;
    /**
     * True only right after the local error page has finished loading; onPageFinished both reads
     * and resets it.
     */
    public boolean localErrorShown = false;

    //
    // キャッシュモードを更新
    //
    public final void updateCacheMode() {
        // Cache mode is chosen from isOffline() on every call, so each load can switch it.
        if(MGConnectionManager.isOffline()){
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }else{
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Bound to the looper of the thread that builds the view, so the delayed show runs on that
     * thread; it is shared by every scheduleShowWebView call for this instance.
     */
    public final Handler handler = new Handler();

    /**
     * 表示するコンテンツの拡張子が.gzの場合、コンテンツ読み込み時にgzファイルを展開したファイルの絶対パスを保持する。
     * 次のコンテンツ展開に移る際に、このファイルを削除する。
     */
    public String extractedFilePath = null;

    public WebSettings webSettings;

    /*
     * 指定時間後にWebViewを表示する
     */
    public static void scheduleShowWebView(final StoreSimpleWebView view, int delay) {

        if (view.webView == null) {
            return;
        }
        if (view.handler.hasMessages(0)) {
            view.handler.removeMessages(0);
        }
        view.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.webView == null) {
                    return;
                }
                // The fixed-height layout is kept while a non-http URL, such as the local error
                // page, is current. Once an http or https page is current, the saved params are
                // put back and cleared, which lets setLayoutForDefaultHeight save them again on
                // the next error.
                if (view.defaultHeight > 0 && view.originalLayoutParams != null) {
                    // ネットエラーが発生した際のエラー表示用画面の場合はレイアウトを元に戻さない
                    if (view.isHttpUrl(view.webView.getUrl())) {
                        // 固定サイズに設定したレイアウトを元に戻す
                        view.webView.setLayoutParams(view.originalLayoutParams);
                        view.originalLayoutParams = null;
                    }
                }
                view.webView.setVisibility(View.VISIBLE);
            }
            }, delay);
    }

    /**
     * These params replace the current ones without touching originalLayoutParams, so a later
     * restore in scheduleShowWebView can overwrite them.
     */
    public void setWebViewLayoutToMatchParent() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
}

    /**
     * Returns null when there is no web view; otherwise it returns whatever getUrl reports, which
     * is null before any page has loaded.
     */
    public String getCurrentUrl() {
        String url = null;
        if (webView != null) {
            url = webView.getUrl();
        }
        return url;
    }

    /**
     * Holds the saved params while a fixed height is applied and is null otherwise. A
     * defaultHeight of zero or less turns off every fixed-height path, including the offline link
     * block.
     */
    public LayoutParams originalLayoutParams = null;
    public int defaultHeight = 0;

    public void setDefaultHeight(int height) {
        defaultHeight = height;
    }

    /** WebViewのエラー発生時の処理を設定する */
    public void setEnableErrorAction(boolean enable) {
        errorActionEnabled = enable;
    }

    /**
     * Focus settings go to both the inner web view and this container, so the two stay in step.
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

    public void setInitialScale(int scale) {
        webView.setInitialScale(scale);
    }

    /**
     * The guard saves the original params only once: while a fixed height is applied, further
     * calls return early, so the saved params are never overwritten by the fixed ones. Example:
     * defaultHeight 300 gives full width and a height of 300 px until scheduleShowWebView restores
     * the saved params.
     */
    public void setLayoutForDefaultHeight() {
        // 設定された固定サイズに合わせてレイアウトを変更する
        if ((defaultHeight <= 0) || (originalLayoutParams != null)) {
            return;
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.height = defaultHeight;
        originalLayoutParams = (LayoutParams)webView.getLayoutParams();
        webView.setLayoutParams(layoutParams);
    }

    public final boolean isHttpUrl(String url) {
        return (url.startsWith("http://") || url.startsWith("https://"));
    }

    public void loadPage(String url) {

        if (extractedFilePath != null) {
            MGFileManager.delete(extractedFilePath);
            extractedFilePath = null;
        }
        String filePath = null;

        if (url.endsWith(".gz")) {
            if (isHttpUrl(url)) {
                throw new IllegalArgumentException("StoreSimpleWebView:Online gzip file has not been supported yet");
            }
            if (MGFileManager.checkDirectory(cacheDir, true)) {
                StringBuilder builder = new StringBuilder();
                builder.append(UUID.randomUUID().toString());
                builder.append(".html");
                String fileName = builder.toString();

                StringBuilder builderForExtractedFile = new StringBuilder();
                builderForExtractedFile.append(cacheDir);
                builderForExtractedFile.append(File.separatorChar);
                builderForExtractedFile.append(fileName);

                filePath = builderForExtractedFile.toString();
                if (!MGFileManager.extractGzip(url, filePath, null)) {
                    filePath = null;
                }
            }

            extractedFilePath = filePath;

            StringBuilder builderForLoadUrl = new StringBuilder();
            builderForLoadUrl.append("file://");
            builderForLoadUrl.append(extractedFilePath);

            url = builderForLoadUrl.toString();
        }
        updateCacheMode();
        webView.loadUrl(url);
    }

    /**
     * JavaScriptに公開するクラス
     */
    public class JSHandler {
    }

    /**
     * Changing this also changes which URL onPageFinished and onReceivedError treat as the error
     * page.
     */
    public void setLocalErrorPageUrl(String url) {
        localErrorPageUrl = url;
    }

    public void setOnScrollChangedListener(ScrollChangeCatchableWebView.OnScrollChangedListener listener) {
        if (webView != null) {
            webView.setOnScrollChangedListener(listener);
        }
    }

    /**
     * エラー発生時にダイアログを表示するかを設定する
     *
     * @param flg true:表示 false:非表示
     */
    public void setShowErrorDlg(boolean flg) {
        showErrorDialog = flg;
    }

    /**
     * 独自のエラーページを使用するかを設定する
     *
     * @param flg true:独自のエラーページを使用する
     */
    public void setUseCustomErrorPage(boolean flg) {
        customErrorPageEnabled = flg;
    }
}
