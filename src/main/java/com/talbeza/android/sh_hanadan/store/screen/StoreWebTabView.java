/*
 * Hosts a store web page as a tab screen inside a scroll layout. VIEW_BUILDER constructs the view
 * from a StoreWebTabViewBuildInfo; the constructor stores the screen type, and createView builds a
 * StoreWebViewLite through StoreViewBuilder, wrapping the caller's WebViewClient in
 * ExtendWebViewClient. A page finish or load error reaches onRefreshFinished, which shows a toast
 * on failure and posts a RefreshFinishedRunnable. PullToRefreshListener and onPause both reload
 * through reloadFull and share nextRefreshTime. Scroll events from the sub web view are debounced
 * on uiHandler into mScrollListener callbacks, and WebViewScrollInfoListener reports the page's
 * scroll range and position to the pull-to-refresh view.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.StoreWebViewFragmentInfo;
import com.talbeza.android.sh_hanadan.store.StoreWebViewLite;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.widget.ControllableScrollView;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;
import java.util.Objects;

public class StoreWebTabView extends StoreScreenBaseView {

    /**
     * StoreWebTabViewを生成するViewBuilder
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        // Constructs the view, then gives it the managers and the container view before returning
        // it. The build info must be a StoreWebTabViewBuildInfo because the constructor casts it.
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreScreenBaseView basePageView = new StoreWebTabView(buildViewInfo.context, buildViewInfo);
            // set each manager
            basePageView.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager,
                            buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager,
                            buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
            // set container view.
            basePageView.containerView = buildViewInfo.viewGroup;
            return basePageView;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEB_TAB_VIEW;
        }
    };

    /**
     * Build info that adds the screen type of the sub web view to embed. The StoreWebTabView
     * constructor reads it before building the layout.
     */
    public static class StoreWebTabViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        public final StoreConfig.StoreScreenType screenType;
        public StoreWebTabViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager,
                                 MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                 MGDownloadServiceManager downloadServiceManager,  MGTaskManager taskManager,
                                 NetworkConnection networkConnection, MGAccountManager accountManager,
                                 SyncManager syncManager, CoinManager coinManager,
                                 StoreConfig.StoreScreenType screenType) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                    taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.screenType = screenType;
        }
    }

    public static class StoreWebTabViewFragmentInfo extends StoreWebViewFragmentInfo {
        @Override
        public StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context,
                                                                  MGDownloadManager downloadManager, MGFileManager fileManager,
                                                                  MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
                                                                  MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
                                                                  NetworkConnection networkConnection, MGAccountManager accountManager,
                                                                  SyncManager syncManager, CoinManager coinManager) {
            // screenType is passed as null here, and fillBuildViewInfo then adds the page info
            // before the build info is returned.
            StoreWebTabViewBuildInfo buildInfo = new StoreWebTabViewBuildInfo(context, downloadManager, fileManager, databaseManager,
                    purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager,
                    coinManager, null);
            // set page info
            fillBuildViewInfo(buildInfo);
            return buildInfo;
        }
    }

    /**
     * Wraps the WebViewClient that the caller put in the build info. Each callback goes to
     * externalWebViewClient first, and page finish and load error also end the refresh state
     * through onRefreshFinished.
     */
    public class ExtendWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (externalWebViewClient != null) {
                externalWebViewClient.onPageFinished(view, url);
            }
            // Reports success, so after a pull-to-refresh reload the finish runnable is posted
            // once the page has loaded.
            onRefreshFinished(true);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (externalWebViewClient != null) {
                externalWebViewClient.onPageStarted(view, url, favicon);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The outer client wins: if it handles the URL, true is returned and the default
            // handling is skipped.
            if(externalWebViewClient != null) {
                boolean isHandling = externalWebViewClient.shouldOverrideUrlLoading(view, url);
                if(isHandling) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (externalWebViewClient != null) {
                externalWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            // Reports failure, which shows the offline or failed toast before the finish runnable
            // is posted.
            onRefreshFinished(false);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * Copied from the build info in the constructor. createView reads it to check and create the
     * sub web view.
     */
    public final StoreConfig.StoreScreenType screenType;
    public LinearLayout scrollLinearView; // ControllableScrollView配下のコンテントを配置するView
    /**
     * Stays null when the screen type is not supported or creation fails, which is why the uses
     * below check it.
     */
    public StoreWebViewLite subWebView;
    public boolean scrollPending = false; // スクロール中
    /**
     * Holds the client the caller originally supplied in the build info. createView captures it
     * before the build info's client is replaced with ExtendWebViewClient.
     */
    public WebViewClient externalWebViewClient = null;

    public StoreWebTabView(Context context, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        super(context);
        // The cast requires a StoreWebTabViewBuildInfo. screenType must be stored before
        // createView runs, because createView reads the field.
        StoreWebTabViewBuildInfo info = (StoreWebTabViewBuildInfo) buildViewInfo;
        this.screenType = info.screenType;
        ViewGroup view = createView((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE), buildViewInfo);
        this.addView(view);
        // Because scrolling starts as pending, the first scroll event only schedules
        // scrollIdleRunnable. That runnable then clears the flag and calls onScrollStart, and only
        // the next burst calls onScrollEnd.
        scrollPending = true;
    }

    @Override
    public boolean hasBackTarget() {
        // The sub web view gets the first say. The base class is asked only when there is no sub
        // web view or it has no back target.
        return (subWebView != null && subWebView.hasBackTarget()) || super.hasBackTarget();
    }

    @Override
    public boolean popChildView() {
        // Pops inside the sub web view first. It falls back to the base class only when there is
        // no sub web view or its pop returns false.
        return (subWebView != null && subWebView.popChildView()) || super.popChildView();
    }

    @Override
    public void onResume() {
        // noop
        // super.onResume() はコールしない
    }

    @Override
    public void onPause() {
        // Resetting the scroll state and pausing the sub web view happen even when this tab is not
        // selected. Only the automatic refresh below is limited to the selected tab.
        this.scrollStateInitialized = Boolean.FALSE;
        if(subWebView != null) {
            subWebView.onPause();
        }
        if(!mSelected) {
            return;
        }
        // web画面自動リフレッシュを行う
        if (!MGConnectionManager.isOffline() && System.currentTimeMillis() > nextRefreshTime) {
            if (subWebView != null) {
                // nextRefreshTime advances only when reloadFull returns true, so a reload that
                // does not start is tried again on the next pause. 600000 ms is 10 minutes.
                if (subWebView.reloadFull()) {
                    this.nextRefreshTime = System.currentTimeMillis() + 600000L;
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (subWebView != null) {
            subWebView.onStop();
        }
    }

    public final ViewGroup createView(LayoutInflater inflater, StoreViewBuilder.BuildViewInfo buildViewInfo) {
        // Inflated without a parent, because the constructor adds the returned group to this view.
        ViewGroup storeWebView = (ViewGroup) inflater.inflate(R.layout.store_titlebar_scroll, null, false);
        scrollLinearView = (LinearLayout) storeWebView.findViewById(R.id.control_scroll_linearview);
        // screenTypeがサブwebviewとして扱えるか判定
        boolean isValid = (StoreWebViewLite.toWebViewType(screenType) & 2) != 0;
        // This local shadows the field. The field is assigned only after a sub web view has been
        // created and given its listeners.
        StoreWebViewLite subWebView = null;
        if (!isValid) {
            Log.e("PUBLIS", "StoreWebTabView::getSubWebView() non supported sub screen type : " + screenType);
        } else {
            // The caller's client must be captured before it is replaced, or the wrapper would
            // forward to itself. The caller's buildViewInfo object is changed in place and ends up
            // holding the wrapper.
            externalWebViewClient = buildViewInfo.webViewClient;
            buildViewInfo.webViewClient = new ExtendWebViewClient();
            // The same build info, now carrying ExtendWebViewClient, is passed to
            // StoreViewBuilder, and the result is cast to StoreWebViewLite.
            subWebView = (StoreWebViewLite)(StoreViewBuilder.instance.createView(screenType, buildViewInfo));
        }
        // On failure the bare layout is returned, so the tab shows without web content and
        // subWebView stays null.
        if (subWebView == null) {
            Log.e("PUBLIS", "StoreWebTabView::onCreateView() fail to get Sub webview");
            return storeWebView;
        }
        // The sub web view feeds scroll events to the debounce logic, while the outer
        // ControllableScrollView reports to scrollListener2.
        subWebView.setOnScrollChangedListener(scrollChangedListener);
        ControllableScrollView controlScrollView = (ControllableScrollView) storeWebView.findViewById(R.id.control_scrollview);
        controlScrollView.setScrollListener(scrollListener2);
        this.subWebView = subWebView;
        this.scrollLinearView.addView(subWebView);
        return storeWebView;
    }

    /**
     * SubWebViewのスクロール終了直後に実行されるようディレイ実行
     */
    public Runnable scrollIdleRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 300 ms after the last scroll event. It marks scrolling as over and tells the
            // listener through onScrollStart.
            scrollPending = false;
            if(mScrollListener != null) {
                mScrollListener.onScrollStart();
            }
        }
    };

    public final ScrollChangeCatchableWebView.OnScrollChangedListener scrollChangedListener =
            new ScrollChangeCatchableWebView.OnScrollChangedListener() {
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt) {
                    // Each event cancels the pending idle runnable and posts it again, so it fires
                    // only after 300 ms with no scroll events. For events at 0, 100 and 250 ms, it
                    // runs at 550 ms.
                    uiHandler.removeCallbacks(scrollIdleRunnable);
                    uiHandler.postDelayed(scrollIdleRunnable, 300L);
                    // Only the first event of a burst passes this check, setting the flag and
                    // calling onScrollEnd. Later events return here until the idle runnable clears
                    // the flag.
                    if (scrollPending) {
                        return;
                    }
                    scrollPending = true;
                    if(mScrollListener != null) {
                        mScrollListener.onScrollEnd();
                    }
                }
            };
    /**
     * Created with no Looper argument, so it uses the looper of the thread that constructs the
     * view, and posted runnables run there.
     */
    public final Handler uiHandler = new Handler();

    /**
     * The first automatic refresh in onPause can happen only after this interval has passed since
     * construction.
     */
    public long nextRefreshTime = System.currentTimeMillis() + 600000L;

    /**
     * ExtendWebViewClient calls this with true when a page finishes and with false when loading
     * fails.
     */
    public final void onRefreshFinished(boolean successful) {
        if(!successful) {
            Context context = this.context;
            // The message depends on MGConnectionManager.isOffline(); a toast is shown only when the
            // refresh failed.
            int resId= MGConnectionManager.isOffline() ?
                    R.string.refresh_offline_message : R.string.refresh_failed_message;
            String mes = context.getString(resId);
            Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
        }
        // Posted on uiHandler in both outcomes, so success and failure finish the same way.
        uiHandler.post(new RefreshFinishedRunnable(this));
    }

    /**
     * tabView must be set before the pull-to-refresh view calls onRefresh, because every path
     * below dereferences it.
     */
    public static class PullToRefreshListener implements PullToRefreshBase.OnRefreshListener<LinearLayout> {
        public StoreWebTabView tabView;
        @Override
        public void onRefresh(PullToRefreshBase<LinearLayout> linearLayoutPullToRefreshBase) {
            // When offline no reload is attempted; the message is shown and the finish runnable is
            // posted right away.
            if(MGConnectionManager.isOffline()) {
                Context context = tabView.context;
                String mes = context.getString(R.string.refresh_offline_message);
                Toast.makeText(tabView.context, mes, Toast.LENGTH_SHORT).show();
                tabView.uiHandler.post(new RefreshFinishedRunnable(tabView));
                return;
            }
            // When a reload starts, nothing is posted here; the finish is left to
            // onRefreshFinished, which ExtendWebViewClient calls when the page finishes or fails.
            // nextRefreshTime is also pushed back, so onPause does not reload again soon after.
            if (tabView.subWebView != null) {
                if (tabView.subWebView.reloadFull()) {
                    tabView.nextRefreshTime = System.currentTimeMillis() + 600000L;
                    return;
                }
            }
            // Reached when there is no sub web view or reloadFull returned false.
            tabView.uiHandler.post(new RefreshFinishedRunnable(tabView));
        }
    }

    /**
     * Reports scroll metrics of the embedded page to the pull-to-refresh view. tabView must be set
     * before either method is called.
     */
    public static class WebViewScrollInfoListener implements PullToRefreshCustomView.OnScrollInfoListener {

        public StoreWebTabView tabView;

        @Override
        public int a(View view) {
            if (tabView.subWebView == null) {
                Log.e("PUBLIS", "StoreWebTabView::getScrollRange() webview is null");
                return 0;
            }
            // The scroll range is the scaled content height minus the view's inner height, with a
            // floor of 0. For example, content height 1000 at scale 1.5 gives 1500; a view 800
            // high with top padding 20 and bottom padding 30 leaves 750, so the range is 750.
            int contentHeight = 0;

            if (tabView.subWebView.webView != null)
                contentHeight = tabView.subWebView.webView.webView.getContentHeight();

            // When the inner web view is missing, scale stays 0, so the scaled height is 0 and the
            // range comes out as 0.
            float scale = 0.0f;
            if (tabView.subWebView.webView != null)
                scale = tabView.subWebView.webView.webView.getScale();
            int contentScrollRange = (int) Math.max(0, Math.floor(contentHeight * scale) -
                    (view.getHeight() - view.getPaddingBottom() - view.getPaddingTop()));
            return contentScrollRange;
        }

        @Override
        public int b() {
            if (tabView.subWebView == null) {
                Log.e("PUBLIS", "StoreWebTabView::getCurrentScrollPositionY() webview is null");
                return 0;
            }
            // Returns the inner WebView's vertical scroll offset, or 0 when either web view is
            // missing.
            int currentScrollPositionY = 0;
            if (tabView.subWebView.webView != null)
                currentScrollPositionY = tabView.subWebView.webView.webView.getScrollY();
            return currentScrollPositionY;
        }
    }

    /**
     * Posted on uiHandler by onRefreshFinished and by PullToRefreshListener. Its run only checks
     * that the view passed in is non-null, throwing NullPointerException otherwise.
     */
    public static class RefreshFinishedRunnable implements Runnable {

        public final StoreWebTabView view;

        public RefreshFinishedRunnable(StoreWebTabView view) {
            this.view = view;
        }

        @Override
        public void run() {
            Objects.requireNonNull(this.view);
        }
    }
}
