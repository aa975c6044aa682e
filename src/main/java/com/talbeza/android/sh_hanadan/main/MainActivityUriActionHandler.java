/*
 * Carries out in-app URI actions for the main activity. Store-screen actions build a
 * StoreViewBuilder.BuildViewInfo from the activity and its managers, set a few action-specific
 * fields and show a store screen of a fixed type inside the activity; the other actions start
 * separate activities, hand off to the coin manager or the external app utilities, or request data
 * first. The boolean methods return false only for a null URI or when the URI lacks what the
 * action needs.
 */
package com.talbeza.android.sh_hanadan.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.EnqueteActivity;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivity;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.news.NewsPvListView;
import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;
import com.talbeza.android.sh_hanadan.store.SearchSeriesListActivity;
import com.talbeza.android.sh_hanadan.store.SearchTopViewActivity;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;

import java.util.Objects;

public class MainActivityUriActionHandler implements ExtendUriAction.ExtendActionInterface {
    public final MainActivity mainActivity;

    public MainActivityUriActionHandler(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void showStoreContent(String contentId) {
        MainActivity.closeDrawer(mainActivity);
        MainActivity.removePagerSubView(mainActivity);
        Objects.requireNonNull(mainActivity);
        MainActivity activity = mainActivity;
        // The info bundles the activity and its ten helpers in a fixed order; the fields set
        // afterwards decide what the screen shows.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, activity.downloadManager,
                activity.fileManager, activity.databaseManager, activity.purchaseContentsManager,
                activity.downloadServiceManager, activity.taskManager, activity.networkConnection,
                activity.accountManager, activity.syncManager, activity.coinManager);
        // text2 carries the content id for the detail screen.
        info.text2 = contentId;
        activity.showStoreView(info, StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW);
    }

    @Override
    public void searchStore(String extra, String text) {
        MainActivity.closeDrawer(mainActivity);
        MainActivity.removePagerSubView(mainActivity);
        Objects.requireNonNull(mainActivity);
        MainActivity activity = mainActivity;
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, activity.downloadManager,
                activity.fileManager, activity.databaseManager, activity.purchaseContentsManager,
                activity.downloadServiceManager, activity.taskManager, activity.networkConnection,
                activity.accountManager, activity.syncManager, activity.coinManager);
        // The search extra goes in extra1 and the text in text4, the same slot that
        // showSequelContent and showStoreTag use for their text.
        info.extra1 = extra;
        info.text4 = text;
        activity.showStoreView(info, StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW);
    }

    @Override
    public void showSequelContent(String title, String text) {
        MainActivity.closeDrawer(mainActivity);
        MainActivity.removePagerSubView(mainActivity);
        Objects.requireNonNull(mainActivity);
        MainActivity activity = mainActivity;
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, activity.downloadManager,
                activity.fileManager, activity.databaseManager, activity.purchaseContentsManager,
                activity.downloadServiceManager, activity.taskManager, activity.networkConnection,
                activity.accountManager, activity.syncManager, activity.coinManager);
        // The list type selects notified sequel contents, and the comparator comes from StoreUtils
        // with no tag group and the NONE key.
        info.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
        info.title = title;
        info.text4 = text;
        ServerContentListLoader.SortOrder[] defaultOrders = StoreConfig.DEFAULT_SORT_ORDERS;
        info.comparator = StoreUtils.getSortComparator(SLIM_CONFIG.TagGroupType.NONE, "NONE");
        activity.showStoreView(info, StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE);
    }

    @Override
    public boolean openStoreTop() {
        MainActivity activity = mainActivity;
        boolean shown = MainActivity.storeViewAvailable;
        // The store view is removed before the drawer and pager sub view are cleared, then the
        // pager returns to its default position; the method always reports success.
        activity.removeStoreView();
        MainActivity.closeDrawer(mainActivity);
        MainActivity.removePagerSubView(mainActivity);
        Objects.requireNonNull(mainActivity);
        mainActivity.setPagerViewDefaultPosition();
        return true;
    }

    @Override
    public boolean showWorks(String uri, String workIdToken, String extra) {
        // Opens the series screen for the given work id token; the uri and extra arguments are not
        // used.
        Intent intent = new Intent(mainActivity, SeriesScreenActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", workIdToken);
        mainActivity.startActivity(intent);
        return true;
    }

    @Override
    public boolean showNews() {
        MainActivity.closeDrawer(mainActivity);
        MainActivity.removePagerSubView(mainActivity);
        Objects.requireNonNull(mainActivity);
        MainActivity activity = mainActivity;
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, activity.downloadManager,
                activity.fileManager, activity.databaseManager, activity.purchaseContentsManager,
                activity.downloadServiceManager, activity.taskManager, activity.networkConnection,
                activity.accountManager, activity.syncManager, activity.coinManager);
        // News is shown as a store screen inside the activity rather than as a separate activity.
        info.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
        activity.showStoreView(info, StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW);
        return true;
    }

    @Override
    public boolean openSearchTop() {
        Intent intent = new Intent(mainActivity, SearchTopViewActivity.class);
        mainActivity.startActivity(intent);
        // Search top is a separate activity, so nothing in the main activity is closed first.
        return true;
    }

    @Override
    public boolean showBookShelf() {
        Intent intent = new Intent(mainActivity, ShelfActivity.class);
        mainActivity.startActivity(intent);
        return true;
    }

    @Override
    public void showStoreTag(String tagGroupType, String tagName, String text) {
        MainActivity.closeDrawer(mainActivity);
        MainActivity.removePagerSubView(mainActivity);
        Objects.requireNonNull(mainActivity);
        MainActivity activity = mainActivity;
        Objects.requireNonNull(activity);
        SLIM_CONFIG.TagGroupType type;
        // An unparsable tag group type is logged and the action ends without showing anything.
        try {
            type = SLIM_CONFIG.TagGroupType.parse(tagGroupType);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ServerContentListLoader.SortOrder[] tagOrders = StoreConfig.TAG_SORT_ORDERS;
        // Example: type STORE_FRONT with tagName "new" in any case uses DEFAULT_SORT_ORDERS, while
        // STORE_FRONT with "Sale" or any other type uses TAG_SORT_ORDERS; because &&
        // short-circuits, tagName is read only for STORE_FRONT, where it must not be null.
        ServerContentListLoader.SortOrder[] orders = type.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT)
                && tagName.equalsIgnoreCase("New") ? StoreConfig.DEFAULT_SORT_ORDERS : tagOrders;
        // This build info subclass also carries the loading parameters: the parsed tag group, the
        // tag name and the chosen sort orders.
        StoreViewBuilder.BuildViewInfo info = new StoreProductListView.StoreProductListViewBuildInfo(activity,
                activity.downloadManager, activity.fileManager, activity.databaseManager,
                activity.purchaseContentsManager, activity.downloadServiceManager, activity.taskManager,
                activity.networkConnection, activity.accountManager, activity.syncManager, activity.coinManager,
                new ContentListLoadingParams(type, tagName, null, null, orders, 50));
        info.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
        // extra1 holds the parsed enum here, while searchStore puts a String in the same field.
        info.extra1 = type;
        info.text4 = text;
        activity.showStoreView(info, StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW);
    }

    @Override
    public boolean openAnyWallScreen(String uri) {
        if (uri == null) {
            return false;
        }
        // Only the query string is checked: a query containing target_php anywhere, such as
        // "target_php=x&a=1", is passed whole to the coin manager, and a URI with no query returns
        // false.
        String query = Uri.parse(uri).getQuery();
        MainActivity activity = mainActivity;
        if (query != null && query.indexOf("target_php") != -1 && activity instanceof Activity) {
            mainActivity.coinManager.startAnyWall(activity, query);
            return true;
        }
        return false;
    }

    @Override
    public boolean openAuthorScreen(String uri) {
        // Only the drawer is closed here; unlike the store screens above, the pager sub view is
        // left in place.
        MainActivity.closeDrawer(mainActivity);
        MainActivity activity = mainActivity;
        activity.showStoreView(new StoreViewBuilder.BuildViewInfo(activity, activity.downloadManager,
                activity.fileManager, activity.databaseManager, activity.purchaseContentsManager,
                activity.downloadServiceManager, activity.taskManager, activity.networkConnection,
                activity.accountManager, activity.syncManager, activity.coinManager),
                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS);
        return true;
    }

    @Override
    public void openDetailScreenBySubscriptionId(String subscriptionId) {
        // The detail screen opens later, once the latest content id for the subscription arrives
        // in MainActivityLatestContentIdListener.
        StoreUtils.requestLatestContentId(subscriptionId, mainActivity.purchaseContentsManager, new MainActivityLatestContentIdListener(this));
    }

    @Override
    public boolean openEnqueteScreen(String uri) {
        if (uri == null) {
            return false;
        }
        // A missing id parameter leaves enqueteId null, which is still passed on; isDelayLoadUri
        // is always set to true.
        String enqueteId = Uri.parse(uri).getQueryParameter("id");
        Intent intent = new Intent(mainActivity, EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", enqueteId);
        mainActivity.startActivity(intent);
        return true;
    }

    @Override
    public boolean openExternalApp(String uriString) {
        if (uriString == null) {
            return false;
        }
        Uri uri = Uri.parse(uriString);
        // The package parameter is required; the scheme may be absent and is then passed on as
        // null.
        String packageName = uri.getQueryParameter("android_package");
        if (packageName == null) {
            return false;
        }
        String scheme = uri.getQueryParameter("android_scheme");
        ExternalAppUtils.openAppOrMarket(mainActivity, packageName, scheme);
        return true;
    }

    @Override
    public boolean openRewardDetailScreen(String uri) {
        if (uri == null) {
            return false;
        }
        MainActivity activity = mainActivity;
        // ad and lp_id are read independently, and either is null when absent.
        String ad = Uri.parse(uri).getQueryParameter("ad");
        String lpId = Uri.parse(uri).getQueryParameter("lp_id");
        if (activity instanceof Activity) {
            mainActivity.coinManager.startRewardDetail(activity, ad, lpId);
            return true;
        }
        return false;
    }

    @Override
    public boolean openSerialScreen(String uri) {
        // Same steps as openAuthorScreen but with the series-list screen type.
        MainActivity.closeDrawer(mainActivity);
        MainActivity activity = mainActivity;
        activity.showStoreView(new StoreViewBuilder.BuildViewInfo(activity, activity.downloadManager,
                activity.fileManager, activity.databaseManager, activity.purchaseContentsManager,
                activity.downloadServiceManager, activity.taskManager, activity.networkConnection,
                activity.accountManager, activity.syncManager, activity.coinManager),
                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS);
        return true;
    }

    @Override
    public void openStoreSearchSeriesScreen(String uriTag) {
        // The tag is passed unchanged under the uri_tag extra.
        Intent intent = new Intent(mainActivity, SearchSeriesListActivity.class);
        intent.putExtra("uri_tag", uriTag);
        mainActivity.startActivity(intent);
    }

    @Override
    public boolean openWallScreen(String uri) {
        if (uri == null) {
            return false;
        }
        MainActivity activity = mainActivity;
        // Only an s parameter exactly equal to "ca" opens the reward top; the comparison is
        // case-sensitive, and a missing s returns false.
        if ("ca".equals(Uri.parse(uri).getQueryParameter("s")) && activity instanceof Activity) {
            mainActivity.coinManager.startRewardTop(activity);
            return true;
        }
        return false;
    }
}
