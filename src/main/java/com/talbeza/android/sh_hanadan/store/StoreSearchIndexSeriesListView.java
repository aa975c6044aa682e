/*
 * Lists series for one index row, or for a given list of search words, fills the list from the
 * server in requests of up to 50, and opens a series' product list when tapped. build sets the
 * default error texts, the list creation type and the adapter. When extra2 is a List, build also
 * sets serialIds, which switches loadSeries to the author-based query. connect keeps at most one
 * request in flight, and onSerialsLoaded and onError post their view work to the main-thread
 * handler. Error and empty-list texts come from errorInfos, which showProducts also passes on to
 * the product list screen.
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

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.common.connect.SerialsConnect;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class StoreSearchIndexSeriesListView extends BaseSearchProgressView implements SerialsConnect.GetSerialsListener {

    /**
     * Pairs of message resource and error code for the two failure screens. The constructor fills
     * the connection error and no-item texts, each with code -1.
     */
    public static class CustomizeSearchSeriesListViewBuildInfo {

        /** エラー時の表示メッセージ指定 */
        public class CustomizeSearchSeriesListErrorInfo {
            /** エラーメッセージ。 */
            public int messageId;
            /** エラーコード (無い場合は負数)。 */
            public int errorCode;

            /**
             * コンストラクタ。
             * @param _messageId エラーメッセージ。
             * @param _errorCode エラーコード
             */
            public CustomizeSearchSeriesListErrorInfo(int _messageId, int _errorCode) {
                messageId = _messageId;
                errorCode = _errorCode;
            }
        }

        /**
         * ネットワークエラーやサーバ側の応答に異常があり読み込みがエラー終了した時に
         * 一覧画面に表示しておくテキストの指定。
         */
        public final CustomizeSearchSeriesListErrorInfo connectError;
        /**
         * Shown when a successful load leaves the list empty; connectError covers failed loads.
         */
        public final CustomizeSearchSeriesListErrorInfo noItemError;

        public CustomizeSearchSeriesListViewBuildInfo() {
            connectError = new CustomizeSearchSeriesListErrorInfo(
                R.string.connect_error_msg, -1);
            noItemError = new CustomizeSearchSeriesListErrorInfo(
                R.string.no_item_found_product_list, -1);
        }
    }

    /**
     * Subclass that build checks for with instanceof. Its constructor passes null for every base
     * argument.
     */
    public static class StoreSearchSeriesListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        protected StoreSearchSeriesListViewBuildInfo() {
            super(null, null, null, null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Registers this view with StoreViewBuilder for the index series list screen type.
     */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildInfo) {
            final StoreSearchIndexSeriesListView listView = new StoreSearchIndexSeriesListView(buildInfo.context, buildInfo);
            listView.setManager(buildInfo.downloadManager, buildInfo.fileManager, buildInfo.databaseManager, buildInfo.purchaseContentsManager,
                    buildInfo.downloadServiceManager, buildInfo.taskManager, buildInfo.networkConnection,
                    buildInfo.accountManager, buildInfo.syncManager, buildInfo.coinManager);


            // Both branches end with a fresh default CustomizeSearchSeriesListViewBuildInfo, so
            // errorInfos is never null after build. onError, onSerialsLoaded and showProducts
            // dereference it without checks.
            if (!(buildInfo instanceof StoreSearchIndexSeriesListView.StoreSearchSeriesListViewBuildInfo)) {
                listView.errorInfos = new CustomizeSearchSeriesListViewBuildInfo();
            } else {
                StoreSearchIndexSeriesListView.StoreSearchSeriesListViewBuildInfo buildSearchInfo = (StoreSearchIndexSeriesListView.StoreSearchSeriesListViewBuildInfo) buildInfo;
                listView.errorInfos = null;

                if (listView.errorInfos == null) {
                    listView.errorInfos = new CustomizeSearchSeriesListViewBuildInfo();
                }
            }

            // Copied from the build info so that showProducts can pass it on, possibly changed to
            // SERIAL_ID.
            listView.listCreateType = buildInfo.listCreateType;

            listView.adapter = new StoreSearchSeriesListAdapter(listView.context);
            // Hands the view's scrollCheckListener to the adapter.
            listView.adapter.listViewScrollListener = listView.scrollCheckListener;

            listView.setListAdapter(listView.adapter);
            listView.setItemClickListener(listView.itemClickListener);

            // A List in extra2 becomes serialIds, so loads use getSerialsListForAuthors with those
            // words instead of the row name.
            if (buildInfo.extra2 != null && buildInfo.extra2 instanceof List) {
                listView.serialIds = (List<String>)buildInfo.extra2;
            }
            return listView;
        }
    };

    /**
     * Has the same constants as the author list's enum but is a separate type; contentSortType and
     * gyouRows use this one.
     */
    public enum JapaneeAlphabel {
        /** あ行 */
        a_gyou,
        /** か行 */
        ka_gyou,
        /** さ行 */
        sa_gyou,
        /** た行 */
        ta_gyou,
        /** な行 */
        na_gyou,
        /** は行 */
        ha_gyou,
        /** ま行 */
        ma_gyou,
        /** や行 */
        ya_gyou,
        /** ら行 */
        ra_gyou,
        /** わ行 */
        wa_gyou
    ;
    }

    /**
     * Holds ten entries in declaration order; the pager adapter sizes its page array from this
     * length.
     */
    public static JapaneeAlphabel[] gyouRows = {
            JapaneeAlphabel.a_gyou,
            JapaneeAlphabel.ka_gyou,
            JapaneeAlphabel.sa_gyou,
            JapaneeAlphabel.ta_gyou,
            JapaneeAlphabel.na_gyou,
            JapaneeAlphabel.ha_gyou,
            JapaneeAlphabel.ma_gyou,
            JapaneeAlphabel.ya_gyou,
            JapaneeAlphabel.ra_gyou,
            JapaneeAlphabel.wa_gyou
    };

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Positions at or past the adapter's count have no item, so they are logged and
            // ignored.
            if (position >= adapter.getCount()) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() out of position:" + position);
                return;
            }
            SearchIndexContentsItem selectedItem = (SearchIndexContentsItem) adapter.getItem(position);
            if (selectedItem == null) {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() selected no item.");
                return;
            }

            // Only rows whose extra is a SerialsGetItemInfo open products; any other row is logged
            // and ignored.
            Object itemTag = selectedItem.extra;
            if (itemTag != null && itemTag instanceof SerialsConnectTools.SerialsGetItemInfo) {
                SerialsConnectTools.SerialsGetItemInfo getInfo = (SerialsConnectTools.SerialsGetItemInfo)itemTag;
                showProducts(getInfo);
            } else {
                Log.e("PUBLIS", "StoreSearchIndexSeriesListViewonItemClick() selected invalid item.");
            }

        }
    };

    /**
     * Copies this view's error texts into the product screen settings. It then builds the fragment
     * info from the series title, the serial sort orders and a count of 50, and pushes the screen
     * as a child of parentTabs.
     */
    private void showProducts(SerialsConnectTools.SerialsGetItemInfo _info) {
        final StoreConfig.StoreScreenType screenType = StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
        final String contentName = _info.seriesTitle;
        final ServerContentListLoader.SortOrder[] sortOrders = StoreConfig.SERIAL_SORT_ORDERS;

        // コンテンツ一覧表示のエラー情報を補充
        CustomizeSearchSeriesListViewBuildInfo errorInfoSrc = errorInfos;
        StoreProductListView.CustomizeProductListViewInfo customizeInfo = new StoreProductListView.CustomizeProductListViewInfo();
        // Each copy is skipped when its source entry is null; the defaults set by build fill both
        // entries.
        final CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo conErrSrc = errorInfoSrc.connectError;
        if (conErrSrc != null) {
            customizeInfo.setConnectError(conErrSrc.messageId,conErrSrc.errorCode); }
        final CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo noItemSrc = errorInfoSrc.noItemError;
        if (noItemSrc != null) {
            customizeInfo.setNoItemError(noItemSrc.messageId,noItemSrc.errorCode); }

        // 遷移先画面を構築
        StoreViewBuilder.BuildViewInfo fragmentInfo;
        fragmentInfo = StoreProductListView.createFragmentInfo(
                screenType,  contentName, sortOrders, 50, customizeInfo)
                .createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                        downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);

        // テキスト項目にシリーズ名を渡す
        fragmentInfo.text4 = _info.seriesTitle;
        // Any value other than AUTHOR becomes SERIAL_ID, so the default NONE turns into SERIAL_ID.
        // This rewrites the view's own field, so later taps see the changed value.
        if (this.listCreateType != StoreContentsArrayListCreater.ListCreateType.AUTHOR) this.listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
        fragmentInfo.listCreateType = this.listCreateType;

        // parentTabs must be set with setParent before a tap reaches here.
        parentTabs.addChildView(StoreViewBuilder.instance.createView(screenType, fragmentInfo));
    }

    /**
     * The callbacks post every view update through this handler, so those updates run on the main
     * looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public StoreSearchSeriesListAdapter adapter = null;

    public StoreSearchSeriesListViewWithTabs parentTabs;
    /**
     * Holds the row whose name becomes the search word. It must be set before requestAddItem or
     * the pager's first instantiation, because both call toString on it.
     */
    public JapaneeAlphabel contentSortType;

    /** エラー情報 */
    public CustomizeSearchSeriesListViewBuildInfo errorInfos;

    /**
     * Starts as NONE; build overwrites it from the build info.
     */
    public StoreContentsArrayListCreater.ListCreateType listCreateType = StoreContentsArrayListCreater.ListCreateType.NONE;

    /**
     * build applies the build info's settings after construction returns.
     */
    public StoreSearchIndexSeriesListView(final Context _context, final StoreViewBuilder.BuildViewInfo buildInfo) {
        super(_context);

        initLayout(_context);
    }

    public final void initLayout(final Context _context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.store_search_index_serials_listview, null);
        addView(relativeLayout);

        // The shared index list layout provides baseProgressListLayout, and the progress list
        // layout goes inside it.
        FrameLayout baseProgressListLayout = (FrameLayout)relativeLayout.findViewById(R.id.baseProgressListLayout);
        baseProgressListLayout.addView(inflateView(_context, R.layout.search_progress_list));
    }

    /**
     * Non-null while a request is in flight; loadSeries ignores calls until a posted callback sets
     * it back to null.
     */
    public SerialsConnect connect = null;

    /** エラー画面表示中か */
    public boolean errorShown = false;

    /** シリーズをたどるための検索文字列 */
    public List<String> serialIds = null;
    /**
     * Holds every series received across responses and is never cleared, so each refill recomputes
     * from all of them.
     */
    public final List<SerialsConnectTools.SerialsGetItemInfo> fetchedItems = new LinkedList<>();

    @Override
    public void onError(final int errorCode) {
        String maintenanceMessage = null;
        // -24 の場合はサーバーから取得したメッセージを表示する
        if (errorCode == -24) {
            // Any other code leaves the message null, which selects connectError's message
            // resource.
            maintenanceMessage = getMaintenanceMessage();
        }
        final String maintenanceMessageForRunnable = maintenanceMessage;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the detached check, so a new loadSeries can start even after a
                // late callback.
                connect = null;
                // Returns before any adapter use; onDetachedFromWindow sets the adapter to null.
                if (detached) {
                    return;
                }

                hideProgress();

                completeAddListItem(false);

                // If rows are already shown, a failed follow-up request only ends the progress
                // state.
                if (adapter.getCount() != 0) {
                    // エラーが発生したが、一覧表示済みの場合はエラー画面表示しない
                    return;
                }

                errorShown = true;

                // エラーメッセージの取得。
                CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo conErrSrc = errorInfos.connectError;

                // サーバーからのメッセージがあればそれを表示する
                if(maintenanceMessageForRunnable == null || maintenanceMessageForRunnable.equals("")) {
                    showError(conErrSrc.messageId, conErrSrc.errorCode);
                } else {
                    // The server text replaces the message resource, but connectError's error code
                    // is still used.
                    showErrorView(maintenanceMessageForRunnable, conErrSrc.errorCode);
                }

            }
        });
    }

    public final void loadSeries(String _searchName) {
        if (connect != null) {
            return;
        }

        showProgress();

        final LinkedHashMap<String, String> header = new LinkedHashMap<>();
        final String[] appIds = SLIM_CONFIG.APP_IDS;
        connect = SerialsConnect.getInstance();

        // start is itemCount + 1. itemCount rises once per successful response, so the first call
        // passes 1 and the second passes 2.
        int start = itemCount + 1;
        int limit = 50;

        // When serialIds is set, _searchName is ignored and the server is queried by those words
        // instead of the row.
        if (serialIds != null) {
            connect.getSerialsListForAuthors("SHXM07A", header, serialIds, start, limit, this);
        } else {
            connect.getSerialsList("SHXM07A", header, null, null, start, limit, _searchName, this);
        }
    }

    /**
     * サーバから一覧を取得した後の処理。
     * 表示を一覧表示に切り替える。
     *
     * @param items 取得した一覧
     * @param totalCount 総アイテム数
     */
    @Override
    public void onSerialsLoaded(final int resultCode, final List<SerialsConnectTools.SerialsGetItemInfo> items, final int totalCount) {
        // A null list signals failure, so only real lists are accumulated.
        if (items != null) {
            fetchedItems.addAll(items);
        }
        final SearchConfig.SearchType searchType = SearchConfig.SearchType.TITLE;
        // Filtering and sorting by title run over the whole accumulated list before the post.
        final LinkedList filteredItems = SearchUtils.searchSerialItems(searchType, null, fetchedItems, SearchConfig.getComparator(searchType), true);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connect = null;
                if (detached) {
                    return;
                }
                hideProgress();

                // Failure path: the connectError screen appears only while the list is still
                // empty.
                if (items == null) {
                    completeAddListItem(false);

                    if (adapter.getCount() == 0) {
                        // 自動取得追加ではエラー表示を出さない
                        errorShown = true;
                        CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo error = errorInfos.connectError;
                        showError(error.messageId, error.errorCode);
                    }
                    return;
                }

                // Counted only on success, so after a failure the next request repeats the same
                // start.
                itemCount++;
                StoreSearchIndexSeriesListView.this.totalCount = totalCount;

                completeAddListItem(true);

                // A null result leaves the current rows untouched; otherwise the rows are replaced
                // by the full filtered list.
                if (filteredItems != null) {
                    adapter.items.clear();
                    adapter.items.addAll(filteredItems);
                    adapter.notifyDataSetChanged();
                }
                // An empty list after a successful load shows noItemError, not connectError.
                if (adapter.getCount() == 0) {
                    CustomizeSearchSeriesListViewBuildInfo.CustomizeSearchSeriesListErrorInfo error = errorInfos.noItemError;
                    showError(error.messageId, error.errorCode);
                }
            }
        });
    }

    @Override
    public void requestAddItem(ProgressListView.NotifyAddListItemResultListener _listener) {
        this.addItemResultListener = _listener;
        // Enum toString gives the constant's name, for example ka_gyou. loadSeries sends it as the
        // search word unless serialIds is set.
        loadSeries(contentSortType.toString());
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the adapter when the view leaves the window.
        if (adapter != null) {
            adapter = null;
        }
    }

    public void setContenSortType(JapaneeAlphabel _sortType) { contentSortType = _sortType; }
    public void setParent (StoreSearchSeriesListViewWithTabs _parent) { parentTabs = _parent; }

}
