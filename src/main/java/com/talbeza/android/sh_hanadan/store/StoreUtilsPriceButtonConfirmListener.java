/*
 * Holds every argument of a price-button action and replays it once the user answers a
 * confirmation dialog. On a positive answer it calls StoreUtils.handlePriceButton with the stored
 * values and, if that returns true, forwards the result through StoreUtils.sendDownloadResult. On
 * a negative answer it clears the item's download error and sends code 2 to the download result
 * listener when one is set. onCancel does nothing.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class StoreUtilsPriceButtonConfirmListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final Context context;
    public final MGOnlineContentsListItem item;
    public final MGPurchaseContentsManager purchaseManager;
    public final MGDatabaseManager databaseManager;
    public final SyncManager syncManager;
    public final MGTaskManager.ConnectionNotifyListener connectionListener;
    public final DownloadPlan plan;
    public final boolean forceRefresh;
    public final boolean autoStart;
    public final MGFileManager fileManager;
    public final boolean showDialog;
    public final boolean isPurchase;
    public final StoreUtils.StartDownloadResultListener downloadResultListener;
    public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

    public StoreUtilsPriceButtonConfirmListener(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseManager,
                 MGDatabaseManager databaseManager, SyncManager syncManager,
                 MGTaskManager.ConnectionNotifyListener connectionListener, DownloadPlan plan, boolean forceRefresh,
                 boolean autoStart, MGFileManager fileManager,
                 StoreUtils.StartDownloadResultListener downloadResultListener, boolean showDialog, boolean isPurchase,
                 MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.context = context;
        this.item = item;
        this.purchaseManager = purchaseManager;
        this.databaseManager = databaseManager;
        this.syncManager = syncManager;
        this.connectionListener = connectionListener;
        this.plan = plan;
        this.forceRefresh = forceRefresh;
        this.autoStart = autoStart;
        this.fileManager = fileManager;
        this.downloadResultListener = downloadResultListener;
        this.showDialog = showDialog;
        this.isPurchase = isPurchase;
        this.purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // Stored fields go in the order the constructor received them, with null inserted
            // before purchaseProcess; any change to handlePriceButton's parameters must be
            // mirrored here.
            boolean isShow = StoreUtils.handlePriceButton(this.context, this.item, this.purchaseManager, this.databaseManager,
                    this.syncManager, this.connectionListener, this.plan, this.forceRefresh, this.autoStart, this.fileManager,
                    this.downloadResultListener, this.showDialog, this.isPurchase, null, this.purchaseProcess);
            // Only a true return is forwarded, so the value sent is always true; a false return
            // sends nothing from this branch.
            if (isShow) {
                StoreUtils.sendDownloadResult(this.downloadResultListener, this.item, isShow);
            }
        } else {
            this.item.resetDownloadError();
            // The listener is optional; a declined dialog reports code 2 together with the item.
            if (this.downloadResultListener != null) {
                this.downloadResultListener.onDownloadResult(2, this.item);
            }
        }
    }

    /**
     * Empty, so a cancelled dialog leaves the item's error state and the listener untouched,
     * unlike a negative answer.
     */
    @Override
    public void onCancel() {
    }
}
