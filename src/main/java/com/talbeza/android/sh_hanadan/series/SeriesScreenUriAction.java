/*
 * Routes in-app link actions for the series screen either to other activities or to store views
 * swapped inside one container. The ExtendUriAction listener's callbacks post messages to
 * SeriesScreenHandler. Its handleMessage calls a static show helper, which packs the manager
 * references into a build-info object and calls showScreen. showScreen takes the static
 * canTransition lock, removes the old view through removeCurrentView, builds and adds the new
 * view, and animates it in. The lock comes back when the animation ends or the view detaches. A
 * queued tag-group request is discarded whenever the listener posts another request or the handler
 * finishes any message.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.EnqueteActivity;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.news.NewsPvListView;
import com.talbeza.android.sh_hanadan.store.SearchSeriesListActivity;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;

public class SeriesScreenUriAction {

    /**
     * Static, so the lock is shared by every instance. It is cleared in showScreen and set again
     * in onAnimationEnd, or earlier if the view cannot be created or is detached before its
     * animation ends, so showScreen calls made while a transition runs are dropped, not
     * queued.
     */
    public static boolean canTransition = true;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this object. Every request posted through it runs only after the listener
     * callback that posted it has returned.
     */
    public final SeriesScreenHandler handler = new SeriesScreenHandler();
    public ExtendUriAction uriAction = null;

    /**
     * The view that showScreen last added to container. It is null before the first screen and
     * after removeCurrentView.
     */
    public StoreScreenBaseView currentView = null;

    public AddAndRemoveViewCatchableFrameLayout container = null;
    public Context context;
    /**
     * True from onAnimationStart until onAnimationEnd. It is also cleared early by the detach
     * listener if the view leaves the window while it still holds the lock.
     */
    public boolean animating = false;

    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDatabaseManager databaseManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGFileManager fileManager;
    public SyncManager syncManager;
    public CoinManager coinManager;
    public MGTaskManager taskManager;
    public NetworkConnection networkConnection;
    public MGAccountManager accountManager;

    /**
     * Stores the managers and the container, then builds an ExtendUriAction and installs the
     * listener that routes each URI action. container must be non-null before showScreen runs,
     * since showScreen adds views to it directly.
     */
    public SeriesScreenUriAction(
            final Context context,
            final MGPurchaseContentsManager purchaseContentsManager,
            final MGDatabaseManager databaseManager,
            final MGDownloadManager downloadManager,
            final MGDownloadServiceManager downloadServiceManager,
            final MGFileManager fileManager,
            final SyncManager syncManager,
            final CoinManager coinManager,
            MGTaskManager taskManager,
            NetworkConnection networkConnection,
            MGAccountManager accountManager,
            AddAndRemoveViewCatchableFrameLayout container){
        this.context = context;
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.container = container;

        // The embedded ExtendUriAction gets the same managers except taskManager and
        // networkConnection, which only the screen builders receive.
        this.uriAction = new ExtendUriAction(
                context
        );
        this.uriAction.setManagers(
                purchaseContentsManager,
                databaseManager,
                downloadManager,
                downloadServiceManager,
                fileManager,
                accountManager,
                syncManager,
                coinManager);
        // Callbacks that change the embedded screen first drop any queued tag-group request, then
        // post a message with delay 0 instead of building views here. Callbacks that open another
        // activity or a coin-manager screen act at once.
        this.uriAction.actionListener = new ExtendUriAction.ExtendActionInterface() {

            @Override
            public void showStoreContent(String view) {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_STORE_CONTENTS;
                msg.obj = view;
                handler.sendMessageDelayed(msg, 0);
            }

            @Override
            public void searchStore(String query, String targetType) {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_EXTENDED_SEARCH_RESULT;
                // query lands in RequestSearch.searchQuery and targetType in searchTarget, and
                // handleMessage passes them on in that order.
                msg.obj = handler.new RequestSearch(query, targetType);
                handler.sendMessageDelayed(msg, 0);
            }

            @Override
            public void showSequelContent(String contentsId, String workId) {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_SEQUEL_CONTENTS;
                msg.obj = handler.new RequestSequel(contentsId, workId);
                handler.sendMessageDelayed(msg, 0);
            }

            @Override
            public boolean openStoreTop() {
                ((SeriesScreenActivity)SeriesScreenUriAction.this.context).onBackPressed();
                return false;
            }

            @Override
            public boolean showWorks(String s, String volumeListId, String searchCondition) {
                // Opens a fresh SeriesScreenActivity keyed by volumeListId alone, under the same
                // extra that SeriesSelectActivity sets.
                Intent in = new Intent(SeriesScreenUriAction.this.context, SeriesScreenActivity.class);
                in.putExtra("KEY_WORK_ID_TOKEN", volumeListId);
                SeriesScreenUriAction.this.context.startActivity(in);
                return true;
            }

            @Override
            public boolean showNews() {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_NEWS_PV_LIST;
                handler.sendMessageDelayed(msg, 0);
                return true;
            }

            @Override
            public boolean openSearchTop() {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_SEARCH_VIEW;
                handler.sendMessageDelayed(msg, 0);
                return true;
            }

            @Override
            public boolean showBookShelf() {
                // The bookshelf opens as a separate activity, and the embedded screen stays as it
                // is.
                Intent in = new Intent(SeriesScreenUriAction.this.context, ShelfActivity.class);
                SeriesScreenUriAction.this.context.startActivity(in);
                return true;
            }

            @Override
            public void showStoreTag(String tagType, String tagValue, String searchCondition) {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_TAGGROUP_PROODUCT_LIST;
                // The three strings are carried unparsed. tagType is parsed only when
                // handleMessage calls showTagGroupProductList.
                msg.obj = handler.new RequestTagGroup(tagType, tagValue, searchCondition);
                handler.sendMessageDelayed(msg, 0);
            }

            @Override
            public boolean openAnyWallScreen(String s) {
                if (s == null) return false;
                String query = Uri.parse(s).getQuery();
                if (query == null || query.indexOf("target_php") == -1) return false;
                Context context = SeriesScreenUriAction.this.context;
                if (context != null && context instanceof Activity) {
                    SeriesScreenUriAction.this.coinManager.startAnyWall((Activity)context, query);
                    return true;
                }
                return false;
            }

            @Override
            public boolean openAuthorScreen(String s) {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_AUTHORS_LIST;
                handler.sendMessageDelayed(msg, 0);
                return true;
            }

            @Override
            public void openDetailScreenBySubscriptionId(String id) {
                // Resolved asynchronously. A null result shows nothing, and anything else follows
                // the same path as showStoreContent.
                StoreUtils.requestLatestContentId(id, SeriesScreenUriAction.this.purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener() {
                    @Override
                    public void onLatestContentId(String id) {
                        if (id == null) return;
                        showStoreContent(id);
                    }
                });
            }

            @Override
            public boolean openEnqueteScreen(String s) {
                if (s == null) return false;
                // getQueryParameter yields null when id is absent, and the activity is still
                // started with that null extra.
                String enqueteId = Uri.parse(s).getQueryParameter("id");
                Intent intent = new Intent(SeriesScreenUriAction.this.context, EnqueteActivity.class);
                intent.putExtra("isDelayLoadUri", true);
                intent.putExtra("enqueteId", enqueteId);
                SeriesScreenUriAction.this.context.startActivity(intent);
                return true;
            }

            @Override
            public boolean openExternalApp(String uri) {
                if (uri == null) return false;
                Uri parse = Uri.parse(uri);
                String android_package = parse.getQueryParameter("android_package");
                // The package parameter is required. A missing scheme parameter is passed on as
                // null.
                if (android_package == null) return false;
                String android_scheme = parse.getQueryParameter("android_scheme");
                ExternalAppUtils.openAppOrMarket(SeriesScreenUriAction.this.context, android_package, android_scheme);
                return true;
            }

            @Override
            public boolean openRewardDetailScreen(String uri) {
                if (uri == null) return false;
                Uri parse = Uri.parse(uri);
                // Missing ad or lp_id parameters are passed to startRewardDetail as null rather
                // than rejected.
                String access_id = parse.getQueryParameter("ad");
                String lp_id = parse.getQueryParameter("lp_id");
                Context context = SeriesScreenUriAction.this.context;
                if (context != null && context instanceof Activity) {
                    SeriesScreenUriAction.this.coinManager.startRewardDetail((Activity) context, access_id, lp_id);
                    return true;
                }
                return false;
            }

            @Override
            public boolean openSerialScreen(String s) {
                handler.cancelPendingTagGroupRequest();
                Message msg = new Message();
                msg.what = SeriesScreenHandler.SHOW_SERIES_LIST;
                handler.sendMessageDelayed(msg, 0);
                return true;
            }

            @Override
            public void openStoreSearchSeriesScreen(String uri) {
                // The full link string, not a parsed part of it, travels as the uri_tag extra.
                Intent intent=new Intent(SeriesScreenUriAction.this.context, SearchSeriesListActivity.class);
                intent.putExtra("uri_tag", uri);
                SeriesScreenUriAction.this.context.startActivity(intent);
            }

            @Override
            public boolean openWallScreen(String s) {
                if (s == null) return false;
                // Only s=ca is handled, and it opens the reward top screen. Any other value or a
                // missing parameter returns false.
                String viewType = Uri.parse(s).getQueryParameter("s");
                if ("ca".equals(viewType)) {
                    Context context = SeriesScreenUriAction.this.context;
                    if (context != null && context instanceof Activity) {
                        SeriesScreenUriAction.this.coinManager.startRewardTop((Activity) context);
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Like the other static show helpers, this builds a BuildViewInfo from the action's managers
     * and calls showScreen. The request is therefore dropped if another transition holds
     * canTransition. The -1 selects the fade-in branch.
     */
    public static void showSeriesListWithTabs(SeriesScreenUriAction action) {
        action.showScreen(
                new StoreViewBuilder.BuildViewInfo(
                        action.context,
                        action.downloadManager,
                        action.fileManager,
                        action.databaseManager,
                        action.purchaseContentsManager,
                        action.downloadServiceManager,
                        action.taskManager,
                        action.networkConnection,
                        action.accountManager,
                        action.syncManager,
                        action.coinManager),
                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS,
                -1
        );
    }
    /**
     * Same path as showSeriesListWithTabs, differing only in the screen type.
     */
    public static void showAuthorsListWithTabs(SeriesScreenUriAction action) {
        action.showScreen(
                new StoreViewBuilder.BuildViewInfo(
                        action.context,
                        action.downloadManager,
                        action.fileManager,
                        action.databaseManager,
                        action.purchaseContentsManager,
                        action.downloadServiceManager,
                        action.taskManager,
                        action.networkConnection,
                        action.accountManager,
                        action.syncManager,
                        action.coinManager),
                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS,
                -1
        );
    }

    /**
     * The only helper that passes an animation resource. The view enters with activity_open_enter
     * through the startAnimation branch rather than the fade.
     */
    public static void showSearchView(SeriesScreenUriAction action) {
        action.showScreen(
                new StoreViewBuilder.BuildViewInfo(
                        action.context,
                        action.downloadManager,
                        action.fileManager,
                        action.databaseManager,
                        action.purchaseContentsManager,
                        action.downloadServiceManager,
                        action.taskManager,
                        action.networkConnection,
                        action.accountManager,
                        action.syncManager,
                        action.coinManager),
                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW,
                R.anim.activity_open_enter
        );
    }

    public static void showContentsDetail(SeriesScreenUriAction action, String wvc){
        StoreViewBuilder.BuildViewInfo bvi
                = new StoreViewBuilder.BuildViewInfo(
                action.context,
                action.downloadManager,
                action.fileManager,
                action.databaseManager,
                action.purchaseContentsManager,
                action.downloadServiceManager,
                action.taskManager,
                action.networkConnection,
                action.accountManager,
                action.syncManager,
                action.coinManager);
        // The content id from showStoreContent reaches the detail view through text2.
        bvi.text2 = wvc;
        action.showScreen(bvi, StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, -1);
    }

    public static void showExtendedSearchResult(SeriesScreenUriAction action, String searchCondition, String searchText) {
        StoreViewBuilder.BuildViewInfo bvi
                = new StoreViewBuilder.BuildViewInfo(
                action.context,
                action.downloadManager,
                action.fileManager,
                action.databaseManager,
                action.purchaseContentsManager,
                action.downloadServiceManager,
                action.taskManager,
                action.networkConnection,
                action.accountManager,
                action.syncManager,
                action.coinManager);
        // handleMessage passes RequestSearch.searchQuery here as searchCondition and searchTarget
        // as searchText, so they land in extra1 and text4.
        bvi.extra1 = searchCondition;
        bvi.text4 = searchText;
        action.showScreen(bvi, StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, -1);
    }

    public static void showTagGroupProductList(SeriesScreenUriAction action, String tagType , String tagValue, String searchCondition) {


        SLIM_CONFIG.TagGroupType tagGroupType;

        // If parse throws, the stack trace is printed and the method returns before showScreen.
        // canTransition is untouched and the screen does not change.
        try{
             tagGroupType = SLIM_CONFIG.TagGroupType.parse(tagType);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // 新着順ソート順が指定されていて、カテゴリが商品トップであれば、新着順処理をする
        ServerContentListLoader.SortOrder[] orders = StoreConfig.TAG_SORT_ORDERS;
        
        // The match on New ignores case, so new or NEW also switch to the default orders. Other
        // store-front values keep the tag orders.
        if (tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT) && tagValue.equalsIgnoreCase("New")) {
            orders = StoreConfig.DEFAULT_SORT_ORDERS;
        }

        // The two nulls and the 50 go straight into ContentListLoadingParams, alongside the parsed
        // type, the tag value and the chosen orders.
        StoreProductListView.StoreProductListViewBuildInfo bvi =
                new StoreProductListView.StoreProductListViewBuildInfo(
                        action.context,
                        action.downloadManager,
                        action.fileManager,
                        action.databaseManager,
                        action.purchaseContentsManager,
                        action.downloadServiceManager,
                        action.taskManager,
                        action.networkConnection,
                        action.accountManager,
                        action.syncManager,
                        action.coinManager,
                        new ContentListLoadingParams(
                                tagGroupType,
                                tagValue,
                                null,
                                null,
                                orders,
                                50));
        // extra1 receives the parsed enum, not the raw tagType string.
        bvi.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        bvi.extra1 = tagGroupType;
        bvi.text4 = searchCondition;

        action.showScreen(bvi, StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, -1);


    }

    public static void showNewsList(SeriesScreenUriAction action) {
        StoreViewBuilder.BuildViewInfo bvi = new StoreViewBuilder.BuildViewInfo(
                action.context,
                action.downloadManager,
                action.fileManager,
                action.databaseManager,
                action.purchaseContentsManager,
                action.downloadServiceManager,
                action.taskManager,
                action.networkConnection,
                action.accountManager,
                action.syncManager,
                action.coinManager);
        // Selects the news-list variant of the shared news view.
        bvi.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
        action.showScreen(bvi, StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, -1);
    }

    /**
     * 続巻通知コンテンツの一覧画面を開きます。
     */
    public static void showSequelContentsList(
            SeriesScreenUriAction action, String view, String searchWord){
        StoreViewBuilder.BuildViewInfo bvi
                = new StoreViewBuilder.BuildViewInfo(
                action.context,
                action.downloadManager,
                action.fileManager,
                action.databaseManager,
                action.purchaseContentsManager,
                action.downloadServiceManager,
                action.taskManager,
                action.networkConnection,
                action.accountManager,
                action.syncManager,
                action.coinManager);
        // The sequel message's contentId becomes the title and its workId the text4 search word.
        // The comparator comes from the NONE tag group.
        bvi.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
        bvi.title = view;
        bvi.text4 = searchWord;
        ServerContentListLoader.SortOrder[] orders = StoreConfig.DEFAULT_SORT_ORDERS;
        bvi.comparator = StoreUtils.getSortComparator(SLIM_CONFIG.TagGroupType.NONE,"NONE");
        action.showScreen(bvi, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, -1);
    }

    /**
     * Replaces the current embedded view with a new view of screenType and animates it in. A
     * resource id loads that animation, and -1 fades the view in instead. A call made while
     * canTransition is false returns at once and is not queued. The old view is removed before the
     * new one is built, so a failing build leaves the container without a current view.
     */
    public final void showScreen(
            final StoreViewBuilder.BuildViewInfo info,
            final StoreConfig.StoreScreenType screenType,
            int animationResId)
    {
        //Viewの遷移を実行するかのフラグ
        boolean runTransition = true;

        if (canTransition) {
            canTransition = false;
        } else {
            runTransition = false;
        }

        if (!runTransition) return;

        // 先に現在のViewを削除
        removeCurrentView();

        // ここで画面を作成
        final StoreScreenBaseView view;
        try {
            // On a RuntimeException the lock is handed back before rethrowing. Without that, every
            // later showScreen would be dropped.
            view = StoreViewBuilder.instance.createView(screenType, info);
        } catch (RuntimeException e) {
            canTransition = true;
            throw e;
        }

        // 重み付きレイアウトパラメータを指定
        float weight = 1.0F;
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.weight = weight;

        // ストアコンテナに追加
        container.addView(view, container.getChildCount(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));



        // The new view was just added at index getChildCount, the end of the container's child
        // order. It becomes currentView before any animation callback can fire.
        currentView = view;
        // アニメーション開始まで非表示にしておく
        view.setVisibility(View.INVISIBLE);

        // Both callbacks read the currentView field rather than the local view. onAnimationEnd
        // releases canTransition, or the detach listener below if the view goes away first.
        final boolean[] holdsLock = {true};
        // onAnimationEnd clears holdsLock before releasing canTransition. Because of that, a later
        // detach of this view cannot release a lock that a newer transition has taken.
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(currentView != null){
                    currentView.setVisibility(View.VISIBLE);
                }
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(currentView != null){
                    currentView.setVisibility(View.VISIBLE);
                }
                animating = false;
                holdsLock[0] = false;
                canTransition = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };


        // Handles the view leaving the window before its animation ends. Without this listener,
        // canTransition would stay false and every later showScreen would be dropped. The
        // holdsLock check ensures the release happens at most once per view.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (holdsLock[0]) {
                    holdsLock[0] = false;
                    animating = false;
                    canTransition = true;
                }
            }
        });

        // -1 is the value the show helpers use when they pass no animation resource. Any other
        // value is loaded with the view's context and run through startAnimation.
        if(animationResId != -1){
            Animation scaleAnimation = AnimationUtils.loadAnimation(
                    view.getContext(),
                    animationResId);
            com.talbeza.android.util.AnimationUtils.setAnimationListener(scaleAnimation, listener);
            view.startAnimation(scaleAnimation);
        }else{
            // The fade helper receives the container's first child, the new view, a duration
            // argument of 300 and the same listener. When the container has no other children,
            // that first child is the new view itself.
            com.talbeza.android.util.AnimationUtils.fadeIn(container.getChildAt(0), currentView, 300, listener);// フェードイン
        }

        view.bringToFront();
    }

    /**
     * Detaches the current view and, for view groups, releases the images held by its ImageViews
     * through ImageViewUtil. A null currentView makes this a no-op, so a second call does nothing.
     */
    public final void removeCurrentView(){
        if(this.currentView == null) return;

        container.removeView(currentView);

        // ビュー内の画像を解放
        if (currentView instanceof ViewGroup) {
            ImageViewUtil.releaseImageViews(currentView);
        }


        currentView = null;
    }

    /**
     * Turns posted request codes into screen changes on the handler's thread. Each SHOW_ code maps
     * to one static show helper, and payloads travel in msg.obj as a String or one of the inner
     * request classes.
     */
    public class SeriesScreenHandler extends Handler{


        /**
         * The codes must stay distinct, because handleMessage, hasMessages and removeMessages
         * match on the value alone.
         */
        private static final int SHOW_STORE_CONTENTS = 1;
        private static final int SHOW_TAGGROUP_PROODUCT_LIST = 3;
        private static final int SHOW_EXTENDED_SEARCH_RESULT = 2;
        private static final int SHOW_NEWS_PV_LIST = 4;
        private static final int SHOW_SEQUEL_CONTENTS = 5;
        private static final int SHOW_SERIES_LIST = 6;
        private static final int SHOW_AUTHORS_LIST = 7;
        private static final int SHOW_SEARCH_VIEW = 8;

        public SeriesScreenHandler() {
        }


        /**
         *  処理中に再び同じ処理をした際に、処理が重なるようなものは、QUEに残り続けてしまうのを回避する
         */
        public void cancelPendingTagGroupRequest() {
            // Only tag-group messages are removed. Other pending requests stay queued and run in
            // order.
            if (hasMessages(SeriesScreenHandler.SHOW_TAGGROUP_PROODUCT_LIST)) {
                removeMessages(SeriesScreenHandler.SHOW_TAGGROUP_PROODUCT_LIST);
            }
        }



        @Override
        public void handleMessage(Message msg) {
            // A payload of the wrong type makes its case break without showing anything. Unknown
            // codes fall through the switch.
            try {
                switch(msg.what){
                    case SHOW_NEWS_PV_LIST: {
                        showNewsList(SeriesScreenUriAction.this);
                        break;
                    }
                    case SHOW_STORE_CONTENTS: {
                        if( ! (msg.obj instanceof String) ) {
                            break;
                        }
                        showContentsDetail( SeriesScreenUriAction.this, (String)msg.obj);
                        break;
                    }
                    case SHOW_EXTENDED_SEARCH_RESULT: {
                        if( ! (msg.obj instanceof RequestSearch) ) {
                            break;
                        }
                        RequestSearch search = (RequestSearch)msg.obj;
                        showExtendedSearchResult(SeriesScreenUriAction.this, search.searchQuery, search.searchTarget);
                        break;
                    }
                    case SHOW_TAGGROUP_PROODUCT_LIST: {
                        if( ! (msg.obj instanceof RequestTagGroup) ) {
                            break;
                        }
                        RequestTagGroup tagGroup = (RequestTagGroup)msg.obj;
                        showTagGroupProductList(SeriesScreenUriAction.this, tagGroup.tagGroupType, tagGroup.tagValue, tagGroup.extraParam);
                        break;
                    }
                    case SHOW_SEQUEL_CONTENTS: {
                        if( !(msg.obj instanceof RequestSequel) ) {
                            break;
                        }
                        RequestSequel sequel = (RequestSequel)msg.obj;
                        showSequelContentsList(SeriesScreenUriAction.this, sequel.contentId, sequel.workId);
                        break;
                    }
                    case SHOW_SERIES_LIST: {
                        showSeriesListWithTabs(SeriesScreenUriAction.this);
                        break;
                    }
                    case SHOW_AUTHORS_LIST: {
                        showAuthorsListWithTabs(SeriesScreenUriAction.this);
                        break;
                    }
                    case SHOW_SEARCH_VIEW: {
                        showSearchView(SeriesScreenUriAction.this);
                        break;
                    }
                }
            } finally {
                // Runs after every handled message, even one that threw, so tag-group requests
                // queued behind it or posted meanwhile are discarded.
                cancelPendingTagGroupRequest();
            }
        }

        /**
         * おまかせ商品一覧画面の情報を保持するためのクラスです。
         */
        public class RequestTagGroup{
            /**
             * Raw tag-group string that showTagGroupProductList parses with TagGroupType.parse.
             */
            public final String tagGroupType;
            public final String tagValue;
            /**
             * Passed on as searchCondition, which ends up in the product list's text4.
             */
            public final String extraParam;

            public RequestTagGroup(final String tagGroupType, final String tagValue, final String extraParam) {
                this.tagGroupType = tagGroupType;
                this.tagValue = tagValue;
                this.extraParam = extraParam;
            }
        }

        /**
         * 検索結果画面の情報を保持するためのクラスです。
         */
        public class RequestSearch{
            public final String searchQuery;
            public final String searchTarget;

            public RequestSearch(final String searchQuery, final String searchTarget) {
                this.searchQuery = searchQuery;
                this.searchTarget = searchTarget;
            }
        }

        /**
         * 最新巻情報画面の情報を保持するためのクラスです。
         */
        public class RequestSequel{
            public final String contentId;
            public final String workId;

            /**
             * viewContentId is stored as contentId, which showSequelContentsList uses as the
             * title.
             */
            public RequestSequel(final String viewContentId, final String workId) {
                this.contentId = viewContentId;
                this.workId = workId;
            }
        }

    }
}
