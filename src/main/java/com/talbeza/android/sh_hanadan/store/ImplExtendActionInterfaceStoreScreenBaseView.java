/*
 * Carries out extend actions by reading a URI-style parameter string and either starting an
 * activity or coin-manager flow directly, or handing a screen type and filled-in build info to the
 * listener. Every action takes its Context from baseView. Every build info it creates carries the
 * same set of managers it was constructed with. Actions that go through the listener do nothing
 * while the listener is null. Actions that need an Activity return false when the view's context
 * is not one.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.EnqueteActivity;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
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
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

/**
 * ExtendAction用のパラメーターを解析して処理を実行するImplementationクラス
 */
public class ImplExtendActionInterfaceStoreScreenBaseView implements ExtendUriAction.ExtendActionInterface {

    /**
     * Source of the Context for every action, and the viewGroup put into the author and series
     * screen infos.
     */
    public final StoreScreenBaseView baseView;

    /**
     * These managers are passed unchanged into every BuildViewInfo and
     * StoreProductListViewBuildInfo built here.
     */
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager purchaseManager;
    public final MGDatabaseManager databaseManager;
    public final MGDownloadManager downloadManager;
    public final MGDownloadServiceManager downloadServiceManager;
    public final MGTaskManager taskManager;
    public final NetworkConnection networkConnection;
    public final MGAccountManager accountManager;
    public final SyncManager syncManager;
    public final CoinManager coinManager;

    /**
     * While null, listener-based actions do nothing, though openAuthorScreen and openSerialScreen
     * still return true.
     */
    public ExtendActionStoreScreenBaseViewListener listener = null;

    /**
     * Receives the target screen type and its build info. Only showNews passes the
     * returned value back to its caller.
     */
    public interface ExtendActionStoreScreenBaseViewListener {
        boolean onScreenAction(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo info);
    }

    public ImplExtendActionInterfaceStoreScreenBaseView(StoreScreenBaseView baseView,
                                                        MGFileManager fileManager,
                                                        MGPurchaseContentsManager purchaseManager,
                                                        MGDatabaseManager databaseManager,
                                                        MGDownloadManager downloadManager,
                                                        MGDownloadServiceManager downloadServiceManager,
                                                        MGTaskManager taskManager,
                                                        NetworkConnection networkConnection,
                                                        MGAccountManager accountManager,
                                                        SyncManager syncManager,
                                                        CoinManager coinManager) {
        // Only stores the given references; nothing is checked or created here.
        this.baseView = baseView;
        this.fileManager = fileManager;
        this.purchaseManager = purchaseManager;
        this.databaseManager = databaseManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    @Override
    public boolean openAnyWallScreen(String params) {
        // A null string returns false before any parsing.
        if (params == null) {
            return false;
        }

        boolean result = false;
        Uri uri = Uri.parse(params);
        String target_php =  uri.getQuery();
        Context context = baseView.getContext();
        if (target_php != null && target_php.indexOf("target_php") != -1 && context instanceof Activity) {
            coinManager.startAnyWall((Activity)context, target_php);
            result = true;
        }
        return result;
    }

    @Override
    public boolean openAuthorScreen(String params) {
        // The raw params string goes into text1 unparsed; true is returned even when no listener
        // takes the action.
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        info.text1 = params;
        info.viewGroup = baseView;
        if (listener != null) {
            listener.onScreenAction(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, info);
        }
        return true;
    }

    @Override
    public void showStoreContent(String contentsId) {
        // Builds the same info as createBuildViewInfo; the detail screen receives the contents id
        // through text2.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(baseView.getContext(), downloadManager, fileManager,
                                               databaseManager, purchaseManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager,
                                               coinManager);
        info.text2 = contentsId;
        if (listener != null) {
            listener.onScreenAction(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, info);
        }
    }

    @Override
    public void openDetailScreenBySubscriptionId(String subscriptionId) {
        // Asynchronous: the latest contents id is looked up through StoreUtils, a null id shows
        // nothing, and any other id goes through showStoreContent.
        StoreUtils.requestLatestContentId(subscriptionId, purchaseManager,
                                          new StoreUtils.RequestCheckLatestSubContentsListener() {
            @Override
            public void onLatestContentId(String contentsId) {
                if (contentsId == null) {
                    return;
                }
                showStoreContent(contentsId);
            }
        });
    }

    @Override
    public boolean openEnqueteScreen(String params) {
        if (params == null) {
            return false;
        }
        boolean result = false;
        Uri uri = Uri.parse(params);
        // If the query has no "id" the extra is still put, with a null value.
        String id = uri.getQueryParameter("id");
        Context context = baseView.getContext();

        Intent intent = new Intent(context, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", id);
        // Unlike the coin actions there is no Activity check, and true is returned once
        // startActivity has been called.
        context.startActivity(intent);
        result = true;

        return result;
    }

    @Override
    public boolean openExternalApp(String params) {
        if (params == null) {
            return false;
        }
        boolean result = false;
        Uri uri = Uri.parse(params);
        // The package name is required; the scheme may be absent and is then passed on as null.
        String packageName = uri.getQueryParameter("android_package");
        String scheme = uri.getQueryParameter("android_scheme");

        if (packageName == null) {
            return false;
        }
        ExternalAppUtils.openAppOrMarket(baseView.getContext(), packageName, scheme);
        result = true;
        return result;
    }

    @Override
    public boolean showNews() {
        // Unlike the other listener actions, the listener's own answer is returned here, and false
        // when there is no listener.
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        info.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
        boolean result = false;
        if (listener != null) {
            result = listener.onScreenAction(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, info);
        }
        return result;
    }

    @Override
    public boolean openRewardDetailScreen(String params) {
        if (params == null) {
            return false;
        }

        boolean result = false;
        Context context = baseView.getContext();
        // Either id may be null when missing from the query; both are still passed, and only an
        // Activity context starts the flow.
        String adId = Uri.parse(params).getQueryParameter("ad");
        String lpId = Uri.parse(params).getQueryParameter("lp_id");
        if (context instanceof Activity) {
            coinManager.startRewardDetail((Activity)context, adId, lpId);
            result = true;
        }
        
        return result;
    }

    @Override
    public boolean openSerialScreen(String params) {
        // Same handling as openAuthorScreen, but it targets the series search screen.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(baseView.getContext(), downloadManager,
        		fileManager, databaseManager, purchaseManager, downloadServiceManager, taskManager,
                networkConnection, accountManager, syncManager, coinManager);
        info.text1 = params;
        info.viewGroup = baseView;
        if (listener != null) {
            listener.onScreenAction(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, info);
        }
        return true;
    }

    @Override
    public void showSequelContent(String subscriptionTitle, String params) {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        // Shows the notified sequel contents under the subscription title, ordered by the title
        // search comparator, with params in text4.
        info.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
        info.title = subscriptionTitle;
        info.text4 = params;
        info.comparator = StoreUtils.getSearchComparator(SearchView.SearchType.TITLE);
        if (listener != null) {
            listener.onScreenAction(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, info);
        }
    }

    @Override
    public void searchStore(String searchWord, String params) {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        // The search word goes into extra1 and the raw params into text4.
        info.extra1 = searchWord;
        info.text4 = params;
        if (listener != null) {
            listener.onScreenAction(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, info);
        }
    }
    
    @Override
    public boolean openSearchTop() {
        StoreViewBuilder.BuildViewInfo info = createBuildViewInfo();
        boolean result = false;
        // Returns true only when a listener exists, whatever the listener does with the action.
        if(listener != null) {
        	listener.onScreenAction(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, info);
        	result = true;
        }
        return result;
    }
    
    @Override
    public void openStoreSearchSeriesScreen(String params) {
        Context context = baseView.getContext();
        Intent intent = new Intent(context, SearchSeriesListActivity.class);
        // The params string is handed to the activity unparsed as the "uri_tag" extra.
        intent.putExtra("uri_tag", params);
        context.startActivity(intent);
    }

    @Override
    public void showStoreTag(String type, String tagName, String params) {
        SLIM_CONFIG.TagGroupType tagGroupType;
        try {
            // If the type cannot be parsed, the stack trace is printed and no screen is opened.
            tagGroupType = SLIM_CONFIG.TagGroupType.parse(type);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Tag別の並び順で読み込み
        ServerContentListLoader.SortOrder[] sortOrder = StoreConfig.TAG_SORT_ORDERS;
        // STORE_FRONTの「New」だけ読み込み順を変更
        if (tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT) && tagName.equalsIgnoreCase("New")) {
            // For example, type STORE_FRONT with tag "new" or "NEW" uses DEFAULT_SORT_ORDERS;
            // every other group or tag keeps TAG_SORT_ORDERS.
            sortOrder = StoreConfig.DEFAULT_SORT_ORDERS;
        }
        // The loading params take the group, the tag name, two nulls, the chosen sort order and
        // the fixed value 50.
        StoreProductListView.StoreProductListViewBuildInfo productListInfo =
            new StoreProductListView.StoreProductListViewBuildInfo(baseView.getContext(), downloadManager, fileManager,
                                              databaseManager, purchaseManager, downloadServiceManager, taskManager,
                                              networkConnection, accountManager, syncManager, coinManager,
                                              new ContentListLoadingParams(tagGroupType, tagName, null, null, sortOrder,
                                                                           50));
        // The parsed group type rides in extra1 and the raw params in text4.
        productListInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        productListInfo.extra1 = tagGroupType;
        productListInfo.text4 = params;
        if (listener != null) {
            listener.onScreenAction(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, productListInfo);
        }
    }

    @Override
    public boolean openWallScreen(String params) {
        if (params == null) {
            return false;
        }

        boolean result = false;
        Context context = baseView.getContext();
        String s = Uri.parse(params).getQueryParameter("s");
        if ("ca".equals(s) && context instanceof Activity) {
            coinManager.startRewardTop((Activity)context);
            result = true;
        }
        return result;
    }

    @Override
    public boolean openStoreTop() {
        // This action and the two below are not handled by this class and always report false.
        return false;
    }
    
    @Override
    public boolean showBookShelf() {
        return false;
    }

    @Override
    public boolean showWorks(String action, String itemId, String param) {
        return false;
    }

    /**
     * Each call returns a fresh info holding the view's context and all managers; callers then set
     * the screen-specific fields.
     */
    public final StoreViewBuilder.BuildViewInfo createBuildViewInfo() {
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(baseView.getContext(), downloadManager, fileManager, databaseManager,
                                               purchaseManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager,
                                               coinManager);
        return info;
    }

}
