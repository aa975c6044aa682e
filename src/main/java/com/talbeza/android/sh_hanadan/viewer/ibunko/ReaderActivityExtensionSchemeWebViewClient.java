package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ReaderActivityExtensionSchemeWebViewClient extends WebViewClient {
    public final ReaderActivity activity;

    public ReaderActivityExtensionSchemeWebViewClient(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Links in the reader's ad and start dialogs go through the extension schemes; nothing loads
     * in the web view itself.
     */
    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (this.activity.isFinishing()) {
            return true;
        }
        ReaderActivity.handleExtensionScheme(this.activity, url);
        return true;
    }
}
