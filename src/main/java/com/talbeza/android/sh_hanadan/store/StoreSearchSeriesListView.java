/*
 * Shows the series found by a search and lets the user open one series' product list. VIEW_BUILDER
 * creates the view and fills in the managers, error-text customization, adapter, click listener
 * and search words, then calls requestSerials. Results arrive through onSerialsLoaded or onError;
 * both post to the main thread, clear connect so that another request may start, and update the
 * progress and error views. Every successful load adds to the accumulated items and rebuilds the
 * whole displayed list from them, sorted by title, while requestAddItem asks for the next batch.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.common.connect.SerialsConnect;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * シリーズ検索結果の一覧画面
 */
public class StoreSearchSeriesListView extends BaseSearchProgressView
        implements SerialsConnect.GetSerialsListener {

    /**
     * エラーで表示するテキストのカスタマイズ情報クラス
     */
    public static class CustomizeSearchSeriesListViewBuildInfo {
        /**
         * Non-static inner class, so each instance needs an enclosing
         * CustomizeSearchSeriesListViewBuildInfo, which the field initializers below provide.
         * resId is a string resource for showError, and extra travels with it unchanged to
         * showError, showErrorView or the product list.
         */
        public class CustomizeSearchSeriesListErrorInfo {
            public int resId;
            public int extra;
            public CustomizeSearchSeriesListErrorInfo(int resId, int extra) {
                this.resId = resId;
                this.extra = extra;
            }
        }
        /**
         * 取得エラー時に表示するテキストの情報
         */
        public CustomizeSearchSeriesListErrorInfo connectErrorInfo =
                new CustomizeSearchSeriesListErrorInfo(R.string.connect_error_msg,-1);
        /**
         * 電子書籍なしの場合に表示するテキストの情報
         */
        public CustomizeSearchSeriesListErrorInfo noItemErrorInfo =
                new CustomizeSearchSeriesListErrorInfo(R.string.no_item_found_product_list,-1);
    }

    /**
     * カスタマイズ用の情報
     */
    public CustomizeSearchSeriesListViewBuildInfo customizeInfo;
    /**
     * StoreViewBuilderのViewBuilderを継承したクラス。
     * buildメソッドでView生成 & Adapter設定まで行い
     * ListViewに表示させるViewのみ返却する。
     *
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        // The order matters: managers, customizeInfo, adapter and searchWords are all set before
        // requestSerials, because the request picks its lookup from searchWords and the callbacks
        // read adapter and customizeInfo.
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildUpInfo) {
            StoreSearchSeriesListView view = new StoreSearchSeriesListView(
                    buildUpInfo.context, buildUpInfo);
            view.setManager(
                    buildUpInfo.downloadManager,
                    buildUpInfo.fileManager,
                    buildUpInfo.databaseManager,
                    buildUpInfo.purchaseContentsManager,
                    buildUpInfo.downloadServiceManager,
                    buildUpInfo.taskManager,
                    buildUpInfo.networkConnection,
                    buildUpInfo.accountManager,
                    buildUpInfo.syncManager,
                    buildUpInfo.coinManager);

            //ListViewの設定
            if(!(buildUpInfo instanceof StoreSearchSeriesListViewBuildInfo)){
                //カスタマイズ用の情報が指定されなかった場合はすべてデフォルト
                view.customizeInfo = new CustomizeSearchSeriesListViewBuildInfo();
            } else {
                // A custom build info can carry a null customizeInfo (its shorter constructor sets
                // null), so null is replaced with defaults below; after this, customizeInfo is
                // never null, which the click handler and callbacks rely on.
                view.customizeInfo =
                        ((StoreSearchSeriesListViewBuildInfo)buildUpInfo).customizeInfo;
                //カスタマイズ用の情報が存在しない場合、デフォルトのカスタマイズ情報で埋めておく
                if (view.customizeInfo == null) {
                    view.customizeInfo = new CustomizeSearchSeriesListViewBuildInfo();
                }
            }
            // Copied from the build info here and later forwarded, possibly changed, to the
            // product list opened by a click.
            view.listCreateType = buildUpInfo.listCreateType;
            view.adapter = new StoreSearchSeriesListAdapter(view.context);
            // scrollCheckListener comes from the base view and reaches every cover image through
            // the adapter.
            view.adapter.listViewScrollListener = view.scrollCheckListener;
            view.setListAdapter(view.adapter);
            view.setItemClickListener(view.itemClickListener);

            // Assigns the same list the constructor already read from extra2; when extra2 is not a
            // List, searchWords stays null and requestSerials fetches the general series list.
            if(buildUpInfo.extra2  instanceof List){
                //検索ワードの一覧が渡されていれば保持する
                view.searchWords = (List<String>)buildUpInfo.extra2;
            }

            //Webアクセス開始
            view.requestSerials();

            return view;
        }
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW;
        }
    };

    /**
     * StoreViewBuilderでViewを生成する際の情報を保持するための構造
     * カスタマイズ用の情報を持っている
     */
    public static class StoreSearchSeriesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {

        /**
         * カスタマイズ情報へのリンク
         */
        public final CustomizeSearchSeriesListViewBuildInfo customizeInfo;

        /**
         * Pairs a customizeInfo with the usual managers; passing null has the same effect as the
         * shorter constructor, because the builder then fills in defaults.
         */
        public StoreSearchSeriesListViewBuildInfo(Context context,
                                                  MGDownloadManager downloadManager,
                                                  MGFileManager fileManager,
                                                  MGDatabaseManager databaseManager,
                                                  MGPurchaseContentsManager purchaseContentsManager,
                                                  MGDownloadServiceManager downloadServiceManager,
                                                  MGTaskManager taskManager,
                                                  NetworkConnection networkConnection,
                                                  MGAccountManager accountManager,
                                                  SyncManager syncManager,
                                                  CoinManager coinManager,
                                                  CustomizeSearchSeriesListViewBuildInfo customizeInfo) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                    downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.customizeInfo = customizeInfo;
        }

        public StoreSearchSeriesListViewBuildInfo(Context context,
                                                  MGDownloadManager downloadManager,
                                                  MGFileManager fileManager,
                                                  MGDatabaseManager databaseManager,
                                                  MGPurchaseContentsManager purchaseContentsManager,
                                                  MGDownloadServiceManager downloadServiceManager,
                                                  MGTaskManager taskManager,
                                                  NetworkConnection networkConnection,
                                                  MGAccountManager accountManager,
                                                  SyncManager syncManager,
                                                  CoinManager coinManager) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                    downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            //カスタマイズなしの場合はnullにする
            this.customizeInfo = null;
        }
    }

    /**
     * Bound to the main looper, so results delivered on any thread update views on the UI thread.
     */
    public final Handler mainHandler;

    /**
     * Non-null while a request is in flight; requestSerials ignores calls until a callback sets it
     * back to null.
     */
    public SerialsConnect connect = null;
    public StoreSearchSeriesListAdapter adapter = null;
    /**
     * Holds every series received so far; each successful load appends to it, and the shown list
     * is rebuilt from all of it.
     */
    public final List<SerialsConnectTools.SerialsGetItemInfo> items = new LinkedList<>();
    /**
     * 検索ワードの一覧を持っている
     */
    public List<String> searchWords = null;

    /**
     * Stays NONE until the builder copies it from the build info; a click turns any value except
     * AUTHOR into SERIAL_ID.
     */
    public StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.NONE;

    public StoreSearchSeriesListView(Context context, StoreViewBuilder.BuildViewInfo buildUpInfo){
        super(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.store_search_series_list_view, null);

        // text4 is the header title; when it is null or empty, the first search word is shown
        // instead.
        String title = buildUpInfo.text4;

        if(title == null || title.isEmpty()){
            String searchWord = title;
            try {
                // The searchWords field is still null here, because field initializers run before
                // this body, so the list is taken from extra2; the builder assigns it again later.
                if(searchWords == null){
                    if(buildUpInfo.extra2 != null && buildUpInfo.extra2 instanceof List){
                        //検索ワードの一覧が渡されていれば保持する
                        searchWords = (List)buildUpInfo.extra2;
                    }
                }
                if(searchWords != null){
                    // Only the first word is shown, decoded from URL form as UTF-8; for example, a
                    // stored "a+b" is shown as "a b".
                    searchWord = URLDecoder.decode(searchWords.get(0), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, searchWord keeps the original null or empty title.
                e.printStackTrace();
            }
            title = searchWord;
        }

        //タイトルセット
        if(title != null){
            // A null title leaves the layout's default header text, while an empty string clears
            // it.
            TextView textView = (TextView)layout.findViewById(R.id.headerTitle);
            textView.setText(title);
        }

        this.addView(layout);

        //準備中表示用View
        View baseProgress = this.inflateView(context, R.layout.search_progress_list);
        // The progress list is placed inside baseProgressListLayout of the inflated screen, so
        // that layout must contain this FrameLayout.
        FrameLayout base = (FrameLayout) layout.findViewById(R.id.baseProgressListLayout);
        base.addView(baseProgress);
    }

    public final void requestSerials() {
        // Prevents overlapping requests, so repeated load calls during a fetch start nothing new.
        if (connect != null) {
            return;
        }

        showProgress();

        // An empty id map is passed to both lookups.
        LinkedHashMap<String, String> idMap = new LinkedHashMap<>();

        connect = SerialsConnect.getInstance();
        if(this.searchWords != null){
            // itemCount + 1 is 1 on the first call and grows by one after each successful load; a
            // failed load leaves it unchanged, so the next call asks for the same batch again.
            connect.getSerialsListForAuthors("SHXM07A", idMap, searchWords, itemCount + 1, 50, StoreSearchSeriesListView.this);
        }
        else{
            // Without search words, the general series list is requested, with the remaining
            // optional arguments left null.
            connect.getSerialsList("SHXM07A", idMap, null, null, itemCount + 1, 50, null, StoreSearchSeriesListView.this);
        }
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions at or past getCount are logged and ignored.
            if (position >= adapter.getCount()) {
                PathUtils2.logNumber("StoreSearchSeriesListView::onItemClick() out of position:", position, "PUBLIS");
                return;
            }

            final SearchIndexContentsItem selectedItem =
                    (SearchIndexContentsItem) adapter.getItem(position);
            // getItem returns null for positions outside the adapter's range, including negative
            // ones.
            if (selectedItem == null) {
                Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() selected no item.");
                return;
            }

            Object o = selectedItem.extra;
            if (o != null && o instanceof SerialsConnectTools.SerialsGetItemInfo) {
                //対象シリーズの商品一覧へ遷移
                SerialsConnectTools.SerialsGetItemInfo serial = (SerialsConnectTools.SerialsGetItemInfo)o;
                // The chosen series is opened as a PROGRESSIVE_PRODUCT_LIST_VIEW screen built by
                // StoreViewBuilder.
                final StoreConfig.StoreScreenType screenType = StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;

                //エラー表示テキストのカスタマイズ情報を商品一覧へ引き継ぐ
                StoreProductListView.CustomizeProductListViewInfo productListViewInfo =
                        new StoreProductListView.CustomizeProductListViewInfo();
                // customizeInfo is never null here, because the builder fills it; each error entry
                // that is non-null is copied, so the product list shows the same error texts as
                // this screen.
                CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo connectErrorInfo =
                        customizeInfo.connectErrorInfo;
                if (connectErrorInfo != null) {
                    productListViewInfo.setConnectError(connectErrorInfo.resId, connectErrorInfo.extra);
                }
                CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo noItemErrorInfo =
                        customizeInfo.noItemErrorInfo;
                if (noItemErrorInfo != null) {
                    productListViewInfo.setNoItemError(noItemErrorInfo.resId, noItemErrorInfo.extra);
                }

                //ソート系はデフォルトを使う
                StoreViewBuilder.BuildViewInfo buildViewInfo = StoreProductListView.createFragmentInfo(
                        screenType, serial.seriesTitle, StoreConfig.SERIAL_SORT_ORDERS, 50,
                        productListViewInfo).createBuildViewInfo(
                        context,
                        downloadManager,
                        fileManager,
                        databaseManager,
                        purchaseContentsManager,
                        downloadServiceManager,
                        taskManager,
                        networkConnection,
                        accountManager,
                        syncManager,
                        coinManager);

                //ヘッダーのタイトルにシリーズ名を設定
                buildViewInfo.text4 = serial.seriesTitle;
                // This overwrites the field itself, so after the first click on a non-AUTHOR
                // screen it stays SERIAL_ID for later clicks; AUTHOR is kept as it is.
                if(listCreateType != StoreContentsArrayListCreater.ListCreateType.AUTHOR){
                    //作者からの場合はそのままの設定で
                    //シリーズからの場合、取得方法の種類を設定
                    listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
                }
                buildViewInfo.listCreateType = listCreateType;

                // The new screen is created through the shared StoreViewBuilder instance and added
                // as a child of this one.
                addChildView(StoreViewBuilder.instance.createView(screenType, buildViewInfo));
            } else {
                //どれにも該当しなかった場合
                Log.e("PUBLIS", "StoreSearchSeriesListView::onItemClick() selected invalid item.");
            }
        }
    };

    ///////////////////////////////////////////////////
    //////SerialsConnect.GetSerialsListener IMPL///////
    ///////////////////////////////////////////////////
    @Override
    public void onSerialsLoaded(final int requestNumber, final List<SerialsConnectTools.SerialsGetItemInfo> serials, final int totalNumber) {
        //取得済みのシリーズをすべて保持する
        if (serials != null) {
            // Appending and building the display list happen on the calling thread before the
            // post; when serials is null, the list is still built, but only from earlier loads.
            items.addAll(serials);
        }
        //表示用の一覧を作成する
        final LinkedList arrayList = SearchUtils.searchSerialItems(SearchConfig.SearchType.TITLE, null, this.items, SearchConfig.getComparator(SearchConfig.SearchType.TITLE), false);

        //メインスレッドで画面を更新する
        this.mainHandler.post(new Runnable(){
            // connect is cleared first, even when detached, so that a later requestSerials is not
            // blocked.
            public void run(){
                connect = null;
                if (detached) {
                    return;
                }

                hideProgress();

                if (serials == null) {
                    //リストへの追加失敗を通知する
                    completeAddListItem(false);
                    // A failure after earlier results keeps the existing rows and only reports the
                    // failure through completeAddListItem; the error screen appears only when
                    // nothing has been shown yet.
                    if(adapter.getCount() == 0) {
                        //初回取得の場合はエラー表示するので、通信エラー表示テキストのカスタマイズ設定を取得
                        CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = customizeInfo.connectErrorInfo;
                        showError(errorInfo.resId, errorInfo.extra);
                    }
                    return;
                }
                // Counted only on success, which advances the number sent with the next request.
                itemCount++;
                // totalCount is replaced by the reported total on each successful load.
                totalCount = totalNumber;
                completeAddListItem(true);
                //ListViewのAdapterの一覧を差し替える
                StoreSearchSeriesListAdapter listAdapter = adapter;
                // The adapter's list is replaced rather than appended to, because arrayList is
                // rebuilt from every item received; after loads of 50 and 20 series, it holds all
                // 70 sorted together.
                if (arrayList != null) {
                    listAdapter.items.clear();
                    listAdapter.items.addAll(arrayList);
                    listAdapter.notifyDataSetChanged();
                }
                // An empty result after a successful load shows the no-item text instead of the
                // connection error.
                if(adapter.getCount() == 0) {
                    //電子書籍なしエラーを表示する場合、なしの表示テキストのカスタマイズ設定を取得
                    CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo  = customizeInfo.noItemErrorInfo;
                    showError(errorInfo.resId, errorInfo.extra);
                }
            }
        });
    }

    @Override
    public void onError(int errorId) {
        // Only errorId -24 takes its text from getMaintenanceMessage, which is read on the calling
        // thread before the post.
        final String errorMessage = errorId == -24 ? getMaintenanceMessage() : null;
        //メインスレッドで画面を更新する
        this.mainHandler.post(new Runnable(){
            public void run(){
                // Cleared as in onSerialsLoaded, so the list can ask again.
                connect = null;
                if (detached) {
                    return;
                }

                hideProgress();
                completeAddListItem(false);
                // The error screen is shown only when there are no rows; otherwise the failure is
                // reported only through completeAddListItem.
                if(adapter.getCount() == 0) {
                    //初回取得の場合はエラー表示するので、通信エラー表示テキストのカスタマイズを取得
                    CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo errorInfo = customizeInfo.connectErrorInfo;
                    // A non-empty maintenance text is shown directly with the customized extra;
                    // otherwise the customized connection-error resource is used.
                    if(errorMessage != null && !errorMessage.equals("")){
                        showErrorView(errorMessage, errorInfo.extra);
                    }
                    else{
                        showError(errorInfo.resId, errorInfo.extra);
                    }
                }
            }
        });

    }

    @Override
    public void requestAddItem(ProgressListView.NotifyAddListItemResultListener requester) {
        // The requester is stored in addItemResultListener before requestSerials, which starts
        // nothing if a request is already running.
        this.addItemResultListener = requester;
        requestSerials();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the adapter reference after detach; the posted callbacks check detached before
        // they touch the adapter.
        if (this.adapter != null) {
            this.adapter = null;
        }
    }
}
