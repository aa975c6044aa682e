/*
 * Reuses the DefaultWebActivity screen for the magazine viewer. It attaches an MGBrowserJSHandler
 * to the footer WebView under the name AndroidMagazineViewer, and its empty clearCurrentContents
 * keeps the base class from clearing the current contents. A pause that does not finish the
 * activity broadcasts an app change and sets a flag, so the next resume broadcasts a rendering
 * restart.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.os.Bundle;

import com.talbeza.android.sh_hanadan.DefaultWebActivity;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.WebViewWithFooter;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

public class MGDefaultWebActivityForMGViewer extends DefaultWebActivity implements MGBrowser {

    public WebViewWithFooter footerWebView;
    public MGBrowserJSHandler jsHandler;
    public boolean resumePending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, because the layout holding default_webview_webview has to be
        // set before this lookup.
        footerWebView = (WebViewWithFooter) findViewById(R.id.default_webview_webview);
        jsHandler = new MGBrowserJSHandler(this);
        footerWebView.webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");
    }

    @Override
    public void clearCurrentContents(ContentsInfo info) {
        // 基底クラスの処理を行わない
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isFinishing()) {
            ViewerUtil.sendOtherAppChangeBroadcast(this);
            resumePending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumePending) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            resumePending = false;
        }
    }

}
