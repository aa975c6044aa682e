package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.List;

/**
 * Receives the contents-list outcome for one item and either continues to the purchase check or
 * reports a download error.
 */
public class StoreUtilsPurchaseCheckContentsListListener implements MGTaskManager.GetContentsListConnectionListener {
    public final StoreUtils.SelectContentsListener val$selectListener;
    public final MGOnlineContentsListItem val$item;
    public final MGTaskManager.ConnectionNotifyListener val$connectionListener;
    public final Context val$context;
    public final MGPurchaseContentsManager val$purchaseManager;
    public final DownloadPlan val$plan;
    public final MGPurchaseContentsManager.OnCheckOrderNotifyListener val$checkOrderListener;
    public final List val$list;

    public StoreUtilsPurchaseCheckContentsListListener(StoreUtils.SelectContentsListener selectListener, MGOnlineContentsListItem item,
                  MGTaskManager.ConnectionNotifyListener connectionListener, Context context,
                  MGPurchaseContentsManager purchaseManager, DownloadPlan plan,
                  MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener,
                  List list) {
        this.val$selectListener = selectListener;
        this.val$item = item;
        this.val$connectionListener = connectionListener;
        this.val$context = context;
        this.val$purchaseManager = purchaseManager;
        this.val$plan = plan;
        this.val$checkOrderListener = checkOrderListener;
        this.val$list = list;
    }

    @Override
    public void onContentsListReceived(int result, String errorCode) {
        if (this.val$selectListener != null) {
            this.val$selectListener.onSelectionChanged(result);
        }
        // Only a result of 0 goes on to the purchase check, passing the plan's page-based and
        // streaming flags with the normal purchase process.
        if (0 == result) {
            StoreUtils.checkPurchasedContents(this.val$context, this.val$purchaseManager, this.val$item, this.val$connectionListener,
                    this.val$plan.startDownload, this.val$plan.freeSubscription, false, this.val$checkOrderListener,
                    MGPurchaseContentsManager.PurchaseProcess.NORMAL, this.val$list);
        } else {
            // On any nonzero result the item records a download-error event, a set connection
            // listener gets the result for this contents id, and an error dialog is shown.
            this.val$item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
            if (this.val$connectionListener != null) {
                this.val$connectionListener.onConnectionNotify(0, result, this.val$item.contentsId, null, null);
            }
            MGDialogManager.showDownloadErrorDialog(this.val$context, result, null);
        }
    }
}
