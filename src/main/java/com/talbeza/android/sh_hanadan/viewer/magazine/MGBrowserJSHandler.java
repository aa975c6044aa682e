/*
 * Keeps a reference to the MGBrowser screen that registers it as a JavaScript interface.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

/**
 * Magazineビューアの機能をJavaScriptからコールするためのハンドラ
 */
public class MGBrowserJSHandler {

    private MGBrowser browser;

    public MGBrowserJSHandler(MGBrowser browser) {
        this.browser = browser;
    }
}
