/*
 * Runnable that starts the user-dependent contents-list sync, with true as the second argument, on
 * whatever thread runs it; it does the same work as the task that
 * StoreUtilsUserDependSyncCheckOrderListener posts.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class StoreUtilsUserDependSyncRunnable implements Runnable {
    public final SyncManager syncManager;

    public StoreUtilsUserDependSyncRunnable(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void run() {
        this.syncManager.startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
    }
}
