/*
 * Order-check listener that ignores the result, type and sub-content list it receives. Instead it
 * posts startSync for CONTENTSLIST_USER_DEPEND, with true as the second argument, to
 * StoreUtils.mainHandler, and returns immediately.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;

public class StoreUtilsUserDependSyncCheckOrderListener implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {
    public final SyncManager syncManager;

    public StoreUtilsUserDependSyncCheckOrderListener(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public boolean onCheckOrder(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType type,
                                List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        // Posting instead of calling directly means onCheckOrder returns before the sync starts,
        // whichever thread invoked it.
        StoreUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                StoreUtilsUserDependSyncCheckOrderListener.this.syncManager.startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
            }
        });
        // Returns true on every call, whatever the result value was.
        return true;
    }
}
