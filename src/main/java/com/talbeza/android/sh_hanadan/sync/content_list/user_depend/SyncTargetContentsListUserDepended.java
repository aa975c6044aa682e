/*
 * Adapts the purchase-contents manager's forced contents sync to the SyncTargetBase contract for
 * the CONTENTSLIST_USER_DEPEND type. initialize must run first: it stores the manager and its
 * toolsForSync helper, which canSync and startSync both read. startSync starts the forced sync
 * only when the helper's isBusy() returns true, and turns each result of that sync into the
 * SyncTargetBase result of the same name. Retry, interval sync and auto start are all disabled,
 * with every count, timeout and delay set to zero.
 */
package com.talbeza.android.sh_hanadan.sync.content_list.user_depend;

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

/**
 * UserDependedなContentsListの同期対象（SyncBase）
 */
public class SyncTargetContentsListUserDepended implements SyncTargetBase {

    /**
     * Set by initialize and null until it runs.
     */
    public volatile MGPurchaseContentsManager purchaseContentsManager;
    /**
     * Helper read from purchaseContentsManager.toolsForSync; the start check and the forced sync
     * itself both go through it.
     */
    public volatile MGPurchaseContentsManager.ContentsManagerToolsForSync contentsManagerTools;

    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        // nop.
    }

    @Override
    public void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager, MGAccountManager accountManager, NetworkConnection networkConnection, MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String userId) {
        this.purchaseContentsManager = purchaseContentsManager;
        // Reading toolsForSync here means a null purchaseContentsManager throws during initialize,
        // not at the first sync.
        this.contentsManagerTools = this.purchaseContentsManager.toolsForSync;
    }

    @Override
    public boolean resetSyncDates() {
        // This target stores no sync dates, so there is nothing to reset and it reports false.
        return false;
    }

    @Override
    public boolean isIntervalSyncEnabled() {
        return false;
    }

    @Override
    public boolean isTargetType(SyncConfig.SyncType type) {
        // Only CONTENTSLIST_USER_DEPEND is handled by this target; every other type is rejected.
        return type == SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND;
    }

    @Override
    public int getMaxRetryCount() {
        // With retry disabled the retry count is 0, and the timeout, interval and auto-start delay
        // below are 0 as well.
        return 0;
    }

    @Override
    public int getSyncTimeout() {
        return 0;
    }

    @Override
    public int getSyncInterval() {
        return 0;
    }

    @Override
    public boolean canSync() {
        // Uses the same isBusy() check as startSync, so a true result here means startSync will
        // start the forced sync instead of reporting RESULT_NG_BAD_CONDITION.
        return contentsManagerTools.isBusy();
    }

    @Override
    public boolean isRetryEnabled() {
        return false;
    }

    @Override
    public boolean isAutoStartEnabled() {
        return false;
    }

    @Override
    public void startSync(SyncConfig.SyncType type, final SyncTargetBase.SyncTargetListener listener) {
        if (contentsManagerTools.isBusy()) {
            // The listener is called from this callback, so startSync returns before the result is
            // known; each of the five listed values maps to the SyncTargetBase result of the same
            // name, and a value not listed produces no call to the listener.
            contentsManagerTools.startForcedSync(new MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener() {
                @Override
                public void onSyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result, MGConnectionManager.MGResponse response) {
                    switch (result) {
                        case RESULT_NG:
                            listener.onResult(SyncTargetBase.Result.RESULT_NG, response);
                            break;
                        case RESULT_NG_WITH_DATABASE:
                            listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, response);
                            break;
                        case RESULT_NG_WITH_NETWORK:
                            listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, response);
                            break;
                        case RESULT_OK:
                            listener.onResult(SyncTargetBase.Result.RESULT_OK, response);
                            break;
                        case RESULT_OK_NOUPDATE:
                            listener.onResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, response);
                            break;
                    }
                }
            });
        } else {
            // The response is null because no request was sent.
            listener.onResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, null);
        }
    }

    @Override
    public int getAutoStartDelay() {
        return 0;
    }
}
