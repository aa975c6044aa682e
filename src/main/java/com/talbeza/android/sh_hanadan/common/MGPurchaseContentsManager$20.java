/*
 * Supplies the purchase manager's sync hooks: a busy check, a normal sync, and a forced sync. The
 * normal sync stores the listener and asks the network connection to sync. The forced sync
 * requests the user contents list directly and handles the reply in the response handler. The
 * checks take the global read lock and then the update lock, and the forced sync takes the global
 * write lock and then the update lock, before reading whether a contents-list update is running.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.common.connect.UserContentsListConnect;

public class MGPurchaseContentsManager$20 implements MGPurchaseContentsManager.ContentsManagerToolsForSync {
    public final MGPurchaseContentsManager manager;

    public MGPurchaseContentsManager$20(MGPurchaseContentsManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isBusy() {
        // While the connection is suspended, this returns false without taking either lock.
        if (manager.networkConnection.suspended) {
            return false;
        }
        MGContentsManager.globalReadLock.lock();
        try {
            synchronized (manager.updateLock) {
                // Returns true only when no contents-list update is running.
                return !manager.isContentsListUpdating();
            }
        } finally {
            MGContentsManager.globalReadLock.unlock();
        }
    }

    @Override
    public boolean startSync(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener listener) {
        // This listener is what MGPurchaseContentsManagerSyncResultDelivery later calls once and clears.
        manager.contentsSyncResultListener = listener;
        manager.networkConnection.syncContents(true);
        return true;
    }

    @Override
    public boolean startForcedSync(final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener listener) {
        boolean updateLocal;
        MGContentsManager.globalWriteLock.lock();
        try {
            synchronized (manager.updateLock) {
                // When isBusy reports false, because the connection is suspended or an update is
                // running, the listener gets RESULT_NG with a null response and no request is
                // sent.
                if (!isBusy()) {
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result = MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG;
                    listener.onSyncResult(result, null);
                    return false;
                }
                updateLocal = false;
                boolean updating = manager.isContentsListUpdating();
                // With both locks held, the cache is cleared and a start notice is posted only
                // when no update is running. Only in that case does the reply update local data.
                if (!updating) {
                    manager.clearCache();
                    manager.mainHandler.post(new MGPurchaseContentsManagerForcedSyncStartNotifier(this));
                    updateLocal = true;
                }
            }
        } finally {
            MGContentsManager.globalWriteLock.unlock();
        }

        // The request is sent after the locks are released, and its reply is handled with the
        // updateLocal value chosen above.
        new UserContentsListConnect(manager.accountManager, manager.databaseManager2, manager.deviceId)
                .requestUserContentsList(new MGPurchaseContentsManager$20$2(this, updateLocal, listener));
        return true;
    }

    @Override
    public boolean isCancelling() {
        // Same test as isBusy: false while suspended, otherwise true only when no contents-list
        // update is running.
        if (manager.networkConnection.suspended) {
            return false;
        }
        MGContentsManager.globalReadLock.lock();
        try {
            synchronized (manager.updateLock) {
                return !manager.isContentsListUpdating();
            }
        } finally {
            MGContentsManager.globalReadLock.unlock();
        }
    }

}
