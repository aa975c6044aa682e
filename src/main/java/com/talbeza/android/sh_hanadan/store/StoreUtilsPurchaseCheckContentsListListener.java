/*
 * Callback for a contents-list fetch that continues the purchase flow. Every result first goes to
 * the optional selection listener. A result of 0 then leads to StoreUtils.checkPurchasedContents
 * with the stored item, plan flags, order-check listener and list under the NORMAL purchase
 * process. Any other result applies a download-error action to the item, notifies the optional
 * connection listener and shows a download error dialog.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.List;

public class StoreUtilsPurchaseCheckContentsListListener implements MGTaskManager.GetContentsListConnectionListener {
    public final StoreUtils.SelectContentsListener selectListener;
    public final MGOnlineContentsListItem item;
    public final MGTaskManager.ConnectionNotifyListener connectionListener;
    public final Context context;
    public final MGPurchaseContentsManager purchaseManager;
    public final DownloadPlan plan;
    public final MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener;
    public final List list;

    public StoreUtilsPurchaseCheckContentsListListener(StoreUtils.SelectContentsListener selectListener, MGOnlineContentsListItem item,
                  MGTaskManager.ConnectionNotifyListener connectionListener, Context context,
                  MGPurchaseContentsManager purchaseManager, DownloadPlan plan,
                  MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener,
                  List list) {
        this.selectListener = selectListener;
        this.item = item;
        this.connectionListener = connectionListener;
        this.context = context;
        this.purchaseManager = purchaseManager;
        this.plan = plan;
        this.checkOrderListener = checkOrderListener;
        this.list = list;
    }

    @Override
    public void onContentsListReceived(int result, String errorCode) {
        if (this.selectListener != null) {
            this.selectListener.onSelectionChanged(result);
        }
        if (0 == result) {
            // startDownload and freeSubscription are read from plan, so plan must be non-null
            // whenever the result is 0; the seventh argument is fixed to false.
            StoreUtils.checkPurchasedContents(this.context, this.purchaseManager, this.item, this.connectionListener,
                    this.plan.startDownload, this.plan.freeSubscription, false, this.checkOrderListener,
                    MGPurchaseContentsManager.PurchaseProcess.NORMAL, this.list);
        } else {
            // The error action is applied to the item before the listener and the dialog are
            // notified.
            this.item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
            if (this.connectionListener != null) {
                // Sends 0, the failing result and the item's contents id; the received errorCode
                // is not used anywhere in this method.
                this.connectionListener.onConnectionNotify(0, result, this.item.contentsId, null, null);
            }
            MGDialogManager.showDownloadErrorDialog(this.context, result, null);
        }
    }
}
