/*
 * Order-check listener that acts only on a successful billing check. It then starts the purchase
 * download for the captured item with all three boolean arguments false and requests a
 * user-dependent contents-list sync. The nested listener given to startPurchaseDownload resets the
 * item's download error and reports the result as handled. The outer method returns false for any
 * other check type or any nonzero result, and true once the download and the sync have been
 * requested.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;

public class StoreUtils$3 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {
    public final MGPurchaseContentsManager val$purchaseManager;
    public final Context val$context;
    public final MGOnlineContentsListItem val$item;
    public final MGTaskManager.ConnectionNotifyListener val$connectionListener;
    public final MGPurchaseContentsManager.PurchaseProcess val$purchaseProcess;
    public final SyncManager val$syncManager;

    public StoreUtils$3(MGPurchaseContentsManager purchaseManager, Context context, MGOnlineContentsListItem item,
                 MGTaskManager.ConnectionNotifyListener connectionListener,
                 MGPurchaseContentsManager.PurchaseProcess purchaseProcess, SyncManager syncManager) {
        this.val$purchaseManager = purchaseManager;
        this.val$context = context;
        this.val$item = item;
        this.val$connectionListener = connectionListener;
        this.val$purchaseProcess = purchaseProcess;
        this.val$syncManager = syncManager;
    }

    @Override
    public boolean onCheckOrder(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
                                List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
        // 決済結果の取得に成功した場合のみ受け取る
        if (MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING != checkOrderType
                || 0 != result) {
            // Nothing is started in this case; for example, a BILLING check with result 1 returns
            // here.
            return false;
        }
        this.val$purchaseManager.startPurchaseDownload(this.val$context, this.val$item, this.val$connectionListener,
                false, false, false, new MGPurchaseContentsManager.OnCheckOrderNotifyListener() {
                    @Override
                    public boolean onCheckOrder(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
                                                List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
                        // Resets the error whatever result or check type arrives, and returns true
                        // in every case.
                        StoreUtils$3.this.val$item.resetDownloadError();
                        return true;
                    }
                }, this.val$purchaseProcess);
        // The sync is requested right after the download is started, without waiting for the
        // nested callback.
        this.val$syncManager.requestSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND);
        return true;
    }
}
