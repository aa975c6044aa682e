/*
 * Shows a list of works for a series, an author or a sub-contents parent, and opens a detail
 * screen when a row is tapped. The builder inflates the layout, calls setManager (which registers
 * this view with storeCommon and creates the list creator) and then loadList, which picks a
 * request type from the ListType and enqueues it. The list creator answers through
 * listCreatedListener, which posts the results to this view's handler to build or refill the
 * StoreListViewAdapter and start watching downloads. Visibility and lifecycle callbacks refresh or
 * stop the adapter, and detaching stops the creator thread so late results are dropped.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;

/**
 * シリーズ・作家・サブコンテンツの作品一覧を表示するView。
 */
public class SeriesAuthorListView extends StoreScreenBaseUseDownloadView implements StoreListViewAdapter.OnListSelectedListener,StoreCommon.NotifyUpdateListListener{
    /**
     * 作家検索の検索方法
     */
    public enum SearchWay{
        /**
         * Partial match; the builder picks this whenever it is given an item.
         */
        CONTAINED_SEARCH, // 含有検索
        MATCHED_SEARCH // 完全一致検索
    }

    /**
     * リスト種類
     */
    public enum ListType{
        SERIES_LIST,
        AUTHOR_LIST,
        /**
         * The DISABLE_NEXT_LIST_BUTTON variants get the same title and request as their plain
         * counterparts in this view.
         */
        SERIES_LIST_DISABLE_NEXT_LIST_BUTTON,
        AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON,
        SUBCONTENTS_LIST
    }

    /**
     * Kept with the other load parameters so onDataCleared can replay loadList with the same
     * arguments.
     */
    public SearchWay searchWay = SearchWay.CONTAINED_SEARCH;
    public StoreListViewAdapter adapter;
    /**
     * Latest results from the list creator; null until the first result, and read by
     * hasPendingBackAction, shouldObserveDownloads and onItemReset.
     */
    public List<StoreListViewAdapter.ContentIdWithIndex> contentIds;
    public ContentsDetailView detailView = null; // この画面で表示しているContentsDetailView。
    /**
     * Created in setManager and set to null on detach; the listener below drops any result once it
     * is null.
     */
    public StoreContentsArrayListCreater listCreater;
    public StoreListView listView;
    public String keyword;
    public String subTitle;
    public ListType listType;
    /**
     * Created with the view, so posted runnables run on the looper of the thread that constructed
     * it.
     */
    public final Handler handler = new Handler();

    /**
     * Called by the list creator when a request finishes; the creator thread is stopped as soon as
     * a result arrives.
     */
    public final StoreContentsArrayListCreater.ContentsListCreatedListener listCreatedListener = new StoreContentsArrayListCreater.ContentsListCreatedListener(){
        @Override
        public void onContentsListCreated(StoreContentsArrayListCreater.ListCreateType type, Object param, final List<StoreListViewAdapter.ContentIdWithIndex> items) {
            if (detached || listCreater == null) return;
            listCreater.stopThread();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Detach is checked again because it can happen between posting and running.
                    if (detached) return;
                    contentIds = items;
                    // Null or empty results show the no-results message instead of a list.
                    if (contentIds != null && !contentIds.isEmpty()) {
                        if (listView == null) return;
                        listView.setEnabled(true);
                        listView.setDividerHeight(1);
                        // The first result creates the adapter and wires its listeners; later
                        // results, such as those after onDataCleared, reuse it through setItems.
                        if (adapter == null) {
                            adapter = new StoreListViewAdapter(context, R.layout.store_listitem,
                                    contentIds, fileManager, purchaseContentsManager);
                            listView.setAdapter(adapter);
                            adapter.listSelectedListener = SeriesAuthorListView.this;
                            // Without storeCommon the price and look-inside listeners stay unset
                            // and download watching is not started for this result.
                            if (storeCommon == null) return;
                            adapter.priceButtonListener = storeCommon.priceButtonListener;
                            adapter.lookInsideButtonListener = storeCommon.lookInsideButtonListener;
                        }
                        else {
                            listView.setAdapter(adapter);
                            adapter.setItems(contentIds);
                        }
                        // Starts watching download state now that rows exist.
                        startObservingDownloads();
                    }
                    else {
                        StoreUtils.showMessageList(context, listView, context.getString(R.string.search_result_none));
                    }
                }
            });
        }
    };

    public SeriesAuthorListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Viewの表示を開始します。
     */
    @Override
    public void onResume(){
        // 表示中の場合のみ処理。非表示の場合は何もしない。
        if(getVisibility() != View.VISIBLE) return;
        refreshAdapter();
    }

    /**
     * Viewの表示を終了します。
     */
    @Override
    public void onPause(){
        // While a child detail view is active it receives the pause; otherwise this list's adapter
        // is refreshed.
        if(hasActiveChild()){
            detailView.onPause();
        }else{
            refreshAdapter();
        }
    }

    /**
     * Viewの停止処理をします。
     */
    @Override
    public void onStop(){
        stopAdapter();
        if(detailView != null){
            detailView.onStop();
        }
    }

    /**
     * ダウンロードの状態が変更されたときの処理
     */
    @Override
    public void handlePendingBackAction() {
        // Toggles the waiting download through StoreUtils, then redraws the rows through the
        // handler.
        StoreUtils.toggleDownloadAction(null, purchaseContentsManager);
        notifyAdapterChanged();
    }

    @Override
    public boolean hasPendingBackAction() {
        // True when any loaded content is waiting to download; contentIds is passed as is, so it
        // may be null before the first result.
        return StoreUtils.hasDownloadWaiting(contentIds);
    }

    /**
     * Contentsデータを所持しているかどうかで、このViewが新たにダウンロードの状態変更を監視すべきかどうかを判断します。
     */
    @Override
    public boolean shouldObserveDownloads() {
        return StoreUtils.hasDownloadingContents(contentIds);
    }

    /**
     * Viewを読み込みます。
     */
    public final void loadList(String key, ListType type , SearchWay way, String title){
        // Stored so onDataCleared can reload with the same values.
        this.listType = type;
        this.searchWay = way;
        this.subTitle = title;
        keyword = key;
        // The layout must already be inflated, and setManager must have run first, because
        // listCreater is created there.
        TextView title2 = (TextView)findViewById(R.id.series_authors_title);
        listView = (StoreListView) findViewById(R.id.series_author_list_view);
        // The title follows the list type; sub-contents lists use a fixed title here and pass
        // subTitle only as the request label.
        if(isSeriesList(listType)){
            title2.setText(context.getString(R.string.series_list));
        }else if(type == ListType.AUTHOR_LIST || type == ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON){
            title2.setText(context.getString(R.string.authors_list));
        }else if(isSubContentsList(type)){
            title2.setText(context.getString(R.string.sub_contents_list_title));
        }
        // A null keyword makes no request and shows the no-results message directly.
        if(keyword != null) {
            if(isSeriesList(listType)){
                // Series lists request a serial tag group with bulk buying, sorted by the serial
                // comparator.
                listCreater.enqueueRequest(StoreContentsArrayListCreater.ListCreateType.TAGGROUP_WITH_BULK_BUYING, 0, null,
                        SLIM_CONFIG.TagGroupType.SERIAL, keyword, null, StoreUtils.getSortComparator(SLIM_CONFIG.TagGroupType.SERIAL, null),
                        listCreatedListener, context.getResources().getString(R.string.several_title));
            }else if(isSubContentsList(type)){
                // Here the keyword is the item's contents id when the builder had an item, and
                // subTitle is the label.
                listCreater.enqueueRequest(StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS, 0, null,
                        null,keyword,null,null,
                        listCreatedListener, subTitle);
            }else {
                // Author lists fall through to a keyword search sorted by the default contents
                // comparator.
                listCreater.enqueueRequest(StoreContentsArrayListCreater.ListCreateType.SEARCH, 5, keyword,
                        null, null, null, StoreConfig.DEFAULT_CONTENTS_COMPARATOR, listCreatedListener, keyword);
            }
        }else{
            StoreUtils.showMessageList(context, listView, context.getString(R.string.search_result_none));
        }
        // Goes through the overridden setVisibility, so the adapter is refreshed as well.
        setVisibility(View.VISIBLE);
    }

    public final boolean isSeriesList(ListType type){
        return ((type == ListType.SERIES_LIST) || (type == ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON));
    }

    public final boolean isSubContentsList(ListType type){
        return type == ListType.SUBCONTENTS_LIST;
    }

    /**
     * アダプタを更新します。
     */
    public final void refreshAdapter(){
        // Both steps are skipped until the first result has created the adapter.
        if(adapter != null){
            adapter.refresh();
        }
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * アダプタを停止します。
     */
    public final void stopAdapter(){
        if(adapter != null){
            adapter.reset();
        }
    }

    /**
     * アダプタに紐づく表示データが変更されたことを通知します。
     */
    public final void notifyAdapterChanged(){
        // Posted so callers on any thread can request a redraw; the null check runs when the post
        // executes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

	@Override
	public void onItemsRefreshed() {
        // Fired after the adapter has re-read its items.
        startObservingDownloads();
	}

    @Override
    public void onItemNotAvailable(MGLightContentsListItem item) {
    }

    @Override
    public void onListChanged() {
        notifyAdapterChanged();
    }

    @Override
    public void onItemReset(String contentId) {
        // Stops watching, and also unregisters the purchase-manager observer once no loaded
        // content is still downloading.
        stopObservingDownloads();
        if(! StoreUtils.hasDownloadingContents(contentIds)){
            purchaseContentsManager.deleteObserver(observer);
        }
    }

    @Override
    public void onDataCleared() {
        // Rebuilds the list with the stored parameters; the existing adapter is reused when the
        // new result arrives.
        loadList(keyword,listType,searchWay,subTitle);
    }

    @Override
    public void onItemChanged(String contentsId) {
        notifyAdapterChanged();
    }

    @Override
    public boolean isDialogShowing() {
        // Reports the detached flag.
        return detached;
    }

    /**
     * Viewが開放されるときの処理
     */
    @Override
    public void onDetachedFromWindow() {
        // Stops the creator thread and clears the reference before the base detach, so pending
        // results stop at the listener's null check.
        stopAdapter();
        if(listCreater != null) {
            listCreater.stopThread();
            listCreater = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * 表示・非表示を切り替えるときの処理
     *
     * @param visibility	表示・非表示いずれか
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Refreshes the adapter when the window becomes visible and stops it otherwise, matching
        // setVisibility.
        super.onWindowVisibilityChanged(visibility);
        // 表示時・非表示時で処理を分ける
        if(visibility == View.VISIBLE){
            refreshAdapter();
        }
        else{
            stopAdapter();
        }
    }

    @Override
    public void onListSelected(MGOnlineContentsListItem item) {
        // Builds a detail view for the tapped item's contents id, handing it this view's managers.
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager,
                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
                accountManager, syncManager, coinManager);
        buildViewInfo.text2 = item.contentsId;
        detailView = (ContentsDetailView)StoreViewBuilder.instance.createView(
                StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, buildViewInfo);
        ContentsDetailView.ContentsDetail matcher = detailView.contentsDetail;
        // Disables and hides the all-authors and all-series shortcuts in a detail view opened from
        // this list.
        matcher.allAuthorEnabled = false;
        matcher.allSeriesEnabled = false;
        matcher.allAuthorButton.setVisibility(View.GONE);
        detailView.contentsDetail.setAllSeriesVisibility(View.GONE);

        // The child is shown and this list's adapter stopped only when it is added; otherwise the
        // list stays active.
        if(addChildView(detailView)){
            detailView.setVisibility(View.VISIBLE);
            stopAdapter();
        }
    }
    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
                           MGTaskManager taskManager,NetworkConnection connection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager,downloadServiceManager, taskManager,connection, accountManager, syncManager, coinManager);

        // Registers this view as storeCommon's update-list receiver, then creates the list creator
        // that loadList needs.
        storeCommon.mNotifyUpdateList = this;
        listCreater = new StoreContentsArrayListCreater(this.purchaseContentsManager, context);
    }

    @Override
    public void setVisibility(int visibility) {
        // Every visibility change, including the one at the end of loadList, refreshes or stops
        // the adapter.
        super.setVisibility(visibility);

        // 表示時・非表示時で処理を分ける
        if(visibility == View.VISIBLE){
            refreshAdapter();
        }
        else{
            stopAdapter();
        }
    }

    /**
     * Builder registered for the series, author and sub-contents list screen.
     */
    public static final StoreViewBuilder.ViewBuilder authorListViewBuilder = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            LayoutInflater inflater = (LayoutInflater)buildViewInfo.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout root must be this class, since it is cast directly.
            SeriesAuthorListView view = (SeriesAuthorListView)inflater.inflate(R.layout.series_author_contents_list, null);
            // setManager has to run before loadList, which uses listCreater.
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager,
                    buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager,
                    buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager,
                    buildViewInfo.syncManager, buildViewInfo.coinManager);

            MGOnlineContentsListItem item = buildViewInfo.item;
            if(item != null){
            	String keyword = null;
                ListType type = buildViewInfo.listType;
                SearchWay searchWay = SearchWay.CONTAINED_SEARCH; // シリーズ・作家・サブコンテンツ一覧のコンテンツの中からの検索は含有検索のみ。
                // The keyword comes from the item: thumbnail key for series, sort subtitle for
                // authors, contents id for sub-contents; any other type leaves it null, which
                // shows the no-results message.
                if(view.isSeriesList(type)){
                    keyword = item.getThumbnailKey();
                }else if(type == ListType.AUTHOR_LIST || type == ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON){
                    keyword = item.getSortSubtitle();
                }else if(view.isSubContentsList(type)){
                    keyword = item.contentsId;
                }

                view.loadList(keyword, type , searchWay, item.getTitle());
            }
            else{
                // Without an item the keyword, list type and search way come straight from
                // buildViewInfo, with no subtitle.
                view.loadList(buildViewInfo.keyword2, buildViewInfo.listType, buildViewInfo.searchWay, null);
            }
            return view;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW;
        }
    };
}
