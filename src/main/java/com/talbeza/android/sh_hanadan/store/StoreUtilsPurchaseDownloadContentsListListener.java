/*
 * Handles the result of a contents-list request for a single item. It first reports the raw result
 * to an optional selection listener. A nonzero result marks the item with RECEIVE_DOWNLOAD_ERROR,
 * forwards the code and content id to the connection listener, and shows a download error dialog.
 * Result 0 hands off to MGPurchaseContentsManager.startPurchaseDownload with the stored plan
 * flags, order-check listener and purchase process.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

    public class StoreUtilsPurchaseDownloadContentsListListener implements MGTaskManager.GetContentsListConnectionListener{

        public final Context context;
        public final MGPurchaseContentsManager purchaseContentsManager;
        public final DownloadPlan downloadPlan;

        public final MGOnlineContentsListItem item;
        public final StoreUtils.SelectContentsListener selectListener;
        public final MGTaskManager.ConnectionNotifyListener connectionListener;
        public final MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener;
        public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

        public StoreUtilsPurchaseDownloadContentsListListener(StoreUtils.SelectContentsListener selectListener, MGOnlineContentsListItem item,
                            MGTaskManager.ConnectionNotifyListener connectionListener, Context context,
                            MGPurchaseContentsManager purchaseContentsManager, DownloadPlan downloadPlan,
                            MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener,
                            MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
            this.selectListener = selectListener;
            this.item = item;
            this.connectionListener = connectionListener;
            this.context = context;
            this.purchaseContentsManager = purchaseContentsManager;
            this.downloadPlan = downloadPlan;
            this.checkOrderListener = checkOrderListener;
            this.purchaseProcess = purchaseProcess;
        }

        @Override
        public void onContentsListReceived(int result, String lastUpdateDate) {
            if (selectListener != null) {
                // The selection listener is notified on every result, including failures, and
                // before any error handling.
                selectListener.onSelectionChanged(result);
            }

            if (result != 0) {
                // The item's status is updated before the dialog appears, so the list state
                // already shows the failure while the dialog is up.
                item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);

                if (connectionListener != null) {
                    // The connection listener receives the error code and the item's contentsId,
                    // and both trailing arguments are null.
                    connectionListener.onConnectionNotify(0, result, item.contentsId, null, null);
                }
                MGDialogManager.showDownloadErrorDialog(context, result, null);
            } else {
                // The download plan's startDownload and liMode are unpacked here, and the stored
                // checkOrderListener is passed on for the later order check.
                purchaseContentsManager.startPurchaseDownload(context, item, connectionListener, downloadPlan.startDownload,
                        downloadPlan.liMode, false, checkOrderListener, purchaseProcess);
            }
        }

    }
