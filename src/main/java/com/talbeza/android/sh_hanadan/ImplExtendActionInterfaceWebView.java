/*
 * Answers web-view action requests by turning each one into a store screen request, a URL handed
 * to a listener, or a direct activity or coin-manager launch. It keeps the activity and managers
 * passed to its constructor and bundles them into a fresh StoreViewBuilder.BuildViewInfo per
 * request. Request values go into fields such as text2, text4 and extra1 before the info is passed
 * to the listener with a StoreScreenType. Until listener is assigned, screen and URL requests are
 * dropped, yet every boolean method that relies on it except openSearchTop still returns true.
 * Intent launches and coin-manager calls work without a listener.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.app.CustomActivity;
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
import com.talbeza.android.sh_hanadan.store.SearchView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class ImplExtendActionInterfaceWebView
  implements ExtendUriAction.ExtendActionInterface
{
  public final CustomActivity                activity;
  public final MGAccountManager              accountManager;
  public final CoinManager                   coinManager;
  public final MGDatabaseManager             databaseManager;
  public final MGDownloadManager             downloadManager;
  public final MGDownloadServiceManager      downloadServiceManager;
  public final MGFileManager                 fileManager;
  /**
   * Assigned by the owner after construction. Every use checks it for null, so leaving it unset
   * silently drops screen and URL requests.
   */
  public ExtendActionWebViewListener         listener = null;
  public final NetworkConnection             networkConnection;
  public final MGPurchaseContentsManager     purchaseContentsManager;
  public final SyncManager                   syncManager;
  public final MGTaskManager                 taskManager;
  
  /**
   * Stores each reference as given; none of them is checked for null.
   */
  public ImplExtendActionInterfaceWebView(CustomActivity activity, MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager, MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager)
  {
    this.activity = activity;
    this.fileManager = fileManager;
    this.purchaseContentsManager = purchaseContentsManager;
    this.databaseManager = databaseManager;
    this.downloadManager = downloadManager;
    this.downloadServiceManager = downloadServiceManager;
    this.taskManager = taskManager;
    this.networkConnection = networkConnection;
    this.accountManager = accountManager;
    this.syncManager = syncManager;
    this.coinManager = coinManager;
  }
  
  /**
   * Builds a new info object on each call, so fields set for one request never carry over to the
   * next.
   */
  public final StoreViewBuilder.BuildViewInfo createViewInfo()
  {
    return new StoreViewBuilder.BuildViewInfo(this.activity, this.downloadManager, this.fileManager, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager);
  }
  
  @Override
  public void showStoreContent(String contentId)
  {
    StoreViewBuilder.BuildViewInfo viewInfo = createViewInfo();
    // The content id is carried in text2 for the detail screen.
    viewInfo.text2 = contentId;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, viewInfo);
    }
  }
  
  @Override
  public void searchStore(String word, String gId)
  {
    StoreViewBuilder.BuildViewInfo viewInfo = createViewInfo();
    viewInfo.extra1 = word;
    viewInfo.text4 = gId;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, viewInfo);
    }
  }
  
  @Override
  public void showSequelContent(String contentId, String freeVolume)
  {
    StoreViewBuilder.BuildViewInfo viewInfo = createViewInfo();
    // The sequel list gets the content id in title, the free volume in text4, and the comparator
    // that getSearchComparator returns for title searches.
    viewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
    viewInfo.title = contentId;
    viewInfo.text4 = freeVolume;
    viewInfo.comparator = StoreUtils.getSearchComparator(SearchView.SearchType.TITLE);
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, viewInfo);
    }
  }
  
  @Override
  public boolean openStoreTop()
  {
    if (this.listener != null) {
      this.listener.onUrlRequested("com-access-store://");
    }
    return true;
  }
  
  @Override
  public boolean showWorks(String path, String workId, String sort)
  {
    if (this.listener != null) {
      this.listener.onUrlRequested(path);
    }
    return true;
  }
  
  @Override
  public boolean showNews()
  {
    StoreViewBuilder.BuildViewInfo viewInfo = createViewInfo();
    viewInfo.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, viewInfo);
    }
    return true;
  }
  
  @Override
  public boolean openSearchTop()
  {
    // The info is built before the listener check, and this is the only method that reports false
    // when no listener is set.
    StoreViewBuilder.BuildViewInfo viewInfo = createViewInfo();
    if (this.listener != null)
    {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, viewInfo);
      return true;
    }
    return false;
  }
  
  @Override
  public boolean showBookShelf()
  {
    if (this.listener != null) {
      this.listener.onUrlRequested("com-access-bookshelf://");
    }
    return true;
  }
  
  @Override
  public void showStoreTag(String key, String word, String episodeType)
  {
    SLIM_CONFIG.TagGroupType tagGroupType;
    try
    {
      // A key that parse rejects is logged and ends the request, so no screen is asked for.
      tagGroupType = SLIM_CONFIG.TagGroupType.parse(key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.TAG_SORT_ORDERS;
    // Only the STORE_FRONT group with word "New" in any case, such as "new", uses
    // DEFAULT_SORT_ORDERS; every other pair keeps TAG_SORT_ORDERS. word must be non-null on the
    // STORE_FRONT path, since equalsIgnoreCase is called on it.
    if ((tagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT)) && (word.equalsIgnoreCase("New"))) {
      sortOrders = StoreConfig.DEFAULT_SORT_ORDERS;
    }
    // This BuildViewInfo subclass also carries ContentListLoadingParams with the parsed group, the
    // word and the chosen sort orders. extra1 then holds the parsed enum, not the raw key.
    StoreViewBuilder.BuildViewInfo viewInfo = new StoreProductListView.StoreProductListViewBuildInfo(this.activity, this.downloadManager, this.fileManager, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager, new ContentListLoadingParams(tagGroupType, word, null, null, sortOrders, 50));
    viewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
    viewInfo.extra1 = tagGroupType;
    viewInfo.text4 = episodeType;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, viewInfo);
    }
  }
  
  @Override
  public boolean openAnyWallScreen(String url)
  {
    if (url == null) {
      return false;
    }
    // The whole raw query string, not a single parameter, goes to startAnyWall, and "target_php"
    // may appear anywhere in it.
    String query = Uri.parse(url).getQuery();
    if ((query != null) && (query.indexOf("target_php") != -1) && ((this.activity instanceof Activity)))
    {
      this.coinManager.startAnyWall(this.activity, query);
      return true;
    }
    return false;
  }
  
  @Override
  public boolean openAuthorScreen(String url)
  {
    if (this.listener != null) {
      this.listener.onUrlRequested(url);
    }
    return true;
  }
  
  @Override
  public void openDetailScreenBySubscriptionId(String subscriptionId)
  {
    // The result comes back through a callback, and a null latest id shows nothing. The listener
    // is read when the callback runs, not when the request is made.
    StoreUtils.requestLatestContentId(subscriptionId, this.purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener()
    {
      @Override
      public void onLatestContentId(String latestContentId)
      {
        if (latestContentId == null) {
          return;
        }
        StoreViewBuilder.BuildViewInfo viewInfo = ImplExtendActionInterfaceWebView.this.createViewInfo();
        viewInfo.text2 = latestContentId;
        if (ImplExtendActionInterfaceWebView.this.listener != null) {
          ImplExtendActionInterfaceWebView.this.listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, viewInfo);
        }
      }
    });
  }
  
  @Override
  public boolean openEnqueteScreen(String url)
  {
    if (url == null) {
      return false;
    }
    // A missing id parameter gives null, which is still put into the intent; isDelayLoadUri is
    // always set to true.
    String enqueteId = Uri.parse(url).getQueryParameter("id");
    Intent intent = new Intent(this.activity, EnqueteActivity.class);
    intent.putExtra("isDelayLoadUri", true);
    intent.putExtra("enqueteId", enqueteId);
    this.activity.startActivity(intent);
    return true;
  }
  
  @Override
  public boolean openExternalApp(String url)
  {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    // Only android_package is required; a missing android_scheme is passed on as null.
    String packageName = uri.getQueryParameter("android_package");
    if (packageName == null) {
      return false;
    }
    String scheme = uri.getQueryParameter("android_scheme");
    ExternalAppUtils.openAppOrMarket(this.activity, packageName, scheme);
    return true;
  }
  
  @Override
  public boolean openRewardDetailScreen(String url)
  {
    if (url == null) {
      return false;
    }
    // Either parameter may be null and is passed to startRewardDetail as it is.
    String ad = Uri.parse(url).getQueryParameter("ad");
    String lpId = Uri.parse(url).getQueryParameter("lp_id");
    if ((this.activity instanceof Activity))
    {
      this.coinManager.startRewardDetail(this.activity, ad, lpId);
      return true;
    }
    return false;
  }
  
  @Override
  public boolean openSerialScreen(String url)
  {
    if (this.listener != null) {
      this.listener.onUrlRequested(url);
    }
    return true;
  }
  
  @Override
  public void openStoreSearchSeriesScreen(String uriTag)
  {
    // Launches the series search screen directly, with the tag as the uri_tag extra; no listener
    // is involved and nothing is checked for null.
    Intent intent = new Intent(this.activity, SearchSeriesListActivity.class);
    intent.putExtra("uri_tag", uriTag);
    this.activity.startActivity(intent);
  }
  
  @Override
  public boolean openWallScreen(String url)
  {
    if (url == null) {
      return false;
    }
    // Only an s parameter exactly equal to lowercase "ca" opens the reward top; any other value,
    // or no value, returns false.
    if (("ca".equals(Uri.parse(url).getQueryParameter("s"))) && ((this.activity instanceof Activity)))
    {
      this.coinManager.startRewardTop(this.activity);
      return true;
    }
    return false;
  }
  
  /**
   * Receiver of this class's navigation requests: onScreenRequested gets a screen type with its
   * filled info, and onUrlRequested gets a URL string to open.
   */
  public static abstract interface ExtendActionWebViewListener
  {
    public abstract void onScreenRequested(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo viewInfo);
    
    public abstract void onUrlRequested(String url);
  }
}
