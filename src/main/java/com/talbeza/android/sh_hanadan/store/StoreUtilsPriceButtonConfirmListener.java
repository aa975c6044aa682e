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

/**
 * Confirmation handler for a price-button action; on yes it repeats the call with the captured
 * arguments.
 */
public class StoreUtilsPriceButtonConfirmListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final Context val$context;
    public final MGOnlineContentsListItem val$item;
    public final MGPurchaseContentsManager val$purchaseManager;
    public final MGDatabaseManager val$databaseManager;
    public final SyncManager val$syncManager;
    public final MGTaskManager.ConnectionNotifyListener val$connectionListener;
    public final DownloadPlan val$plan;
    public final boolean val$forceRefresh;
    public final boolean val$autoStart;
    public final MGFileManager val$fileManager;
    public final boolean val$showDialog;
    public final boolean val$isPurchase;
    public final StoreUtils.StartDownloadResultListener val$downloadResultListener;
    public final MGPurchaseContentsManager.PurchaseProcess val$purchaseProcess;

    public StoreUtilsPriceButtonConfirmListener(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager purchaseManager,
                 MGDatabaseManager databaseManager, SyncManager syncManager,
                 MGTaskManager.ConnectionNotifyListener connectionListener, DownloadPlan plan, boolean forceRefresh,
                 boolean autoStart, MGFileManager fileManager,
                 StoreUtils.StartDownloadResultListener downloadResultListener, boolean showDialog, boolean isPurchase,
                 MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.val$context = context;
        this.val$item = item;
        this.val$purchaseManager = purchaseManager;
        this.val$databaseManager = databaseManager;
        this.val$syncManager = syncManager;
        this.val$connectionListener = connectionListener;
        this.val$plan = plan;
        this.val$forceRefresh = forceRefresh;
        this.val$autoStart = autoStart;
        this.val$fileManager = fileManager;
        this.val$downloadResultListener = downloadResultListener;
        this.val$showDialog = showDialog;
        this.val$isPurchase = isPurchase;
        this.val$purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // Passes every captured value through unchanged, with null in the one slot not
            // captured here.
            boolean isShow = StoreUtils.handlePriceButton(this.val$context, this.val$item, this.val$purchaseManager, this.val$databaseManager,
                    this.val$syncManager, this.val$connectionListener, this.val$plan, this.val$forceRefresh, this.val$autoStart, this.val$fileManager,
                    this.val$downloadResultListener, this.val$showDialog, this.val$isPurchase, null, this.val$purchaseProcess);
            // A result is sent only when handlePriceButton returns true; on false this handler
            // reports nothing.
            if (isShow) {
                StoreUtils.sendDownloadResult(this.val$downloadResultListener, this.val$item, isShow);
            }
        } else {
            // Declining clears the item's download error and reports code 2 to the result
            // listener, if one is set.
            this.val$item.resetDownloadError();
            if (this.val$downloadResultListener != null) {
                this.val$downloadResultListener.onDownloadResult(2, this.val$item);
            }
        }
    }

    /**
     * Cancelling does nothing: the download error stays set and the result listener is not told.
     */
    @Override
    public void onCancel() {
    }
}
