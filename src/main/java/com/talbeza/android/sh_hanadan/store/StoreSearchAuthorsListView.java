/*
 * Loads the author list from the server and shows it as a list with a progress indicator.
 * VIEW_BUILDER creates the view, binds an adapter to the shared items list and starts the first
 * request, and requestAddItem asks for more. Each request goes through AuthorsConnect, whose
 * onSuccess or onError callback adds up the results, re-sorts every author received so far and
 * posts the UI update to the main thread. The connect field is non-null while a request is in
 * flight and is cleared on the main thread when the request ends, which gates the next request.
 * Tapping an author opens a series list for that author as a child view.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * サーバーと通信して作者一覧を表示するビュー
 *
 * SearchProgressView (プログレス+作者一覧画面)を構成するビュー
 */
public class StoreSearchAuthorsListView extends BaseSearchProgressView implements AuthorsConnect.GetAuthorsListener {

    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo info) {
            StoreSearchAuthorsListView view = new StoreSearchAuthorsListView(info.context);
            // 必要なManagerを設定
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager,
                    info.networkConnection, info.accountManager, info.syncManager, info.coinManager);

            // The adapter gets the same items list this view holds, so onSuccess can refill it
            // through adapter.items.
            view.adapter = new StoreSearchAuthorsListAdapter(view.context, view.items);
            view.setListAdapter(view.adapter);
            // Itemのクリック時の処理を登録
            view.setItemClickListener(view.itemClickListener);

            // 取得開始
            view.loadAuthors();



            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW;
        }
    };

    public StoreSearchAuthorsListAdapter adapter = null;

    /** 作者一覧の取得結果。取得した作者ごとの情報をこのリストに追加していく。  */
    public final List<AuthorsConnectTools.AuthorsGetItemInfo> itemInfos = new LinkedList<>();

    /** 一覧表示データ  */
    public final List<SearchIndexContentsItem> items = new ArrayList<>();

    // 本Viewのメインスレッドでの実行処理を登録するためのハンドラ
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a request starts and reset to null in both callbacks. While it is non-null,
     * loadAuthors does nothing, so at most one request runs at a time.
     */
    public AuthorsConnect connect = null;

    /**
     * 作者検索一覧
     * @param context : コンテキスト
     */
    public StoreSearchAuthorsListView(Context context) {
        super(context);

        LayoutInflater inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.search_progress_view_layout, null);

        TextView list_title = (TextView)view.findViewById(R.id.search_list_title);
        list_title.setText(R.string.search_category_author);
        addView(view);

        // サブクラスで処理される進行状況付きリストビューを取得
        View listView = inflateView(context, R.layout.search_progress_list);
        view.addView(listView);
    }

    /**
     * 作者情報検索を行う。
     */
    public final void loadAuthors() {
        // すでに通信中である
        if (connect != null) {
            // A call made while a request is in flight is dropped, not queued.
            return;
        }

        // 読み込み開始
        showProgress();
        // サーバーに問い合わせる

        final LinkedHashMap extCodes = new LinkedHashMap<>();
        String[] appIds = SLIM_CONFIG.APP_IDS;
        String appId = "YOUR_APP_ID"; // とりあえず
        String appVersion = "1.2.23"; // とりあえず

        connect = AuthorsConnect.getInstance();

        // itemCount + 1 is sent, and itemCount grows only on success. The first request sends 1,
        // the next one after a success sends 2, and a failed request is retried with the same
        // value.
        connect.getAuthorsList(appId, appVersion, extCodes, itemCount + 1, 100, null, this);

    }


    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions at or beyond getCount() are logged and ignored, since getItem would throw
            // for them.
            if(position >= adapter.getCount()) {
                Log.d("PUBLIS", "StoreSearchAuthorsListView::onItemClick() out of position:" + position);
                return ;
            }

            SearchIndexContentsItem item = (SearchIndexContentsItem) adapter.getItem(position);
            // 何もしない
            if(item.selected){
                // Header rows are skipped; only author rows open a child screen.
                return;
            }else{
                //作者選択で起動
                StoreViewBuilder.BuildViewInfo viewInfo = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(context, downloadManager, fileManager,
                        databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
                        accountManager, syncManager, coinManager, SearchConfig.seriesListViewInfo);

                // The series list receives the author name both as a one-element list in extra2
                // and as text4.
                viewInfo.extra2 = Arrays.asList(item.searchWord);
                viewInfo.text4 = item.searchWord;

                addChildView(StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW, viewInfo));
            }
        }
    };

    @Override
    public void requestAddItem(final ProgressListView.NotifyAddListItemResultListener addResultListener) {
        addItemResultListener = addResultListener;
        // さらに項目を追加のため追加で作者を取得する
        loadAuthors();
    }

    @Override
    public void onError(int resultCode) {
        String message = null;
        // Only result code -24 takes its text from getMaintenanceMessage(); any other code falls
        // back to the generic error string below.
        if (resultCode == -24) {
            message = getMaintenanceMessage();
        }
        final String tmp = message;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the detached check, so a later loadAuthors is never blocked even
                // if this view was detached.
                connect = null;
                if (detached) return;
                hideProgress();
                completeAddListItem(false);
                // The error view appears only when nothing is listed, so earlier results stay
                // visible after a failed extra load.
                if (adapter.getCount() == 0) {
                    if(tmp != null && !tmp.equals("")){
                        showErrorView(tmp, -1);
                    }else{
                        showError(R.string.search_result_get_error, -1);
                    }
                }
            }
        });
    }

    @Override
    public void onSuccess(int resultCode, final List<AuthorsConnectTools.AuthorsGetItemInfo> infos, final int totalFinde) {
        if (infos != null) {
            // Results from every successful request pile up in itemInfos, so each callback sorts
            // the whole set gathered so far, not just this batch.
            itemInfos.addAll(infos);
        }
        // ソートを行う
        final SearchConfig.SearchType searchType = SearchConfig.SearchType.AUTHOR;
        // Sorting runs on the callback's own thread before posting; only the sorted list is handed
        // to the main thread.
        final LinkedList<SearchIndexContentsItem> results = SearchUtils.searchAuthorItems(searchType, null, itemInfos, SearchConfig.getComparator(searchType),false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connect = null;
                if (detached) return;
                hideProgress();
                // A success callback with null infos is handled like an error, except that no
                // maintenance message is checked.
                if (infos == null) {
                    // 取得失敗
                    completeAddListItem(false);
                    if (adapter.getCount() == 0) {
                        showError(R.string.search_result_get_error, -1);
                    }
                } else {
                    // 取得成功
                    ++itemCount;
                    totalCount = totalFinde;
                    completeAddListItem(true);
                    // 作者一覧を表示
                    adapter.items.clear();
                    // The list is cleared and refilled with the full sorted result rather than
                    // appended to, which keeps the whole list in sort order.
                    adapter.items.addAll(results);
                    adapter.notifyDataSetChanged();
                    if (adapter.getCount() == 0) {

                        showError(R.string.search_result_none, -1);
                    }
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(adapter != null) {
            // The adapter reference is dropped after the base class's detach handling; the posted
            // callbacks check detached before they touch the adapter.
            adapter = null;
        }
    }
}
