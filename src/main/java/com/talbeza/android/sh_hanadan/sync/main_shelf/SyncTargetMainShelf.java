package com.talbeza.android.sh_hanadan.sync.main_shelf;

import android.util.Log;

import com.talbeza.android.sh_hanadan.bookshelf.ShelfState;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfUtils;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.sync.SyncConfig.SyncType;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager.SyncManagerRequestInterface;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.sh_hanadan.sync.SyncTargetBase;

import java.util.Observable;
import java.util.Observer;

/**
 * Sync target that adds the purchased contents to the book shelves once the user dependent
 * contents list has been synced, as long as no account is logged in.
 */
public class SyncTargetMainShelf implements SyncTargetBase {
    public MGAccountManager accountManager;
    public MGPurchaseContentsManager purchaseContentsManager;
    public NetworkConnection networkConnection;
    public MGDatabaseManager databaseManager;

    public volatile SyncManagerRequestInterface requestInterface;
    public SyncManager syncManager;
    /**
     * Written on the worker thread started in doSync and read by the sync checks, hence volatile.
     */
    public volatile boolean synced = false;

    @Override
    public boolean checkConditionCanSync() {
        // Not sync to the server when editing book shelf
        if(ShelfState.isLoaded()) {
            Log.e("PUBLIS", "SyncTargetMainShelf#checkConditionCanSync() editing book shelf");
            return false;
        }
        // Return false while a content sync is running
        if (syncManager.isSyncRunning(SyncType.CONTENT)) {
            return false;
        }
        if (accountManager.getSavedAccount() != null) {
            // An account has already been registered (authentication success).
            return false;
        }
        if (purchaseContentsManager.isContentsListUpdating()) {
            return false;
        }
        // Return false while authentication is in progress
        if (networkConnection.authInProgress) {
            return false;
        }
        // Do not start while the SyncManager is busy
        if (requestInterface.isBusy()) {
            return false;
        }
        return true;
    }

    @Override
    public void doSync(SyncType _forType, final SyncTargetListener _fromListener) {
        // Report a bad condition if the sync cannot be started
        if (!checkConditionCanSync()) {
            _fromListener.onSyncResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }
        // Local class that captures this call's _fromListener, so every doSync call reports to
        // its own listener.
        class Shelf {
            void addContentsToShelf() {
                ShelfUtils.AddToBookshelvesResultListener listener = new ShelfUtils.AddToBookshelvesResultListener() {
                    @Override
                    public void onResult(ShelfUtils.Result result) {
                        switch (result) {
                            case RESULT_OK_NOUPDATE:
                                _fromListener.onSyncResult(com.talbeza.android.sh_hanadan.sync.SyncTargetBase.Result.RESULT_OK_NOUPDATE, null);
                                // The listener is called before synced is set, so code inside
                                // onSyncResult still sees synced as false. Once set, isSyncAllowed
                                // and isSyncable return false until clearSynced.
                                synced = true;
                                break;
                            case RESULT_OK:
                                _fromListener.onSyncResult(com.talbeza.android.sh_hanadan.sync.SyncTargetBase.Result.RESULT_OK, null);
                                synced = true;
                                break;
                            default:
                                // Any other shelf result is reported as a database error and
                                // leaves synced false, so a later sync is still allowed.
                                _fromListener.onSyncResult(com.talbeza.android.sh_hanadan.sync.SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, null);
                                break;
                        }
                    }
                };
                ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager, listener);
            }
        }
        final Shelf shelf = new Shelf();
        // A refused request throws instead of reporting through _fromListener, unlike the
        // condition check above, so the caller gets no onSyncResult in that case.
        if (!syncManager.requestStartSyncAndAddObserver(SyncType.CONTENTSLIST_USER_DEPEND, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SyncNotifyData result = (SyncNotifyData) data;
                // Every notification other than SYNC_END is ignored, and the observer stays
                // registered until SYNC_END arrives.
                if (result.state != SyncNotifyData.State.SYNC_END) {
                    return;
                }
                // Unsubscribe to avoid notifying this later
                syncManager.removeObserver(this);
                // The result handling and shelf update run on a new minimum-priority thread, so
                // this observer callback returns right after starting it. Each SYNC_END starts its
                // own thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncNotifyData result = (SyncNotifyData) data;
                        // For error results, the response from the contents list sync is passed
                        // on unchanged.
                        switch (result.result) {
                            case RESULT_OK:
                            case RESULT_OK_NOUPDATE: // The contents list is synced, so add the contents to the shelves
                                shelf.addContentsToShelf();
                                break;
                            case RESULT_NG_BADCONDITION: // Return RESULT_NG_BAD_CONDITION
                                _fromListener.onSyncResult(Result.RESULT_NG_BAD_CONDITION, result.response);
                                break;
                            case RESULT_NG_WITH_NETWORK: // Return RESULT_NG_WITH_NETWORK
                                _fromListener.onSyncResult(com.talbeza.android.sh_hanadan.sync.SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, result.response);
                                break;
                            default: // Return RESULT_NG in other cases
                                _fromListener.onSyncResult(com.talbeza.android.sh_hanadan.sync.SyncTargetBase.Result.RESULT_NG, result.response);
                                break;
                        }
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        })) {
            // SyncManager request failed
            throw new IllegalStateException("SyncTargetMainShelf#doSync() SyncManager#requestStartSyncAndAddObserver() returned false");
        }
    }

    @Override
    public boolean supportsSyncType(SyncType _type) { return _type == SyncType.MAIN_SHELF; }
    @Override
    public int getSyncPriority() { return 0; }
    @Override
    public int getMaxInterval() { return Integer.MAX_VALUE; }
    @Override
    public int getRetryDelay() { return 0; }
    @Override
    public boolean isBackgroundAllowed() { return false; }
    @Override
    public int getConcurrencyLimit() { return 8; }

    @Override
    public boolean isSyncAllowed() {
        if (accountManager.getSavedAccount() != null) {
            // Not sync when user is logged in
            return false;
        }
        if (synced) { // Have already synced
            return false;
        }
        return true;
    }

    @Override
    public boolean isSyncable() {
        if (accountManager.getSavedAccount() != null) {
            // Not sync when user is logged in
            return false;
        }
        if (synced) { // Have already synced
            return false;
        }
        return true;
    }

    /**
     * Only the account, purchase, database, network and sync managers are kept. This must run
     * before any sync method, because they all use these fields.
     */
    @Override
    public void initManagers(
            MGFileManager _fileManager,
            MGPurchaseContentsManager _purchaseManager,
            MGDatabaseManager _databaseManager,
            MGAccountManager _accountManager,
            NetworkConnection _connection,
            MGDownloadManager _downloadManager,
            MGDownloadServiceManager _downloadServiceManager,
            SyncManager _syncManager,
            String _userId) {
        accountManager = _accountManager;
        purchaseContentsManager = _purchaseManager;
        networkConnection = _connection;
        syncManager = _syncManager;
        databaseManager = _databaseManager;
    }

    @Override
    public boolean clearSynced() {
        synced = false;
        return true;
    }

    @Override
    public void setRequestInterface(SyncManagerRequestInterface _i) {
        requestInterface =_i;
    }
}
