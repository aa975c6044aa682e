/*
 * Rebuilds the purchase contents list from scratch on the calling thread, but only when the
 * manager is in a state that allows it. It holds the global write lock and then the manager's
 * updateLock for the whole check and update, and releases the write lock in finally even if the
 * update throws. If the state check fails it posts RESULT_NG and changes nothing. Otherwise it
 * clears the cache, deletes the stored list JSON and runs a new UpdateContentsListExecutor
 * synchronously.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGPurchaseContentsManagerContentsListRebuildRunnable implements Runnable {
    public final MGPurchaseContentsManager manager;
    public final MGPurchaseContentsManager.GetConnectionReply reply;
    public final boolean strict;

    public MGPurchaseContentsManagerContentsListRebuildRunnable(MGPurchaseContentsManager manager, boolean strict, MGPurchaseContentsManager.GetConnectionReply reply) {
        this.manager = manager;
        this.strict = strict;
        this.reply = reply;
    }

    @Override // java.lang.Runnable
    public void run() {
        ReentrantReadWriteLock.WriteLock writeLock = MGContentsManager.globalWriteLock;
        writeLock.lock();
        try {
            boolean canUpdate = false;
            synchronized (this.manager.updateLock) {
                // Strict mode demands online, no auth in progress, no list update running and no
                // contents being bought; in non-strict mode isIdle decides.
                if (this.strict) {
                    MGPurchaseContentsManager purchaseManager = this.manager;
                    if (!MGConnectionManager.isOffline() && !purchaseManager.networkConnection.authInProgress && !purchaseManager.isContentsListUpdating() && !purchaseManager.hasBuyingContents()) {
                        canUpdate = true;
                    }
                } else if (MGPurchaseContentsManager.isIdle(this.manager)) {
                    canUpdate = true;
                }
                if (!canUpdate) {
                    Log.e("PUBLIS", "MGPurchaseContentsManager:startUpdateContentsListBySplitOrder() fail condition");
                    MGPurchaseContentsManager.postSyncResult(this.manager, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
                    return;
                }
                this.manager.clearCache();
                MGFileManager.delete(this.manager.contentListJsonPath);
                // The executor gets the same updateLock that is held here, and its run is called
                // while both locks are still held.
                this.manager.updateContentsListExecutor = this.manager.new UpdateContentsListExecutor(null, this.reply, this.manager.updateLock);
                this.manager.updateContentsListExecutor.init(this.manager, this.manager.databaseManager2, this.manager.fileManager, this.manager.networkConnection, this.manager.accountManager);
                this.manager.updateContentsListExecutor.run();
            }
        } finally {
            writeLock.unlock();
        }
    }
}
