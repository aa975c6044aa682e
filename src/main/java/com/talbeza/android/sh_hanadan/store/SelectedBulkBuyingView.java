/*
 * Shows the bulk-buying screen for one parent item by hosting a child list of that item's
 * sub-contents. The static viewBuilder inflates the view, passes it the managers (which registers
 * it as storeCommon's update listener) and resolves the parent item from MGContentsManager or, if
 * it is not cached, through GetItemFromServerTask. showSubContentsList then builds the child list
 * and attaches it through addChildView. Update callbacks are posted to uiHandler and forwarded to
 * the child's updateListListener. detached2, guarded by lock, is set once on detach, after which
 * several entry points return early.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_hanadan.R;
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
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;

/**
 * 選択まとめ買い画面
 */
public class SelectedBulkBuyingView extends StoreScreenBaseUseDownloadView implements StoreCommon.NotifyUpdateListListener {
    /**
     * Written by the builder under lock but read elsewhere without it, so volatile makes the
     * latest value visible; it is set to null on detach.
     */
    public volatile String contentsId;
    /**
     * Set only when the parent item was not cached and has to be fetched from the server.
     */
    public GetItemFromServerTask getItemTask;
    /**
     * Holds the most recent child list built by showSubContentsList.
     */
    public StoreScreenBaseView subContentsView = null;
    /**
     * Becomes true exactly once, in onDetachedFromWindow; every read and write happens under lock.
     */
    public boolean detached2 = false;
    public final Object lock = new Object();
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the view, so the
     * runnables posted below run on that thread.
     */
    public final Handler uiHandler  = new Handler();
    /**
     * Assigned only by showSubContentsList. Until a child list has been built it stays null, and
     * the runnables below skip the update.
     */
    public SelectedSubContentsListView.UpdateListListener updateListListener = null;

    public SelectedBulkBuyingView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * LayoutInflater uses this constructor when the builder inflates
     * R.layout.selected_bulk_buying_view.
     */
    public SelectedBulkBuyingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * The resume, stop and data-cleared hooks have empty bodies, so this screen does nothing at
     * those points.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDataCleared() {
    }

    @Override
    public void onPause() {
        hasActiveChild();
    }

    /**
     * Does nothing after detach or when the parent item is no longer cached; otherwise it hands
     * the item to StoreUtils to toggle its download.
     */
    @Override
    public void handlePendingBackAction() {
        synchronized (lock){
            if (detached2){
                return;
            }
        }
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item == null) {
            return;
        }
        StoreUtils.toggleDownloadAction(item, purchaseContentsManager);
    }


    /**
     * True only while the view is attached and the parent item's status is DOWNLOAD_WAITING, which
     * is the case handlePendingBackAction acts on.
     */
    @Override
    public boolean hasPendingBackAction() {
        synchronized (lock) {
            if (detached2) {
                return false;
            }
        }
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        return item != null && item.getStatus() == ContentsListStatus.ContentsStatus.DOWNLOAD_WAITING;
    }

    /**
     * Asks for download observation only while the view is attached and StoreUtils reports the
     * parent item as downloading.
     */
    @Override
    public boolean shouldObserveDownloads() {
        synchronized (lock){
            if (detached2){
                return false;
            }
        }
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        return item != null && StoreUtils.isContentsDownloading(item);
    }


    @Override
    public boolean addChildView(StoreScreenBaseView waitingView) {
        boolean pageLeft = this.mSelected;
        // Refuses the child when mReady is set without pageLeft.
        if (mReady && !pageLeft){
            Log.w("PUBLIS", "SelectedBulkBuyingView:addChildViewInfo page is left");
            return false;
        }
        // The child is stopped before being rejected because it will not be attached anywhere.
        if (!isCurrentTop()){
        	Log.e("PUBLIS","SelectedBulkBuyingView:addChildViewInfo error end");
            waitingView.onStop();
            return false;
        }
        ViewGroup currentView;
        // The target container is containerView when one is set; otherwise the parent, if that is
        // a StoreScreenBaseView; otherwise this view.
        if (this.containerView == null) {
            currentView = (ViewGroup) getParent();
            if (!(currentView instanceof StoreScreenBaseView)) {
                currentView = this;
            } 
        } else {
            currentView = this.containerView;
        }
        // When the container is this view, the lookup finds the inner layout that initLayout
        // added.
        RelativeLayout rl = (RelativeLayout) currentView.findViewById(R.id.selected_bulk_buing_view);
        rl.addView(waitingView);
        return true;
    }

    /**
     * サブコンテンツ一覧の子画面を表示する
     * @param item 親となるMGOnlineContentsListItem
     */
    public final void showSubContentsList(final MGOnlineContentsListItem item) {
        synchronized (lock) {
            if (detached2) {
                return;
            }
        }
        // This instance is used only for its updateListener. The displayed child is built
        // separately by createView below.
        SelectedSubContentsListView subContentsListView = new SelectedSubContentsListView(context);
        updateListListener = subContentsListView.updateListener;

        // These are static, so they are set before createView builds the child that reads them,
        // and a later call overwrites them for every instance.
        SelectedSubContentsListView.subContentsTitle = item.getTitle();
        SelectedSubContentsListView.purchaseContentsManager2 = purchaseContentsManager;

        // サブコンテンツリスト
        StoreViewBuilder.BuildViewInfo childViewInfo = new SelectedSubContentsListView.SubContentsListViewBuildInfo(context,
                downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, item.getContentsId(), 200);
        // Together these two settings make the builder produce a sub-contents listing for the
        // given parent id.
        childViewInfo.listCreateType = StoreContentsArrayListCreater.ListCreateType.SUB_CONTENTS;
        childViewInfo.listType = SeriesAuthorListView.ListType.SUBCONTENTS_LIST;
        subContentsView = StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW, childViewInfo);

        // The child is made visible only when addChildView accepted and attached it.
        if (addChildView(subContentsView)) {
            subContentsView.setVisibility(VISIBLE);
        }
    }

    /**
     * Inflates the inner layout with no parent, shows its selected_bulk_buing_view and adds the
     * result to this view, which gives addChildView its target.
     */
    public final void initLayout() {
    	RelativeLayout staticSource = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.inside_selected_bulk_buying_view, null);
        View currentView = staticSource.findViewById(R.id.selected_bulk_buing_view);
        currentView.setVisibility(VISIBLE);
        this.addView(staticSource);
    	return;
    }
    
    /**
     * storeCommon's refresh and reset callbacks start and stop download observation respectively.
     */
    @Override
    public void onItemsRefreshed() {
        startObservingDownloads();
        return;
    }

    @Override
    public void onItemReset(String contentsId) {
    	stopObservingDownloads();
    }

    /**
     * The contentsId argument shadows the field and is not used, so any item change refreshes the
     * whole child list. The checks run inside the runnable because the view may detach, or still
     * have no child, between post and run.
     */
    @Override
    public void onItemChanged(String contentsId) {    	
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (detached || updateListListener == null){
                            return;
                        }
                        updateListListener.onListUpdate();
                    }
                }
        		);
    	return;
    }

    @Override
    public void onItemNotAvailable(MGLightContentsListItem item) { 	
    	//未使用
    	return;
    }

    /**
     * Runs the same deferred list refresh as onItemChanged.
     */
    @Override
    public void onListChanged() {
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (detached || updateListListener == null){
                            return;
                        }
                        updateListListener.onListUpdate();
                    }
                }
        		);
    	return;        
    }
    

    
    @Override
    public boolean isDialogShowing(){

    	// Returns the inherited detached flag as the dialog state.
    	return detached;
    }
    
    @Override
    public void onDetachedFromWindow() {
        // A second detach returns here without repeating the teardown and without calling super.
        synchronized (lock){
            if (detached2){
                return;
            }
        }

        // Unregisters the listener that setManager installed, so storeCommon stops calling back
        // into a detached view.
        if (storeCommon != null){
            storeCommon.mNotifyUpdateList = null;
            storeCommon = null;
        }
        
        MGOnlineContentsListItem thisItem = StoreUtils.getCurrentItem();
        // If the builder received no id, contentsId is null, equals returns false, and the shared
        // current item is left as it is.
        if (thisItem != null && thisItem.contentsId.equals(contentsId)){
            StoreUtils.setCurrentItem(null);
        }
        // Once this flag is set, the lock-guarded checks elsewhere make those methods return
        // early.
        synchronized (lock){
            this.detached2 = true;
        }
        //ImageViewに積まれたBitmapを解放する
        ImageViewUtil.releaseBitmaps(this);

        MGContentsManager.getOnlineItem(contentsId);
        contentsId = null;
        super.onDetachedFromWindow();
    }    
    

    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        // Requires storeCommon to be non-null once super.setManager returns; this view then
        // receives storeCommon's list and item callbacks.
        storeCommon.mNotifyUpdateList = this;
    }

    /**
     * Factory for the SELECTED_BULK_BUYING screen type; build returns the view even when no child
     * list can be shown.
     */
    public final static StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SELECTED_BULK_BUYING;
        }

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildInfo) {
            LayoutInflater inflater = (LayoutInflater) buildInfo.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final SelectedBulkBuyingView view = (SelectedBulkBuyingView) inflater.inflate(R.layout.selected_bulk_buying_view, null);
            view.setManager(buildInfo.downloadManager, buildInfo.fileManager, buildInfo.databaseManager, buildInfo.purchaseContentsManager, buildInfo.downloadServiceManager, buildInfo.taskManager, buildInfo.networkConnection, buildInfo.accountManager, buildInfo.syncManager, buildInfo.coinManager);
            final String contentsId = buildInfo.text2;
            // The detached2 check, the contentsId assignment and the cache lookup all happen under
            // lock.
            synchronized (view.lock) {
                // With no id, the screen is returned empty and has no child list.
                if (contentsId == null || view.detached2) {
                    return view;
                }
                view.contentsId = contentsId;
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                if (item == null) {
                    // The cast needs view.context to be an Activity. The callback runs later, and
                    // showSubContentsList checks detached2 again at that point.
                    view.getItemTask = new GetItemFromServerTask((Activity) view.context, contentsId, view.purchaseContentsManager, new GetItemFromServerListener() {
                        @Override
                        public void onItemFetched(MGOnlineContentsListItem fetchItem) {
                            if (fetchItem == null) {
                                Log.e("PUBLIS", "SelectedBulkBuyingView:generateDetailScreen() item is null.");
                                return;
                            }
                            view.showSubContentsList(fetchItem);
                        }
                    });
                    view.getItemTask.execute();
                } else {
                    // This runs while lock is held; showSubContentsList takes the same monitor
                    // again, which Java allows because monitors are reentrant.
                    view.showSubContentsList(item);
                }
            }
            return view;
        }
    };
}
