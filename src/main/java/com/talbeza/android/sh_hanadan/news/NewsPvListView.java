/*
 * Shows a list of RSS items from RSSItemCache. A tap opens the item as an extension-scheme action,
 * a child web view or a video screen. StoreViewBuilder creates the view through viewBuilder, which
 * chooses article items with read guids or the other items by NewsPvListType and then calls
 * loadItems. loadItems subscribes cacheObserver to RSSItemCache once and starts a parse when
 * needed; when the cache notifies, the observer rebuilds the adapter. Child screens are stacked in
 * childViews with slide animations, and while the list is visible an ExtendUriAction registered
 * with UriAction makes scheme links open here as children.
 */
package com.talbeza.android.sh_hanadan.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.IntroVideoActivity;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.ImplExtendActionInterfaceStoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.StoreWebView;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NewsPvListView extends StoreScreenBaseView {
    /**
     * The context this view was built with, used for strings, resources, toasts, starting
     * activities and finishing NewsListActivity.
     */
    public final Context context2;
    public final TextView titleText;
    public final ListView listView;
    /**
     * The list currently shown; the item click listener reads positions from this field.
     */
    public ArrayList<RSSTextView.RssItem> items;
    /**
     * Kept so that cacheObserver can reload with the same source that loadItems received.
     */
    public String sourceUrl;
    /**
     * A single toast is reused so that repeated failed video taps replace the message instead of
     * stacking toasts.
     */
    public Toast toast = null;
    public final LinearLayout rootLayout;
    public final CustomProgressBarLayout progressBar;
    public NewsPvListAdapter adapter;
    public final ImageButton backButton;
    public NewsPvListType newsPvListType;
    // ExtendInterfaceで各種Viewを開く機能 (ExtendUriActionの処理を委譲する先)
    public ImplExtendActionInterfaceStoreScreenBaseView extendActionInterface;
    public boolean extensionSchemeEnabled = true; // 拡張スキームの処理を有効にするか否か

    // viewBuilder
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo info) {
            // extensionSchemeEnabled is set before any registration, because
            // registerExtendUriAction checks it.
            NewsPvListView view = new NewsPvListView(info.context);
            view.extensionSchemeEnabled = true;
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
                    info.syncManager, info.coinManager);
            // setManager runs before loadItems and before any visibility change, because
            // registerExtendUriAction captures these managers when it first creates its helpers.
            view.containerView = info.viewGroup;

            view.newsPvListType = info.newsPvListType;
            ArrayList<RSSTextView.RssItem> items;
            ArrayList<String> readItemUrls;
            // NEWS_LIST shows article items with read tracking; PV_LIST reads otherItems under the
            // RSSItemCache class lock and passes null read guids, so its rows never track reads.
            if (view.newsPvListType == NewsPvListType.NEWS_LIST) {
                items = RSSItemCache.getArticleItems();
                readItemUrls = RSSItemCache.getReadGuids();
            } else {//PV_LIST
                synchronized (RSSItemCache.class) {
                    items = RSSItemCache.otherItems;
                    readItemUrls = null;
                }
            }
            view.loadItems(items, readItemUrls, info.keyword1);
            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW;
        }
    };

    public NewsPvListView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        context2 = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.news_pv_list, null);
        titleText = (TextView) rootLayout.findViewById(R.id.news_pv_list_title);
        listView = (ListView) rootLayout.findViewById(R.id.news_pv_list);
        progressBar = (CustomProgressBarLayout) rootLayout.findViewById(R.id.news_pv_progress_bar);
        backButton = (ImageButton) rootLayout.findViewById(R.id.news_pv_back_button);
        // The back button finishes the activity only when NewsListActivity hosts this view; in any
        // other host it is made invisible but still takes up its space.
        if (context instanceof NewsListActivity) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewsListActivity) context2).finish();
                }
            });
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        addView(rootLayout);
    }

    @Override
    public void onResume() {
        // The extension handler is registered again only while the list itself is visible, not
        // while a child covers it.
        if (rootLayout.getVisibility() == View.VISIBLE) {
            registerExtendUriAction();
        }
        resumeTopChild();
    }

    @Override
    public void onPause() {
        if (rootLayout.getVisibility() == View.VISIBLE) {
            registerExtendUriAction();
        }
        pauseTopChild();
    }

    @Override
    public void onStop() {
        // Stopping unregisters, so a stopped screen no longer takes scheme actions from UriAction.
        stopTopChild();
        unregisterExtendUriAction();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterExtendUriAction();

        // Pairs with addObserver in loadItems. Clearing the flag lets a view that is attached
        // again subscribe once more.
        RSSItemCache.removeObserver(cacheObserver);
        listenerRegistered = false;
    }

    // A flag to indicate whether this View has registered its extend URI action.
    public boolean actionRegistered = false;
    /**
     * Created lazily in registerExtendUriAction and kept for the life of the view, so the same
     * instance is added to and removed from UriAction.
     */
    public NewsPvListViewExtendUriAction extendUriAction;
    /**
     * Guards loadItems so that cacheObserver is added to RSSItemCache only once per attachment.
     */
    public boolean listenerRegistered = false;

    /**
     * このインスタンスへの拡張スキームの処理委譲を登録する。
     */
    public final void registerExtendUriAction() {
        // Registration happens at most once until unregisterExtendUriAction clears
        // actionRegistered; a view with extensionSchemeEnabled false never registers.
        if (extensionSchemeEnabled && !actionRegistered) {
            // このインスタンスへの拡張スキームの処理委譲を実現するImplExtendActionInterfaceStoreScreenBaseViewのインスタンスを作成・保持する。
            if (extendActionInterface == null) {
                // まず、ImplExtendActionInterfaceStoreScreenBaseViewのインスタンスを作成する。
                extendActionInterface = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

                // ExtendActionInterfaceで各種Viewを開くためのリスナを設定する。
                extendActionInterface.listener = extendActionListener;
                // Links are chained as UriAction to extendUriAction to extendActionInterface to
                // extendActionListener, so a scheme action on this view ends up as addChildView
                // here.
                extendUriAction = new NewsPvListViewExtendUriAction(getContext());
                extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
                extendUriAction.actionListener = extendActionInterface;
            }
            actionRegistered = true;
            // This must pair with the removal in unregisterExtendUriAction; otherwise UriAction
            // keeps routing actions to a view that is gone.
            UriAction.addExtendInterface(extendUriAction);
        }
    }

    /**
     * このインスタンスへの拡張スキームの処理委譲を解除する。
     */
    public final void unregisterExtendUriAction() {
        // Calling this repeatedly is harmless: once the flag is false it returns immediately.
        if (!actionRegistered) {
            return;
        }
        actionRegistered = false;
        UriAction.extendInterfaces.remove(extendUriAction);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Only a visible list receives extension-scheme actions; hiding the view removes it from
        // UriAction.
        if (visibility == View.VISIBLE) {
            registerExtendUriAction();
        } else {
            unregisterExtendUriAction();
        }
    }

    @Override
    public boolean addChildView(StoreScreenBaseView child) {
        return addChildViewInGroup(child, true, null);
    }

    @Override
    public boolean addChildViewInGroup(StoreScreenBaseView child, boolean isModal, ViewGroup aboveGroup) {
        int screenHeight = getHeight();
        // The child slides up from one screen height below to its place, while the out animation
        // has no offset, so this view stays still underneath.
        TranslateAnimation animationIn = new TranslateAnimation(0f, 0f, (float) screenHeight, 0f);
        TranslateAnimation animationOut = new TranslateAnimation(0f, 0f, 0f, 0f);
        boolean result = addChildViewWithAnimation(child, isModal, null, isModal, animationIn, animationOut);
        //子viewを追加した場合enable/disableを制御
        if (result) {
            // While a child is on top, the list stops taking scheme actions; the handler is
            // registered again when handleBack makes the list visible.
            unregisterExtendUriAction();
        }
        return result;
    }

    public final Observer cacheObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Any notification ends the loading state, whether or not items arrived.
            progressBar.setVisibility(View.INVISIBLE);
            if (RSSItemCache.isItemsEmpty()) {
                showNoItemMessage();
            } else {
                ArrayList<RSSTextView.RssItem> items;
                ArrayList<String> readItemUrls;
                if (newsPvListType == NewsPvListType.NEWS_LIST) {
                    items = RSSItemCache.getArticleItems();
                    readItemUrls = RSSItemCache.getReadGuids();
                } else {//PV_LIST
                    synchronized (RSSItemCache.class) {
                        items = RSSItemCache.otherItems;
                        readItemUrls = null;
                    }
                }
                // sourceUrl is reused, so a reload triggered by the cache keeps the same source.
                loadItems(items, readItemUrls, sourceUrl);
            }
        }
    };

    public final void showNoItemMessage() {
        int messageResId;
        // Offline, an empty list is shown as a download error; online, it is shown as "no items
        // found".
        if (MGConnectionManager.isOffline()) {
            messageResId = R.string.CONTENTS_DOWNLOAD_ERROR;
        } else {
            messageResId = R.string.no_item_found_in_news_pv_list;
        }
        String message = context2.getString(messageResId);
        StoreUtils.showMessageList(context2, listView, message);
    }

    public void loadItems(ArrayList<RSSTextView.RssItem> newItems, final ArrayList<String> readItemUrls, String url) {
        this.items = newItems;
        this.sourceUrl = url;

        // The observer is added at most once here; onDetachedFromWindow removes it and clears the
        // flag.
        if (!listenerRegistered) {
            listenerRegistered = true;
            RSSItemCache.addObserver(cacheObserver);
        }

        // Unless the cache has a refresh scheduled, a fetch is attempted on every load.
        if (!RSSItemCache.refreshScheduled) {
            fetchItemsIfNeeded(url);
        }

        boolean isFinished = true;

        //初回起動時など、RSSItemCacheに登録されていない場合は新しく読み込む
        if (RSSItemCache.isItemsEmpty()) {
            // When the cache is empty and a parse is loading, the empty list is still bound and
            // cacheObserver fills it later. When nothing is loading, isFinished becomes false and
            // a message replaces the list; offline, that message is the download error.
            fetchItemsIfNeeded(url);
            boolean loading;
            synchronized (RSSItemCache.class) {
                loading = RSSItemCache.loading;
            }
            if (loading) {
                isFinished = true;
            } else {
                isFinished = false;
            }
        }
        if (!isFinished) {
            showNoItemMessage();
            return;
        }

        // A new adapter is built on every load, including each cacheObserver update, and it shares
        // readItemUrls with the click listener below.
        adapter = new NewsPvListAdapter(context2, R.layout.news_pv_listitem, items, readItemUrls);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
        listView.setDividerHeight(context2.getResources().getDimensionPixelSize(R.dimen.default_listview_divider_height));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adding the guid to the same list the adapter holds and then calling
                // notifyDataSetChanged redraws the row as read; the whole list is saved through
                // saveReadGuids. In PV_LIST mode readItemUrls is null, so this step is skipped.
                if (readItemUrls != null) {
                    boolean read = false;
                    for (String url : readItemUrls) {
                        if (url.equals(items.get(position).guid)) {
                            read = true;
                            break;
                        }
                    }
                    if (!read) {
                        readItemUrls.add(items.get(position).guid);
                        RSSItemCache.saveReadGuids(readItemUrls);
                    }
                }
                adapter.notifyDataSetChanged();

                // Links are routed in order: first an extension scheme, then article and get_coin
                // items opened in a child web view, and every other type treated as a video link.
                if (extensionSchemeEnabled && ExtensionSchemeUtils.canHandleUri(context2, items.get(position).link)) {
                    //拡張スキームとして処理された場合はreturn
                    return;
                } else if (items.get(position).type.equals("article") || items.get(position).type.equals("get_coin")) {
                    openWebPageInList(NewsPvListView.this, items.get(position).link);
                } else {
                    String videoId = null;
                    String videoUrl = items.get(position).link;
                    // The id is taken from after the last "v=", cut at the first "&", and spaces
                    // are removed: a link ending "watch?v=ab c1&t=10" gives "ab c1", then "abc1".
                    // A link without "v=" shows the failure toast and nothing opens.
                    if (videoUrl.indexOf("v=") == -1) {
                        if (toast == null) {
                            toast = Toast.makeText(context2, context2.getResources().getString(R.string.video_url_failed), Toast.LENGTH_LONG);
                        } else {
                            toast.cancel();
                            toast.setText(context2.getResources().getString(R.string.video_url_failed));
                        }
                        toast.show();
                    } else {
                        String[] fullUrl = videoUrl.split("v=");
                        String[] cutUrl = fullUrl[fullUrl.length - 1].split("&");
                        StringBuilder realUrlBuilder = new StringBuilder();
                        for (int i = 0; i < cutUrl[0].length(); i++) {
                            if (cutUrl[0].charAt(i) != ' ') {
                                realUrlBuilder.append(cutUrl[0].charAt(i));
                            }
                        }
                        videoId = realUrlBuilder.toString();
                    }
                    if (videoId != null) {
                        // The video id is sent to IntroVideoActivity as a ytv: data Uri.
                        Intent i = new Intent(null, Uri.parse("ytv://" + videoId), context2, IntroVideoActivity.class);
                        context2.startActivity(i);
                    }
                }
            }
        });
        listView.requestFocus();
    }

    /**
     * With no children, back falls to popChildView. Otherwise it acts only when this view is
     * attached, has a back target and has an active child, and it returns false in every other
     * case. childViews index 0 is treated as the front child.
     */
    public boolean handleBack() {
        // 戻るキーの処理
        if (!childViews.isEmpty()) {
            boolean handled = false;
            if (!detached && hasBackTarget() && hasActiveChild()) {
                if (!childViews.isEmpty()) {
                    StoreScreenBaseView topChild = childViews.get(0).view;
                    // A front child that is not a web view is popped directly from this view.
                    if (topChild != null && !(topChild instanceof StoreWebView)) {
                        return popChildView();
                    }
                }
                StoreScreenBaseView child;
                // Here the front child is a web view; if it has its own back target, it pops
                // inside itself first.
                if (!childViews.isEmpty() && (child = childViews.get(0).view).hasBackTarget()) {
                    child.popChildView();
                } else if (!childViews.isEmpty()) {
                    StoreScreenBaseView.ChildViewInfo info = childViews.get(0);
                    // A child added without animation is left in place and back is reported as
                    // unhandled.
                    if (!info.animated) {
                        return handled;
                    }
                    ViewGroup parent = info.parent;
                    View view = info.view;
                    childViews.remove(info);
                    if (childViews.isEmpty()) {// 最前面を消して今まで後ろにあるものが表示される
                        int screenHeight = getHeight();
                        TranslateAnimation animationIn = new TranslateAnimation(0f, 0f, 0f, 0f);
                        // The removed front child slides down by one screen height over 300 ms
                        // while the screen behind it is shown again.
                        TranslateAnimation animationOut = new TranslateAnimation(0f, 0f, 0f, (float) screenHeight);
                        animationIn.setDuration(300L);
                        animationOut.setDuration(300L);
                        view.startAnimation(animationOut);
                        parent.startAnimation(animationIn);
                        parent.removeView(view);
                        parent.setVisibility(View.VISIBLE);
                        View viewAtBottom = parent.getChildAt(parent.getChildCount() - 1);
                        if (viewAtBottom != null) {
                            viewAtBottom.setVisibility(View.VISIBLE);
                        }
                        // Making the list visible again also registers the extension handler that
                        // addChildViewInGroup removed.
                        setVisibility(View.VISIBLE);
                    } else {// 最前面を消して表示されるのが今まで後ろにあった子
                        StoreScreenBaseView.ChildViewInfo next = childViews.get(0);
                        next.view.setVisibility(View.VISIBLE);
                    }
                }
                handled = true;
            }
            return handled;
        }
        return popChildView();
    }

    public final void fetchItemsIfNeeded(String url) {
        // Offline, nothing starts and the progress bar is left as it is. Online, a parse starts
        // unless one is already loading, and the progress bar is shown in both cases until
        // cacheObserver hides it.
        if (!MGConnectionManager.isOffline()) {
            boolean loading;
            ArrayList<RSSTextView.RssItem> rssTextViewItems = RSSItemCache.items;
            synchronized (RSSItemCache.class) {
                loading = RSSItemCache.loading;
            }
            if (!loading) {
                RSSItemCache.startParse(url, context2);
            }
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * NewsPvListViewのinstance化された時のURIスキームの扱いを実装するExt Implementation
     */
    public class NewsPvListViewExtendUriAction extends ExtendUriAction {

        public NewsPvListViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url) {
            // Web pages opened through a URI scheme become child web views of this list instead of
            // leaving it; returning true marks the action as handled.
            openWebPageInList(NewsPvListView.this, url);
            return true;
        }
    }

    //ExtendActionInterfaceから画面を開くための画面遷移制御処理
    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener() {
        @Override
        public boolean onScreenAction(StoreConfig.StoreScreenType type, StoreViewBuilder.BuildViewInfo info) {
            // A request for this same list type opens nothing, so the list is never nested inside
            // itself.
            if (type == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW) {
                // PV一覧から何もしない
                return true;
            }
            // 指定された画面を子Viewとして開く
            StoreScreenBaseView newView = StoreViewBuilder.instance.createView(type, info);
            // Every other screen type is created from the given info and stacked as a modal child
            // that slides up.
            addChildView(newView);
            return true;
        }
    };

    public static void openWebPageInList(final NewsPvListView newsPvListView, String url) {
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(newsPvListView.context2,
                newsPvListView.downloadManager, newsPvListView.fileManager, newsPvListView.databaseManager,
                newsPvListView.purchaseContentsManager, newsPvListView.downloadServiceManager, newsPvListView.taskManager,
                newsPvListView.networkConnection, newsPvListView.accountManager, newsPvListView.syncManager, newsPvListView.coinManager);
        // The page URL travels to the web view screen in text1.
        info.text1 = url;
        StoreScreenBaseView newView = StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.STORE_WEBVIEW_WITH_TITLE, info);
        if (newView instanceof StoreWebView) {
            ((StoreWebView) newView).setOnLoadPageFinishListener(new StoreWebView.OnLoadPageFinishListener() {
                // This flag actually means "an analytics event is pending": it starts true so that
                // the first finished page is tracked, and onPageDone clears it so a repeated
                // onPageDone for the same navigation is not counted again.
                boolean loadErrorOccurred = true;
                boolean pageLoadFailed = false;

                @Override
                public void onPageError(WebView webView, int errorCode, String description, String failingUrl) {
                    pageLoadFailed = true;
                }

                @Override
                public boolean onUrlIntercepted(WebView webView, String url) {
                    Uri parsedUri = Uri.parse(url);
                    String scheme = parsedUri.getScheme();
                    // Custom com-access-webview links are always consumed; only those with a url
                    // parameter re-arm tracking.
                    if (scheme != null && scheme.equals("com-access-webview")) {
                        String urlParam = parsedUri.getQueryParameter("url");
                        if (urlParam != null) {
                            loadErrorOccurred = true;
                            pageLoadFailed = false;
                        }
                        return true;
                    } else if (url.endsWith(".m3u8")) {
                        // m3u8はWebViewで読み込ませない
                        return true;
                    }
                    // Any other URL re-arms tracking and clears the error flag, then lets the web
                    // view load it.
                    loadErrorOccurred = true;
                    pageLoadFailed = false;
                    return false;
                }

                @Override
                public void onPageDone(WebView webView, String url) {
                    // One event is sent per navigation, and only if that navigation reported no
                    // page error.
                    if (!pageLoadFailed && loadErrorOccurred) {
                        AnalyticsConfig.action.trackSimpleEvent("webview", webView.getTitle(), url);
                        loadErrorOccurred = false;
                    }
                }
            });

        }
        // The new screen is added as a child even when it is not a StoreWebView; in that case it
        // simply has no listener.
        newsPvListView.addChildView(newView);
    }

    /*
     * 一覧の種類
     */
    public enum NewsPvListType {
        /**
         * Article items shown with read tracking.
         */
        NEWS_LIST,
        /**
         * Other items, read from otherItems, shown without read tracking.
         */
        PV_LIST,
    }
}
