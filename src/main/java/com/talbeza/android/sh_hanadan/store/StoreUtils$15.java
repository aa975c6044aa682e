/*
 * Answers a confirmation dialog. A positive answer starts a purchase download for the captured
 * item, and a negative one only clears the item's download error. The constructor stores the
 * manager, context, item, listeners, reload and silent flags and purchase process, so the later
 * answer is acted on with those same arguments.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

public class StoreUtils$15 implements MGDialogManager.TwinBtnAlertDlgListener {
    public final MGPurchaseContentsManager val$purchaseManager;
    public final Context val$context;
    public final MGOnlineContentsListItem val$item;
    public final MGTaskManager.ConnectionNotifyListener val$connectionListener;
    public final boolean val$reload;
    public final boolean val$silent;
    public final MGPurchaseContentsManager.OnCheckOrderNotifyListener val$checkOrderListener;
    public final MGPurchaseContentsManager.PurchaseProcess val$purchaseProcess;

    public StoreUtils$15(MGPurchaseContentsManager purchaseManager, Context context, MGOnlineContentsListItem item,
                  MGTaskManager.ConnectionNotifyListener connectionListener, boolean reload, boolean silent,
                  MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener,
                  MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.val$purchaseManager = purchaseManager;
        this.val$context = context;
        this.val$item = item;
        this.val$connectionListener = connectionListener;
        this.val$reload = reload;
        this.val$silent = silent;
        this.val$checkOrderListener = checkOrderListener;
        this.val$purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // The sixth argument is fixed to true here, while StoreUtils$3 passes false in that
            // position; reload and silent come from the caller.
            this.val$purchaseManager.startPurchaseDownload(this.val$context, this.val$item, this.val$connectionListener,
                    this.val$reload, this.val$silent, true, this.val$checkOrderListener, this.val$purchaseProcess);
        } else {
            // A declined dialog starts nothing, so only the item's error state is reset.
            this.val$item.resetDownloadError();
        }
    }
}
