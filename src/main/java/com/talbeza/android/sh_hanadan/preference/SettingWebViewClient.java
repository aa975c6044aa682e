/*
 * Shows a progress layout while a settings page loads in the WebView, hides it when loading ends
 * or fails, and on a load error loads the offline page instead, if one is set. URLs that
 * ExtensionSchemeUtils reports it can handle are kept out of the WebView.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;

/**
 * 設定の各項目のWEBページ用WebViewClient。
 * 読み込み中はプログレスを表示し、読み込めなかった場合はオフライン用ページ(offlineUrl)を表示する。
 */
public class SettingWebViewClient extends WebViewClient {
    public final CustomProgressBarLayout progressLayout;
    public final Activity activity;
    // 読み込みエラー時に表示するページ(なければnull)
    public String offlineUrl = null;

    public SettingWebViewClient(CustomProgressBarLayout progressLayout, Activity activity) {
        this.progressLayout = progressLayout;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        progressLayout.setVisibility(View.GONE);
        // The offline page is skipped when it is itself the failing URL, so a broken offline page
        // cannot reload itself in an endless error loop.
        if (offlineUrl != null && !offlineUrl.equals(failingUrl)) {
            view.loadUrl(offlineUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // アプリ独自のスキームはアプリ側で処理し、WebViewでは読み込まない
        return ExtensionSchemeUtils.canHandleUri(activity, url);
    }
}
