/*
 * Launches an in-app browser screen for a URL, choosing the target activity from a BrowserType and
 * forwarding an optional Bundle under the "extra" key. DEFAULT opens DefaultWebActivity with the
 * URL as intent data and plays an open transition. WITHOUT_HEADER_FOOTER opens MGBrowserActivity
 * with the URL as a "url" string extra.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.viewer.magazine.MGBrowserActivity;

/**
 * WebViewを起動するための機能を実装しているクラスです。
 */
public class BrowserStarter {

    /**
     * WebView遷移の種別を定義します
     */
    public enum BrowserType {
        /**WebViewをデフォルトの状態で起動します。*/
        DEFAULT,
        WITHOUT_FOOTER,
        /**専用ビューワにWebViewを含めて表示します。*/
        WITHOUT_HEADER_FOOTER,
    }

    /**
     *
     * 対象URLをWebViewにより表示させます。
     * @param context WebViewの呼び出し元Activityのコンテキストです。
     * @param url 表示させるURLです。
     * @param type WebViewの種別です。
     * @param bundle Bundleオブジェクトです。
     */
    public static void start(Context context, String url, BrowserType type, Bundle bundle) {
        // 入力チェック
        if (url == null) {
            // If the URL or the type is null, nothing is launched and no error is raised.
            return;
        }
        if (type == null) {
            return;
        }

        // ブラウザ起動処理
        switch (type) {
            // このアプリではデフォルトで通常のブラウザを取り扱うものとします。
            case DEFAULT:
                    Intent intent = new Intent();
                    intent.setClass(context, DefaultWebActivity.class);
                    // DefaultWebActivity reads the URL back with getIntent().getData(), so for
                    // this branch it must travel as intent data rather than as an extra.
                    intent.setData(Uri.parse(url));
                    if(bundle != null) {
                        // DefaultWebActivity reads its display flags from this Bundle, such as
                        // fullscreen, withoutHeader, withoutFooter, layerTypeHardware,
                        // showBackButton and useExtInterface.
                        intent.putExtra("extra", bundle);
                    }
                    try {
                        context.startActivity(intent);

                        // The open transition is applied only after startActivity returned
                        // normally. A missing activity jumps to the catch and skips it.
                        if(DefaultWebActivity.class.getName().equals(intent.getComponent().getClassName())){
                                ((Activity)context).overridePendingTransition(R.anim.webview_open_animation, R.anim.webview_stay_animation);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                break;
            case WITHOUT_HEADER_FOOTER:
                //遷移先MGBrowserActivity
                Intent intentMGBrowser = new Intent();
                intentMGBrowser.setClass(context, MGBrowserActivity.class);
                intentMGBrowser.putExtra("url", url);
                if(bundle != null) {
                    intentMGBrowser.putExtra("extra", bundle);
                }
                // Unlike DEFAULT, this launch has no try/catch, so an ActivityNotFoundException
                // reaches the caller.
                context.startActivity(intentMGBrowser);
                break;
        }
    }
}
