/*
 * Lists authors for one index row, chosen by contentSortType, and fills the list from the server
 * in requests of up to 50. A load starts in loadAuthors, either directly or through requestAddItem
 * from the progress list, and the connect field keeps at most one request in flight. onSuccess and
 * onError prepare their data, then post all view work to the main-thread handler. That work clears
 * connect, stops if the view is detached, and then shows an error screen or refills the adapter
 * with every author fetched so far, filtered and sorted. Tapping an author opens a series list
 * screen through the parent tab container.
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
import com.talbeza.android.sh_hanadan.common.AuthorsConnectTools;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.connect.AuthorsConnect;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class StoreSearchIndexAuthorListView extends BaseSearchProgressView implements AuthorsConnect.GetAuthorsListener {
    /**
     * Registers this view with StoreViewBuilder for the index author list screen type. build gives
     * it the managers, an adapter over the items list and the click handler.
     */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW;
        }

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildInfo) {
            final StoreSearchIndexAuthorListView listView = new StoreSearchIndexAuthorListView(buildInfo.context);
            listView.setManager(buildInfo.downloadManager, buildInfo.fileManager, buildInfo.databaseManager, buildInfo.purchaseContentsManager,
                    buildInfo.downloadServiceManager, buildInfo.taskManager, buildInfo.networkConnection,
                    buildInfo.accountManager, buildInfo.syncManager, buildInfo.coinManager);

            // The adapter must exist before setListAdapter, and the callbacks below read and
            // refill it.
            listView.adapter = new StoreSearchAuthorsListAdapter(listView.context, listView.items);

            listView.setListAdapter(listView.adapter);
            listView.setItemClickListener(listView.itemClickListener);
            return listView;
        }
    };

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
     * Holds one entry per enum value, in declaration order.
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

    /**
     * Holds every author received across all responses and is never cleared, so each refill of the
     * list is computed from the whole set, not just the latest response.
     */
    public final List<AuthorsConnectTools.AuthorsGetItemInfo> fetchedItems = new LinkedList<>();
    public final List<SearchIndexContentsItem> items = new ArrayList<>();

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Positions at or past the adapter's count have no item, so they are logged and
            // ignored.
            if (position >= adapter.getCount()) {
                Log.e("PUBLIS", "StoreSearchIndexAuthorsListViewonItemClick() out of position:" + position);
                return;
            }
            final SearchIndexContentsItem selectedItem = (SearchIndexContentsItem) adapter.getItem(position);
            // A row already flagged selected does not navigate.
            if (selectedItem.selected)
                return;

            // Builds the next screen's info from this view's managers and the series list settings
            // in SearchConfig.
            StoreViewBuilder.BuildViewInfo fragmentInfo = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(context,
                    downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager,
                    networkConnection, accountManager, syncManager, coinManager,
                    SearchConfig.seriesListViewInfo);

            // The author's search word is passed twice: as a one-element list in extra2 and as
            // plain text in text4.
            fragmentInfo.extra2 = Arrays.asList(selectedItem.searchWord);
            // テキスト項目に作家名を渡す
            fragmentInfo.text4 = selectedItem.searchWord;
            // Pushes the new screen as a child of parentTabs, so setParent must be called before
            // any tap.
            parentTabs.addChildView(StoreViewBuilder.instance.createView(
                    StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, fragmentInfo));
        }
    };

    /**
     * The callbacks post every view update through this handler, so those updates run on the main
     * looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public StoreSearchAuthorsListAdapter adapter = null;
    public StoreSearchAuthorsListViewWithTabs parentTabs;
    /**
     * Holds the row to load. It must be set with setContenSortType before requestAddItem, which
     * calls toString on it.
     */
    public JapaneeAlphabel contentSortType;

    public StoreSearchIndexAuthorListView(final Context _context) {
        super(_context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout provides baseProgressListLayout, and the progress list layout is
        // placed inside it.
        RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.store_search_index_serials_listview, null);
        addView(relativeLayout);

        FrameLayout baseProgressListLayout = (FrameLayout)relativeLayout.findViewById(R.id.baseProgressListLayout);
        baseProgressListLayout.addView(inflateView(_context, R.layout.search_progress_list));
    }

    /**
     * Non-null while a request is in flight; loadAuthors ignores calls until a posted callback
     * sets it back to null.
     */
    public AuthorsConnect connect = null;

    /** エラー画面表示中か */
    public boolean showingError = false;

    public final void loadAuthors(final String _gotoGyou) {
        if (connect != null) {
            return;
        }

        showProgress();
        final LinkedHashMap<String, String> header = new LinkedHashMap<>();
        final String[] appIds = SLIM_CONFIG.APP_IDS;
        connect = AuthorsConnect.getInstance();
        // Requests up to 50 authors starting at itemCount + 1, with an empty header map and
        // _gotoGyou passed through. itemCount rises by one per successful response, so the first
        // call passes 1 and the next passes 2.
        connect.getAuthorsList("SHXM07A", "1.2.23",
                header, itemCount + 1, 50, _gotoGyou, this);
    }

    @Override
    public void onError(final int errorCode) {
        String maintenanceMessage = null;
        // -24 の場合はサーバーから取得したメッセージを表示する
        if (errorCode == -24) {
            // Any other code leaves the message null, which selects the generic error string
            // below.
            maintenanceMessage = getMaintenanceMessage();
        }
        final String maintenanceMessageForRunnable = maintenanceMessage;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the detached check, so a new loadAuthors can start even after a
                // late callback.
                connect = null;
                // Returns before any adapter use; onDetachedFromWindow sets the adapter to null.
                if (detached) {
                    return;
                }

                hideProgress();

                // Tells the progress list that this load failed.
                completeAddListItem(false);

                // If rows are already shown, a failed follow-up request only ends the progress
                // state.
                if (adapter.getCount() != 0) {
                    // エラーが発生したが、一覧表示済みの場合はエラー画面表示しない
                    return;
                }

                showingError = true;

                // A null or empty server message falls back to the generic search error string;
                // otherwise the server text is shown as is.
                if(maintenanceMessageForRunnable == null || maintenanceMessageForRunnable.equals("")) {
                    showError(R.string.search_result_get_error, -1);
                } else {
                    showErrorView(maintenanceMessageForRunnable,-1);
                }

            }
        });

    }

    @Override
    public void onSuccess(final int resultCode, final List<AuthorsConnectTools.AuthorsGetItemInfo> items, final int totalCount) {
        // A null list means the request failed: nothing is added, and the runnable below treats it
        // as an error.
        if (items != null) fetchedItems.addAll(items);
        final SearchConfig.SearchType searchType = SearchConfig.SearchType.AUTHOR;
        // Filtering and sorting by author run over the whole accumulated list before the post, so
        // the main thread only swaps in the result.
        final LinkedList filteredItems = SearchUtils.searchAuthorItems(searchType, null, fetchedItems, SearchConfig.getComparator(searchType), true);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connect = null;
                if (detached) {
                    return;
                }
                hideProgress();

                // This is the failure path without a server message. The error screen appears only
                // while the list is still empty.
                if (items == null) {
                    completeAddListItem(false);

                    if (adapter.getCount() == 0) {
                        // 自動取得追加ではエラー表示を出さない
                        showingError = true;
                        showError(R.string.search_result_get_error, -1);
                    }
                    return;
                }

                // Counted only on success, so after a failure the next request repeats the same
                // start.
                itemCount++;
                StoreSearchIndexAuthorListView.this.totalCount = totalCount;

                completeAddListItem(true);

                // Replaces the rows wholesale with the filtered full list rather than appending
                // the new response.
                adapter.items.clear();
                adapter.items.addAll(filteredItems);
                adapter.notifyDataSetChanged();

                // An empty result after a successful load shows the no-results message instead of
                // the error message.
                if (adapter.getCount() == 0) {
                    showError(R.string.search_result_none, -1);
                }
            }
        });
    }

    @Override
    public void requestAddItem(ProgressListView.NotifyAddListItemResultListener _listener) {
        this.addItemResultListener = _listener;
        // The enum does not override toString, so this passes the constant's name, for example
        // ka_gyou.
        loadAuthors(contentSortType.toString());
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
    public void setParent (StoreSearchAuthorsListViewWithTabs _parent) { parentTabs = _parent; }

}
