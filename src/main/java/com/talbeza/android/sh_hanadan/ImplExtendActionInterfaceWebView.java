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

/**
 * Turns extended URI actions from a web view into store screens, URL requests or started
 * activities.
 */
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
   * Null by default. While it is null, screen and URL requests are dropped, yet most open methods
   * still return true.
   */
  public ExtendActionWebViewListener         listener = null;
  public final NetworkConnection             networkConnection;
  public final MGPurchaseContentsManager     purchaseContentsManager;
  public final SyncManager                   syncManager;
  public final MGTaskManager                 taskManager;
  
  public ImplExtendActionInterfaceWebView(CustomActivity paramCustomActivity, MGFileManager paramMGFileManager, MGPurchaseContentsManager paramMGPurchaseContentsManager, MGDatabaseManager paramMGDatabaseManager, MGDownloadManager paramMGDownloadManager, MGDownloadServiceManager paramMGDownloadServiceManager, MGTaskManager paramMGTaskManager, NetworkConnection paramNetworkConnection, MGAccountManager paramMGAccountManager, SyncManager paramSyncManager, CoinManager paramCoinManager)
  {
    this.activity = paramCustomActivity;
    this.fileManager = paramMGFileManager;
    this.purchaseContentsManager = paramMGPurchaseContentsManager;
    this.databaseManager = paramMGDatabaseManager;
    this.downloadManager = paramMGDownloadManager;
    this.downloadServiceManager = paramMGDownloadServiceManager;
    this.taskManager = paramMGTaskManager;
    this.networkConnection = paramNetworkConnection;
    this.accountManager = paramMGAccountManager;
    this.syncManager = paramSyncManager;
    this.coinManager = paramCoinManager;
  }
  
  /**
   * Builds a new info object on every call, so fields set for one request never carry over into
   * another.
   */
  public final StoreViewBuilder.BuildViewInfo createViewInfo()
  {
    return new StoreViewBuilder.BuildViewInfo(this.activity, this.downloadManager, this.fileManager, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager);
  }
  
  @Override
  public void showStoreContent(String paramString)
  {
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = createViewInfo();
    localBuildViewInfo.text2 = paramString;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, localBuildViewInfo);
    }
  }
  
  @Override
  public void searchStore(String paramString1, String paramString2)
  {
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = createViewInfo();
    localBuildViewInfo.extra1 = paramString1;
    localBuildViewInfo.text4 = paramString2;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW, localBuildViewInfo);
    }
  }
  
  @Override
  public void showSequelContent(String paramString1, String paramString2)
  {
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = createViewInfo();
    localBuildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.NOTIFIED_SEQUEL_CONTENTS;
    localBuildViewInfo.title = paramString1;
    localBuildViewInfo.text4 = paramString2;
    localBuildViewInfo.comparator = StoreUtils.getSearchComparator(SearchView.SearchType.TITLE);
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_LIST_VIEW_WITH_TITLE, localBuildViewInfo);
    }
  }
  
  @Override
  public boolean openStoreTop()
  {
    // Reports true even when no listener is set and nothing is opened.
    if (this.listener != null) {
      this.listener.onUrlRequested("com-access-store://");
    }
    return true;
  }
  
  @Override
  public boolean showWorks(String paramString1, String paramString2, String paramString3)
  {
    // Only the first argument is used; the other two are ignored.
    if (this.listener != null) {
      this.listener.onUrlRequested(paramString1);
    }
    return true;
  }
  
  @Override
  public boolean showNews()
  {
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = createViewInfo();
    localBuildViewInfo.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, localBuildViewInfo);
    }
    return true;
  }
  
  /**
   * Unlike the other open methods, this returns false when no listener is set.
   */
  @Override
  public boolean openSearchTop()
  {
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = createViewInfo();
    if (this.listener != null)
    {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, localBuildViewInfo);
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
  public void showStoreTag(String paramString1, String paramString2, String paramString3)
  {
    SLIM_CONFIG.TagGroupType localTagGroupType;
    try
    {
      localTagGroupType = SLIM_CONFIG.TagGroupType.parse(paramString1);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return;
    }
    ServerContentListLoader.SortOrder[] arrayOfSortOrder = StoreConfig.TAG_SORT_ORDERS;
    // The comparison ignores case, so only the store front group with tag "New" uses the default
    // sort orders. Every other tag uses the tag sort orders.
    if ((localTagGroupType.equals(SLIM_CONFIG.TagGroupType.STORE_FRONT)) && (paramString2.equalsIgnoreCase("New"))) {
      arrayOfSortOrder = StoreConfig.DEFAULT_SORT_ORDERS;
    }
    StoreViewBuilder.BuildViewInfo localBuildViewInfo = new StoreProductListView.StoreProductListViewBuildInfo(this.activity, this.downloadManager, this.fileManager, this.databaseManager, this.purchaseContentsManager, this.downloadServiceManager, this.taskManager, this.networkConnection, this.accountManager, this.syncManager, this.coinManager, new ContentListLoadingParams(localTagGroupType, paramString2, null, null, arrayOfSortOrder, 50));
    localBuildViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.TAGGROUP;
    localBuildViewInfo.extra1 = localTagGroupType;
    localBuildViewInfo.text4 = paramString3;
    if (this.listener != null) {
      this.listener.onScreenRequested(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, localBuildViewInfo);
    }
  }
  
  @Override
  public boolean openAnyWallScreen(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    // The whole query string is passed on, and it qualifies if "target_php" appears anywhere in
    // it.
    paramString = Uri.parse(paramString).getQuery();
    CustomActivity localCustomActivity = this.activity;
    if ((paramString != null) && (paramString.indexOf("target_php") != -1) && ((localCustomActivity instanceof Activity)))
    {
      this.coinManager.startAnyWall(localCustomActivity, paramString);
      return true;
    }
    return false;
  }
  
  @Override
  public boolean openAuthorScreen(String paramString)
  {
    if (this.listener != null) {
      this.listener.onUrlRequested(paramString);
    }
    return true;
  }
  
  @Override
  public void openDetailScreenBySubscriptionId(String paramString)
  {
    // The detail screen opens from the callback, and only when the callback reports a non-null
    // contents id.
    StoreUtils.requestLatestContentId(paramString, this.purchaseContentsManager, new StoreUtils.RequestCheckLatestSubContentsListener()
    {
      @Override
      public void onLatestContentId(String paramAnonymousString)
      {
        if (paramAnonymousString == null) {
          return;
        }
        StoreViewBuilder.BuildViewInfo localBuildViewInfo = ImplExtendActionInterfaceWebView.this.createViewInfo();
        localBuildViewInfo.text2 = paramAnonymousString;
        if (ImplExtendActionInterfaceWebView.this.listener != null) {
          ImplExtendActionInterfaceWebView.this.listener.onScreenRequested(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, localBuildViewInfo);
        }
      }
    });
  }
  
  @Override
  public boolean openEnqueteScreen(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    // A URI without an id parameter still starts the activity, with a null enqueteId extra.
    paramString = Uri.parse(paramString).getQueryParameter("id");
    Intent localIntent = new Intent(this.activity, EnqueteActivity.class);
    localIntent.putExtra("isDelayLoadUri", true);
    localIntent.putExtra("enqueteId", paramString);
    this.activity.startActivity(localIntent);
    return true;
  }
  
  @Override
  public boolean openExternalApp(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    Object localObject = Uri.parse(paramString);
    // android_package is required; android_scheme is optional and may be passed on as null.
    paramString = ((Uri)localObject).getQueryParameter("android_package");
    if (paramString == null) {
      return false;
    }
    localObject = ((Uri)localObject).getQueryParameter("android_scheme");
    ExternalAppUtils.openAppOrMarket(this.activity, paramString, (String)localObject);
    return true;
  }
  
  @Override
  public boolean openRewardDetailScreen(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    CustomActivity localCustomActivity = this.activity;
    // Missing ad or lp_id parameters are passed on as null.
    String localAd = Uri.parse(paramString).getQueryParameter("ad");
    String str = Uri.parse(paramString).getQueryParameter("lp_id");
    if ((localCustomActivity instanceof Activity))
    {
      this.coinManager.startRewardDetail(localCustomActivity, localAd, str);
      return true;
    }
    return false;
  }
  
  @Override
  public boolean openSerialScreen(String paramString)
  {
    if (this.listener != null) {
      this.listener.onUrlRequested(paramString);
    }
    return true;
  }
  
  @Override
  public void openStoreSearchSeriesScreen(String paramString)
  {
    // There is no null check here; a null tag is passed through as the uri_tag extra.
    Intent localIntent = new Intent(this.activity, SearchSeriesListActivity.class);
    localIntent.putExtra("uri_tag", paramString);
    this.activity.startActivity(localIntent);
  }
  
  @Override
  public boolean openWallScreen(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    CustomActivity localCustomActivity = this.activity;
    // Only the query parameter s=ca opens the reward page, and only when the activity is an
    // Activity.
    if (("ca".equals(Uri.parse(paramString).getQueryParameter("s"))) && ((localCustomActivity instanceof Activity)))
    {
      this.coinManager.startRewardTop(localCustomActivity);
      return true;
    }
    return false;
  }
  
  /**
   * Receiver for the requests; screens come with a prepared BuildViewInfo, plain links as a URL
   * string.
   */
  public static abstract interface ExtendActionWebViewListener
  {
    public abstract void onScreenRequested(StoreConfig.StoreScreenType paramStoreScreenType, StoreViewBuilder.BuildViewInfo paramBuildViewInfo);
    
    public abstract void onUrlRequested(String paramString);
  }
}
