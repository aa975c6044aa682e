package com.talbeza.android.sh_hanadan.store.view;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

public class EndPageWebView$1 extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri.parse(url);
        int pageNone = EndPageWebView.PAGE_NONE;
        Objects.requireNonNull(null);
        throw null;
    }
}
