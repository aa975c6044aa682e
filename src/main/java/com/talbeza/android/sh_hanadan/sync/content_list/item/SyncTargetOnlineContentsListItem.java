/*
 * Wraps the sync tools of the purchase contents manager as a sync target for the two content-list
 * sync types. init takes the tools object from the purchase contents manager. sync checks canSync,
 * sets the volatile syncing flag and starts the tools' sync with a callback. That callback maps
 * each result onto the SyncTargetBase result of the same name, forwards the server response and
 * clears the flag. init has to run before sync, because sync reads toolsForSync.
 */
package com.talbeza.android.sh_hanadan.sync.content_list.item;

import com.talbeza.android.sh_hanadan.bookshelf.ShelfState;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncTargetBase;

public class SyncTargetOnlineContentsListItem implements SyncTargetBase {
    /**
     * Set just before startSync and cleared in its callback, so canSync refuses a second run while
     * one is in flight; volatile so a write from the callback is seen by the thread calling
     * canSync.
     */
    public volatile boolean syncing = false;

    public volatile MGPurchaseContentsManager purchaseContentsManager;
    /**
     * Taken from purchaseContentsManager in init and null before that.
     */
    public volatile MGPurchaseContentsManager.ContentsManagerToolsForSync toolsForSync;

    /**
     * Not needed here: this target cannot be cancelled and canSync does not consult suspension.
     */
    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        // 利用しないので何もしない
    }

    @Override
    public boolean canSync() {
        if (syncing) {
            return false;
        }
        if (ShelfState.isLoaded()) {
            return false;
        }
        return toolsForSync.isBusy();
    }

    @Override
    public boolean isTargetType(SyncConfig.SyncType syncType) {
        return syncType == SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND
                || syncType == SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM;
    }

    /**
     * Not cancellable, so once started a run ends only when the tools' sync calls back.
     */
    @Override public boolean isCancellable() { return false; }
    @Override public int getPriority() { return 0; }
    @Override public boolean isDelayed() { return false; }
    @Override public int getDelayTime() { return 0; }
    @Override public boolean isRetryEnabled() { return false; }
    @Override public int getRetryCount() { return 0; }
    @Override public boolean isPeriodicSync() { return false; }
    @Override public int getPeriodicSyncInterval() { return 0; }

    @Override
    public void init(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
                  MGDatabaseManager databaseManager, MGAccountManager accountManager,
                  NetworkConnection networkConnection, MGDownloadManager downloadManager,
                  MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String deviceId) {
        this.purchaseContentsManager = purchaseContentsManager;
        // Reads the tools through the given manager, so a null purchaseContentsManager throws
        // NullPointerException here.
        this.toolsForSync = this.purchaseContentsManager.toolsForSync;
    }

    /**
     * Ends at once with RESULT_NG_BAD_CONDITION and a null response when canSync is false, for
     * example while an earlier run still has syncing set; otherwise the result arrives later
     * through the startSync callback.
     */
    @Override
    public void sync(final SyncConfig.SyncType syncType, final SyncTargetListener listener) {
        // 同期不可の時は同期に失敗したとして終了する
        if (!canSync()) {
            // 同期条件が悪い
            listener.onResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }

        // Set before startSync, so even a callback that runs straight away ends by clearing it.
        syncing = true;

        toolsForSync.startSync(new MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener() {
            @Override
            public void onSyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result,
                    MGConnectionManager.MGResponse mgResponse) {
                // A result outside these five cases reaches no listener call, though syncing is
                // still cleared below.
                switch (result) {
                    case RESULT_OK:
                        listener.onResult(SyncTargetBase.Result.RESULT_OK, mgResponse);
                        break;
                    case RESULT_OK_NOUPDATE:
                        listener.onResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, mgResponse);
                        break;
                    case RESULT_NG:
                        listener.onResult(SyncTargetBase.Result.RESULT_NG, mgResponse);
                        break;
                    case RESULT_NG_WITH_NETWORK:
                        listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, mgResponse);
                        break;
                    case RESULT_NG_WITH_DATABASE:
                        listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, mgResponse);
                        break;
                }
                // Cleared after the listener call, so a new sync requested from inside onResult
                // still sees syncing as true and is refused.
                syncing = false;
            }
        });
    }
}
