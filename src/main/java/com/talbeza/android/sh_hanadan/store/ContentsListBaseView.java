/*
 * Base for store screens that show a paged list of contents, fetched page by page through a
 * ServerContentListLoader that subclasses supply in createLoader. A load starts from startLoading
 * or loadPage, or from requestAddItem when ProgressListView asks for more rows.
 * onContentListLoaded then filters the returned items, records the paging cursor and appends the
 * items to both contentsList and the adapter, which are kept in step. finishLoading reports the
 * result to a ContentsLoadingListener and to the list view's add-item listener. Selecting a row
 * opens a detail screen as a child view, and StoreCommon notices refresh download state on the
 * main thread. The items, paging cursor and scroll position are saved in a ProductListSavedState
 * and restored from it without a new request.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.store.screen.BaseContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;
import com.talbeza.android.util.ImageViewUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * リスト表示を行うViewの基底クラス
 *
 */
public abstract class ContentsListBaseView extends StoreScreenBaseUseDownloadView
        implements BaseContentListLoader.OnLoadContentListListener,
        ProgressListView.AddListItemListener, ServerContentListLoader.ServerRequestListener {

    /** List生成種別 */
    public StoreContentsArrayListCreater.ListCreateType listCreateType;
    /** LoaderがLoad対象とするリスト */
    public final List<MGLightContentsListItem> contentsList = new ArrayList<>();
    /** ProgressListViewの実体 */
    public ProgressListView listView = null;
    /** エラー画面（通信エラー等）を表示するViewの実体 */
    public View errorView = null;
    /** データローダーのローディングViewの実体 */
    public CustomProgressBarLayout progressLayout = null;
    /** コンテンツリストの情報を表示するViewのAdapter */
    public ContentsListAdapter adapter = null;
    /** タイトル表示Viewの実体 */
    public TextView titleView = null;
    /** 詳細画面のView */
    public ContentsDetailView detailView = null;
    /** 最後に取得したデータセットのカーソル（ページ単位でデータを取得するためのカーソル） */
    public int currentPage = 0;
    /** currentPageの最終ページ情報 */
    public int lastPage = 0;

    public static final int DEFAULT_INDEX = 0;
    /** メインスレッドのHandler */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** APIを使用してリストアイテムを取得するヘルパー */
    public ServerContentListLoader currentLoader = null;
    /**
     * Set by requestAddItem, notified once by finishLoading, then cleared there.
     */
    public ProgressListView.NotifyAddListItemResultListener addItemResultListener = null;
    /** trueの場合はロードをスキップする */
    public boolean cached = false;
    /** タスク完了時に呼ばれるリスナー */
    public ContentsLoadingListener loadingListener = null;
    /** 状態の復元に失敗した際のロードで使うリスナー */
    public ContentsLoadingListener defaultLoadingListener;

    /**
     * StoreCommonからのリスト更新通知を受けるリスナー
     */
    public final StoreCommon.NotifyUpdateListListener updateListListener = new StoreCommon.NotifyUpdateListListener() {
        // Any refresh of the shared item data restarts download observation for this list.
        @Override
        public void onItemsRefreshed() {
            startObservingDownloads();
        }

        @Override
        public void onItemChanged(String contentsId) {
            // Posted to the main looper so the adapter is touched on the main thread whatever
            // thread delivers the notice; the detached check drops updates that land after
            // onDetachedFromWindow has dropped the adapter.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (detached) {
                        return;
                    }
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public boolean isDialogShowing() {
            // Returns the detached flag, so StoreCommon sees true once this view has left the
            // window.
            return detached;
        }

        @Override
        public void onItemNotAvailable(MGLightContentsListItem updatedItem) {
            // 同じコンテンツIDのアイテムに状態を反映する
            for (MGLightContentsListItem listItem : contentsList) {
                // Only the first entry with the same contents ID is updated before the loop stops;
                // later duplicates keep their old status.
                if (listItem.contentsId.equals(updatedItem.contentsId)) {
                    listItem.setContentsStatus(updatedItem.getContentsStatus());
                    break;
                }
            }
            // The adapter holds its own item objects, so the status is copied there too, and the
            // list is redrawn only when a matching row is found.
            for (MGOnlineContentsListItem adapterItem : adapter.items) {
                if (adapterItem.contentsId.equals(updatedItem.contentsId)) {
                    adapterItem.setContentsStatus(updatedItem.getContentsStatus());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public void onItemReset(String contentsId) {
            // Re-checks the whole list after a reset: observation stays on only while some item is
            // still downloading.
            if (shouldObserveDownloads()) {
                startObservingDownloads();
            } else {
                stopObservingDownloads();
            }
        }

        @Override
        public void onListChanged() {
        }

        @Override
        public void onDataCleared() {
        }
    };

    public ContentsListBaseView(Context context) {
        super(context);
    }

    public ContentsListBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onResume() {
        // Lifecycle calls are forwarded to the detail screen only once a row selection has created
        // one.
        if (detailView != null) {
            detailView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The detail view is paused only while a child view is active.
        if (hasActiveChild()) {
            if (detailView != null) {
                detailView.onPause();
            }
        }
    }

    @Override
    public void onStop() {
        if (detailView != null) {
            detailView.onStop();
        }
    }

    @Override
    public void handlePendingBackAction() {
        // 最新のアイテム情報でダウンロードボタンの状態を更新する
        for (MGLightContentsListItem lightItem : contentsList) {
            // Prefers the shared online item for this ID, so the button reflects its latest state;
            // the list's own entry is used when the manager has none, which requires that entry to
            // be an MGOnlineContentsListItem or the cast throws.
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(lightItem.contentsId);
            if (null == item) {
                item = (MGOnlineContentsListItem)lightItem;
            }
            StoreUtils.toggleDownloadAction(item, purchaseContentsManager);
        }
        // The redraw is posted to the main thread after every button is toggled, and it is skipped
        // if the view has detached in the meantime.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (detached) {
                    return;
                }
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean hasPendingBackAction() {
        Iterator<MGLightContentsListItem> iterator = contentsList.iterator();
        while(iterator.hasNext()) {
            MGLightContentsListItem lightItem = (MGLightContentsListItem) iterator.next();
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(lightItem.contentsId);
            if (null == item) {
                item = (MGOnlineContentsListItem)lightItem;
            }
            // Items are looked up the same way as in handlePendingBackAction; returns true at the
            // first item waiting to download, and false for an empty list.
            if (item.getStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldObserveDownloads() {
        // 現在表示しているリストにダウンロード中コンテンツがあるかの判定を行う
        for (MGLightContentsListItem lightItem : contentsList) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(lightItem.contentsId);
            if (null == item) {
                item = (MGOnlineContentsListItem)lightItem;
            }
            // Stops at the first downloading item; with no items, or none downloading, the answer
            // is false.
            if (StoreUtils.isContentsDownloading(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ContentsListAdapterの生成と、Listener設定を行う
     */
    public void setupAdapter() {
        // Each call builds a fresh adapter wired to the row, price, look-inside and cover-scroll
        // listeners defined below; purchaseContentsManager must already be set.
        adapter = new ContentsListAdapter(context, purchaseContentsManager);
        adapter.selectedListener = listSelectedListener;
        adapter.priceButtonListener = priceButtonListener;
        adapter.lookInsideButtonListener = lookInsideButtonListener;
        adapter.scrollListener = coverScrollListener;
        // ProgressListView shows the connection error text when adding items fails; its footer
        // progress bar is turned off, and progressLayout is shown during loads.
        listView.setErrorMessageForFailToAddItem(context.getString(R.string.connect_error_msg));
        listView.setAdapter(adapter);
        listView.setAddListItemListener(this);
        listView.setOnScrollListener(onScrollListener);
        listView.setUseFooterProgressBar(false);
    }

    /**
     * ContentsListAdapter, contentsList内のデータをクリアする
     */
    public void clearList() {
        contentsList.clear();
        // The adapter must already exist (setupAdapter), or reading its items throws.
        List<MGOnlineContentsListItem> items = adapter.items;
        if (items != null) {
            items.clear();
        }
    }

    /**
     * 指定された種別の画面を生成する
     */
    public final StoreScreenBaseView createScreen(StoreConfig.StoreScreenType screenType, Object obj) {
        // The new screen receives the same managers this view holds.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(
                context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager, syncManager,
                coinManager);
        // For the screen type whose ordinal is 4, obj must be an MGOnlineContentsListItem, and its
        // contents ID is passed as text2; for other types obj is ignored.
        if (screenType.ordinal() == 4) {
            MGOnlineContentsListItem item = (MGOnlineContentsListItem)obj;
            info.text2 = item.contentsId;
        }
        return StoreViewBuilder.instance.createView(screenType, info);
    }

    /**
     * @return ローダーのステータス
     */
    public AsyncTask.Status getLoaderStatus() {
        // ローダーまたはタスクがないときは終了済みとする
        if (currentLoader == null) {
            return AsyncTask.Status.FINISHED;
        }
        if (currentLoader.loadTask == null) {
            return AsyncTask.Status.FINISHED;
        }
        // Otherwise returns the running AsyncTask's own status: PENDING, RUNNING or FINISHED.
        return currentLoader.loadTask.getStatus();
    }

    /**
     * BuildViewInfoの設定値をViewに反映
     *
     * @param info 設定値
     */
    public void applyViewInfo(StoreViewBuilder.BuildViewInfo info) {

        // A true flag marks the list as cached, which makes both startLoading and loadPage skip
        // loading.
        cached = info.flag;
        // A null title becomes an empty string.
        String title = (null == info.text4) ? "" : info.text4;
        if (null != titleView) {
            titleView.setText(title);
        }
        containerView = info.viewGroup;

        setManager(
                info.downloadManager, info.fileManager, info.databaseManager,
                info.purchaseContentsManager, info.downloadServiceManager,
                info.taskManager, info.networkConnection, info.accountManager,
                info.syncManager, info.coinManager);

        // Runs after setManager because the adapter is built with purchaseContentsManager.
        setupAdapter();
    }

    @Override
    public boolean hasMoreItems() {
        // A currentPage of 0 means nothing has loaded yet, so more items are always offered; after
        // that, more exist while lastPage exceeds currentPage. For example, lastPage 5 and
        // currentPage 2 give true, while 5 and 5 give false.
        return currentPage == 0 || lastPage > currentPage;
    }

    /**
     * コンテンツリストの取得を開始
     *
     * @param listener
     */
    public void startLoading(ContentsLoadingListener listener) {
        if (cached) {
            // キャッシュ済みの場合はロードをスキップする
            if (listener != null) {
                listener.onLoadSkipped();
            }
            return;
        }
        // Always starts from page 1; the progress layout is shown only when the cache check did
        // not return early.
        loadPage(1, listener);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * ロードタスク終了時の後処理
     * @param success ContentListのロード成否
     */
    public final void finishLoading(boolean success) {
        // A failed load is reported to the loading listener as skipped, not as failed.
        if (!success) {
            if (loadingListener != null) {
                loadingListener.onLoadSkipped();
            }
        }

        // Both listeners are single-use: each is cleared here so a later load cannot notify a
        // caller from an earlier request.
        loadingListener = null;
        if (addItemResultListener != null) {
            addItemResultListener.onAddItemResult(success);
            addItemResultListener = null;
        }
    }

    /**
     * スクロール状態管理：スクロール開始
     */
    public void markScrolling() {
        scrolling = true;
    }

    /**
     * スクロール状態管理：スクロール終了時にリストを再描画する
     */
    public void markScrollIdle() {
        // Leaving the scroll state redraws the rows, so views that checked isScrolling during the
        // scroll now read false.
        scrolling = false;
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ServerContentListLoaderを生成
     * @param position 位置情報
     * @return ServerContentListLoader
     */
    public abstract ServerContentListLoader createLoader(int position);

    /**
     * コンテンツリストの取得：
     * ページ内のアイテムを取りに行くタスクを開始
     *
     * @param pageNumber ページ番号
     * @param listener リスナー
     */
    public void loadPage(int pageNumber, ContentsLoadingListener listener) {
        if (cached) {
            // キャッシュ済みの場合はロードをスキップする
            if (listener != null) {
                listener.onLoadSkipped();
            }
            return;
        }
        // Kept so that onContentListLoaded and finishLoading can report to it.
        loadingListener = listener;
        // If a subclass returns null, no load starts and the listener stays stored.
        currentLoader = createLoader(pageNumber);
        if (currentLoader == null) {
            return;
        }
        // This routes the loader's start and finish notices to onLoadStarted and
        // onLoadFinished.
        currentLoader.requestListener = this;
        currentLoader.startLoadTask(true);
    }

    public void showConnectError() {
        // An image ID of -1 means no image is shown.
        showErrorView(R.string.connect_error_msg, -1);
    }

    /**
     * コンテンツリスト画面にエラーを表示
     * @param resId 表示するエラー文字列のresId
     * @param imageResId ImageViewに表示するImageのresId
     */
    public void showErrorView(int resId, int imageResId) {
        if (null == errorView) {
            return;
        }
        // The error view must contain an error_text TextView; an error_image ImageView is needed
        // only when an image ID other than -1 is given.
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView.findViewById(R.id.error_text)).setText(resId);
        // With -1 the image view is left as it was, so an image shown by an earlier call stays
        // visible.
        if (-1 == imageResId) {
            return;
        }
        ImageView imageView = (ImageView) errorView.findViewById(R.id.error_image);
        imageView.setImageResource(imageResId);
        imageView.setVisibility(View.VISIBLE);
    }
    
    /**
     * 表示リストに項目がない場合のエラー画面を出す
     */
    public void showNoItems() {
        showErrorView(R.string.no_item_found_product_list, -1);
    }

    /**
     * 失敗でロード終了
     */
    @Override
    public void onLoadFinished() {
        // Reports failure only if a loading listener is still stored; finishLoading clears it at
        // the end of onContentListLoaded.
        if (loadingListener != null) {
            loadingListener.onLoadFailed();
        }
    }

    @Override
    public void onLoadStarted() {
    }

    /**
     * adapterにアイテムを追加していく
     * @param newItems 追加されたアイテム
     */
    public void appendAdapterItems(List<MGLightContentsListItem> newItems) {
        // The caller has already extended contentsList; this only feeds the adapter.
        adapter.appendItems(newItems);
    }

    /**
     * loaderでのロード完了時にcallbackされるメソッド。
     * データを手に入れ、ListView系を更新する
     *
     * @param list 取れたデータ
     */
    @Override
    public void onContentListLoaded(BaseContentListLoader.ContentList list) {
        // A result that arrives after detach is dropped, because the adapter and loader references
        // may already be released.
        if (detached) {
            return;
        }

        progressLayout.setVisibility(View.INVISIBLE);
        // Clearing currentLoader lets requestAddItem start the next page.
        currentLoader = null;

        // A null list and a null item list are both treated as a connection failure; the error
        // screen appears only when nothing was loaded earlier, so an already filled list stays
        // visible.
        if (list == null) {
            finishLoading(false);
            if (contentsList.isEmpty()) {
                showConnectError();
            }
            return;
        }
        // The cast requires the loader from createLoader to deliver an ItemBaseContentList.
        ServerContentListLoader.ItemBaseContentList itemBaseList = (ServerContentListLoader.ItemBaseContentList)list;
        //レスポンスの異常
        List<MGLightContentsListItem> newItems = itemBaseList.items;
        if (newItems == null) {
            finishLoading(false);
            if (contentsList.isEmpty()) {
                showConnectError();
            }
            return;
        }
        Date currentDate = new Date();

        // Filters in place: an item stays only if it is available, not hidden, and its sales start
        // date is now or earlier, so an item whose sales start tomorrow is removed. Every item
        // must be an MGOnlineContentsListItem with a non-null salesStartDate.
        Iterator<MGLightContentsListItem> iterator = newItems.iterator();
        while (iterator.hasNext()) {
            // 条件を満たさないアイテムはリストから除く
            MGOnlineContentsListItem item = (MGOnlineContentsListItem) iterator.next();
            if (item.available && !item.hiddenContent && item.salesStartDate.compareTo(currentDate) <= 0) {
                continue;
            }
            iterator.remove();
        }

        // onLoadDataReady fires after filtering but before either list changes.
        if(loadingListener != null){
            loadingListener.onLoadDataReady();
        }

        //ページング情報の記憶
        lastPage = itemBaseList.totalCount;
        // position becomes currentPage, the page requestAddItem advances from; hasMoreItems
        // compares it with the totalCount stored above as lastPage.
        currentPage = itemBaseList.position;

        //Loaderのリストに項目追加
        contentsList.addAll(newItems);
        // adapterのリストにも追加
        appendAdapterItems(newItems);

        if(loadingListener != null){
            loadingListener.onLoadSucceeded();
        }
        // If the whole list is still empty after filtering (for example, every item on page 1 was
        // hidden), the no-items screen appears; otherwise any earlier error screen is hidden.
        if(contentsList.isEmpty()){
            showNoItems();
        }else{
            if(null != errorView) {
                errorView.setVisibility(View.GONE);
            }
        }
        finishLoading(true);
    }

    /**
     * リストへの項目追加が要求された際に呼ばれるメソッド
     */
    @Override
    public void requestAddItem(ProgressListView.NotifyAddListItemResultListener listener) {
        // The listener is stored before the busy check, so if a load is already running, its
        // finishLoading reports to this newest listener.
        addItemResultListener = listener;
        if (currentLoader != null) {
            // Loadタスクが進行中の場合は無視
            return;
        }
        // Asks for the page after the cursor, such as page 3 when currentPage is 2. Unlike
        // loadPage, this leaves loadingListener and the loader's requestListener untouched.
        currentLoader = createLoader(currentPage + 1);
        if (currentLoader == null) {
            return;
        }
        currentLoader.startLoadTask(true);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * アダプタ、リスナ、ローダー等の参照を破棄する
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters from StoreCommon so no further list notices reach this view.
        if (storeCommon != null) {
            storeCommon.mNotifyUpdateList = null;
            storeCommon = null;
        }

        // Releases the detail screen's images before dropping the reference.
        if (detailView != null) {
            ImageViewUtil.releaseImages(detailView);
            detailView = null;
        }
        // Cancels a running load with interruption and drops the loader, so loadPage or
        // requestAddItem will create a new one.
        if (currentLoader != null) {
            if (currentLoader.loadTask != null) {
                currentLoader.loadTask.cancel(true);
            }
            currentLoader.loadTask = null;
            currentLoader = null;
        }
        if (adapter != null) {
            // The adapter is flagged as released, and any dialog it shows is dismissed, before the
            // reference is dropped.
            adapter.released = true;
            if ((adapter.dialog != null) && adapter.dialog.isShowing()) {
                adapter.dialog.dismiss();
            }
            adapter = null;
        }
    }

    /**
     * 価格ボタンが押下されたことを通知するリスナー
     */
    public final StoreCommon.OnPriceButtonClickedListener priceButtonListener = new StoreCommon.OnPriceButtonClickedListener() {
        @Override
        public void onPriceButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType backFrom) {
            // Nothing happens, not even tracking, unless StoreCommon and its price listener are
            // both set.
            if (storeCommon != null && storeCommon.priceButtonListener != null) {
                // ソース分析用計測
                String action = null;
                // The event name depends on the ordinal of the download button state. Ordinal 2
                // gives download when the sub code is "0" or the item is purchased, and purchase
                // otherwise; ordinal 5 gives read; any other state sends no event. The click is
                // forwarded either way.
                switch (item.getDownloadButtonStatus().ordinal()) {
                    case 2:
                        action = item.getSubCode().equals("0") || item.isPurchasedFlag() ? "download" : "purchase";
                        break;
                    case 5:
                        action = "read";
                        break;
                    default:
                        break;
                }
                if (null != action) {
                    AnalyticsConfig.action.trackEvent("list", action, item.contentsId, item.getTitle(), null, null);
                }
                storeCommon.priceButtonListener.onPriceButtonClicked(item, backFrom);
            }
        }
    };

    /**
     * 立ち読みボタンが押下されたことを通知するリスナー
     */
    public final StoreCommon.OnLookInsideButtonClickedListener lookInsideButtonListener = new StoreCommon.OnLookInsideButtonClickedListener() {
        @Override
        public void onLookInsideButtonClicked(MGOnlineContentsListItem item, StoreUtils.ScreenType backFrom) {
            if (storeCommon != null && storeCommon.lookInsideButtonListener != null) {
                // ソース分析用計測
                String action = null;
                // Same scheme for the look-inside button: ordinal 1 gives lookinside, ordinal 5
                // gives read, and other states send no event; the click is still forwarded.
                switch (item.getButtonStatus().ordinal()) {
                    case 1:
                        action = "lookinside";
                        break;
                    case 5:
                        action = "read";
                        break;
                    default:
                        break;
                }
                if (null != action) {
                    AnalyticsConfig.action.trackEvent("list", action, item.contentsId, item.getTitle(), null, null);
                }
                storeCommon.lookInsideButtonListener.onLookInsideButtonClicked(item, backFrom);
            }
        }
    };

    /**
     * 詳細画面を表示
     */
    public final StoreListViewAdapter.OnListSelectedListener listSelectedListener = new StoreListViewAdapter.OnListSelectedListener() {
        @Override
        public void onListSelected(MGOnlineContentsListItem item) {
            // Each selection builds a new detail screen and replaces detailView, which the
            // lifecycle methods and the detach cleanup then use.
            detailView = (ContentsDetailView)createScreen(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, item);
            if ((listCreateType == StoreContentsArrayListCreater.ListCreateType.AUTHOR)
                    || (listCreateType == StoreContentsArrayListCreater.ListCreateType.SERIES)
                    || (listCreateType == StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS)) {
                /** 作家・作品一覧からの詳細画面遷移なので、allSeries/allAuthorは表示しない */
                detailView.contentsDetail.allSeriesEnabled = false;
                detailView.contentsDetail.allAuthorEnabled = false;
                detailView.contentsDetail.allAuthorButton.setVisibility(View.GONE);
                detailView.contentsDetail.setAllSeriesVisibility(View.GONE);
            }
            // The detail view is made visible only when addChildView accepts it.
            if (addChildView(detailView)) {
                detailView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * スクロール中かどうか
     */
    public boolean scrolling = false;

    /**
     * スクロール状態を取得
     */
    public final CoverImageView.ListViewScrollListener coverScrollListener = new CoverImageView.ListViewScrollListener() {
        @Override
        public boolean isScrolling() {
            // Handed to the adapter in setupAdapter so cover image views can query whether a touch
            // scroll is in progress.
            return scrolling;
        }
    };

    /**
     * タッチスクロール中はフラグを立て、IDLEになったらフラグを解除してリストを再描画する
     */
    public final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // A fling keeps the flag set by the touch scroll before it, so the flag stays true
            // until the list becomes idle.
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    markScrollIdle();
                    break;
                case SCROLL_STATE_FLING:
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    markScrolling();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Parcelable snapshot of the list: the paging cursor, the scroll position and the serialized
     * items.
     */
    public static class ProductListSavedState extends BaseSavedState {

        /**
         * Required by the Parcelable contract; createFromParcel reads through the Parcel
         * constructor below.
         */
        public static final Parcelable.Creator<ProductListSavedState> CREATOR = new Parcelable.Creator<ProductListSavedState>() {
            public ProductListSavedState createFromParcel(Parcel in) {
                return new ProductListSavedState(in);
            }

            public ProductListSavedState[] newArray(int size) {
                return new ProductListSavedState[size];
            }
        };

        public final int currentPage;
        public final int lastPage;
        public final int itemCount;
        public final byte[] itemData;
        /**
         * Derived from itemData, and 0 when itemData is null; it is written to the parcel so the
         * reader knows whether bytes follow.
         */
        public final int dataLength;
        public final int firstVisiblePosition;
        public final int firstVisibleTop;

        public ProductListSavedState(Parcelable superState, int currentPage, int lastPage,
                                        int firstVisiblePosition, int firstVisibleTop, int itemCount, byte[] itemData) {
            super(superState);
            this.currentPage = currentPage;
            this.lastPage = lastPage;
            this.firstVisiblePosition = firstVisiblePosition;
            this.firstVisibleTop = firstVisibleTop;
            this.itemCount = itemCount;
            dataLength = (itemData == null) ? 0 : itemData.length;
            this.itemData = itemData;
        }

        public ProductListSavedState(final Parcel in) {
            super(in);
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // without the other corrupts every later field.
            currentPage = in.readInt();
            lastPage = in.readInt();
            firstVisiblePosition = in.readInt();
            firstVisibleTop = in.readInt();
            itemCount = in.readInt();
            dataLength = in.readInt();
            // Bytes are read only when a positive length was written; readByteArray needs an array
            // of the written size, which dataLength provides.
            if (dataLength > 0) {
                itemData = new byte[dataLength];
                in.readByteArray(itemData);
            } else {
                itemData = null;
            }
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentPage);
            out.writeInt(lastPage);
            out.writeInt(firstVisiblePosition);
            out.writeInt(firstVisibleTop);
            out.writeInt(itemCount);
            out.writeInt(dataLength);
            // Mirrors the reader: the byte array is written only when the length is positive.
            if (dataLength > 0 && itemData != null) {
                out.writeByteArray(itemData);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Cleared first so that the fallback startLoading calls below are not skipped because of a
        // cached flag.
        cached = false;
        // A state of another type goes to the superclass, and the list is loaded from page 1 with
        // defaultLoadingListener.
        if (!(state instanceof ProductListSavedState)) {
            Log.e("PUBLIS", "ContentsListBaseView:onRestoreInstanceState state is invalid instance");
            super.onRestoreInstanceState(state);
            startLoading(defaultLoadingListener);
            return;
        }
        ProductListSavedState saved_state = (ProductListSavedState) state;

        super.onRestoreInstanceState(saved_state.getSuperState());

        // 保存されたアイテムデータからリストを復元する
        int count = saved_state.itemCount;
        byte[] data = saved_state.itemData;
        List<MGLightContentsListItem> list = null;
        // purchaseContentsManager reads count items from the stream; an IOException leaves list
        // null, which triggers a fresh load below.
        if (data != null && count >= 1) {
            ByteArrayInputStream byteStream = null;
            ObjectInputStream objectStream = null;
            try {
                byteStream = new ByteArrayInputStream(data);
                objectStream = new ObjectInputStream(byteStream);
                list = purchaseContentsManager.readLightItems(objectStream, count);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each close has its own try, so a failure closing one stream still lets the other
                // be closed.
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (byteStream != null) {
                    try {
                        byteStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // An empty or unreadable snapshot falls back to loading page 1.
        if (list == null || list.isEmpty()) {
            Log.e("PUBLIS", "ContentsListBaseView:onRestoreInstanceState fail to restore content list");
            startLoading(defaultLoadingListener);
            return;
        }

        //ページング情報を復元する
        currentPage = saved_state.currentPage;
        lastPage = saved_state.lastPage;

        // Items go into both contentsList and the adapter, and the list scrolls back to the saved
        // row and pixel offset.
        contentsList.addAll(list);
        adapter.appendItems(list);
        listView.setSelectionFromTop(saved_state.firstVisiblePosition, saved_state.firstVisibleTop);

        // Observation restarts so downloads of the restored items are tracked again.
        startObservingDownloads();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // The scroll position is the first visible row plus its top offset; with no child views
        // the offset is 0.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int firstVisibleTop = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;
        // リストのアイテムをバイト列に書き出す
        byte[] data = null;
        // Items are written one by one with MGLightContentsListItem.writeToStream into the stream
        // that readLightItems restores from; an empty list or an IOException leaves data null.
        if (!contentsList.isEmpty()) {
            ByteArrayOutputStream byteStream = null;
            ObjectOutputStream objectStream = null;
            try {
                byteStream = new ByteArrayOutputStream();
                objectStream = new ObjectOutputStream(byteStream);
                for (MGLightContentsListItem item : contentsList) {
                    MGLightContentsListItem.writeToStream(objectStream, item);
                }
                objectStream.flush();
                data = byteStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (objectStream != null) {
                    try {
                        objectStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (byteStream != null) {
                    try {
                        byteStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // itemCount is always the list size, even when data is null after a write error; restore
        // then sees null data and reloads.
        return new ProductListSavedState(superState, currentPage, lastPage, firstVisiblePosition, firstVisibleTop, contentsList.size(), data);
    }

    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager,
            MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
            MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager,
            NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager,
            CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager,
                downloadServiceManager, taskManager, networkConnection, accountManager, syncManager,
                coinManager);
        // Registers updateListListener on storeCommon after the superclass call; storeCommon must
        // be non-null here, and onDetachedFromWindow removes the registration.
        storeCommon.mNotifyUpdateList = updateListListener;
    }

    /**
     * ロード状態を通知するリスナー
     */
    public interface ContentsLoadingListener {

        /** 取得したデータをリストへ追加する直前 */
        void onLoadDataReady();

        /** 取得したデータのリストへの追加が完了した */
        void onLoadSucceeded();

        /**
         * Called from onLoadFinished when a loading listener is still stored.
         */
        void onLoadFailed();

        void onLoadCancelled();

        /**
         * Called when a load is skipped because the list is cached, and by finishLoading when a
         * load fails.
         */
        void onLoadSkipped();
    }
}
