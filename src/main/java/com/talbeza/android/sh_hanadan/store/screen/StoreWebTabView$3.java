package com.talbeza.android.sh_hanadan.store.screen;

import android.util.Log;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

public class StoreWebTabView$3 implements PullToRefreshCustomView.OnScrollInfoListener {

    public StoreWebTabView tabView;

    /**
     * Scrollable range is the scaled content height minus the view's inner height, never below 0.
     * Example: content 1000 at scale 1.5 gives 1500. A view 800 high with 20 and 30 padding is 750
     * inside, so the range is 750.
     */
    @Override
    public int a(View view) {
        if (tabView.subWebView == null) {
            Log.e("PUBLIS", "StoreWebTabView::getScrollRange() webview is null");
            return 0;
        }
        int contentHeight = 0;

        if (tabView.subWebView.webView != null)
            contentHeight = tabView.subWebView.webView.webView.getContentHeight();

        // Without an inner web view, content height and scale both stay 0 and the range is 0.
        float scale = 0.0f;
        if (tabView.subWebView.webView != null)
            scale = tabView.subWebView.webView.webView.getScale();
        int contentScrollRange = (int) Math.max(0, Math.floor(contentHeight * scale) -
                (view.getHeight() - view.getPaddingBottom() - view.getPaddingTop()));
        return contentScrollRange;
    }

    /**
     * Vertical scroll offset of the inner web view, or 0 when either view level is absent.
     */
    @Override
    public int b() {
        if (tabView.subWebView == null) {
            Log.e("PUBLIS", "StoreWebTabView::getCurrentScrollPositionY() webview is null");
            return 0;
        }
        int currentScrollPositionY = 0;
        if (tabView.subWebView.webView != null)
            currentScrollPositionY = tabView.subWebView.webView.webView.getScrollY();
        return currentScrollPositionY;
    }
}
