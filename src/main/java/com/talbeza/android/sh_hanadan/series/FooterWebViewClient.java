/*
 * Keeps the footer banner WebView on its loaded page: a load error hides the view, and every link
 * tap is passed to ExtensionSchemeUtils instead of being followed.
 */
package com.talbeza.android.sh_hanadan.series;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;

/**
 * シリーズ画面用のフッタWebViewのリスナー。
 */
public class FooterWebViewClient extends WebViewClient {

    // 参照用のシリーズ画面Fragment。
    public final SeriesScreenFragment fragment;
    // 操作に使用するWebView。
    public final WebView footerView;

    public FooterWebViewClient(SeriesScreenFragment fragment, WebView footerView) {
        super();
        this.fragment = fragment;
        this.footerView = footerView;
    }

    /**
     * GONE rather than INVISIBLE also removes the banner from the layout.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // エラー時
        footerView.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLの処理はExtensionSchemeUtilsに任せ、WebViewでは読み込まない
        ExtensionSchemeUtils.canHandleUri(fragment.getActivity(), url);
        // Returning true in every case stops the WebView from navigating; the result of
        // canHandleUri is not consulted.
        return true;
    }
}
