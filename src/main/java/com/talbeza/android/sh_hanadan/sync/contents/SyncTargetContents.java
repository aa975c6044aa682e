/*
 * Runs the CONTENT sync type by handing the work to a CONTENTSLIST_CONTENTS_LIST_ITEM sync run by
 * SyncManager, then passing that sync's outcome to the caller's listener. initialize stores the
 * shared managers, and setRequestInterface supplies the interface used for cancel checks and for
 * the suspend check. isSyncAllowed gates both canSync and startSync. BookShelfSync and
 * ContentsInfoSync are created on first use; here they only supply the shelf sync interval and
 * reset the stored sync dates and interval preferences.
 */
package com.talbeza.android.sh_hanadan.sync.contents;

import android.util.Log;

import com.talbeza.android.sh_hanadan.bookshelf.ShelfState;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.sh_hanadan.sync.SyncTargetBase;
import com.talbeza.android.sh_hanadan.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoSync;
import com.talbeza.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class SyncTargetContents implements SyncTargetBase {

    /**
     * This and the manager fields below are set by initialize and stay null until it runs.
     */
    public volatile MGPurchaseContentsManager              purchaseContentsManager;

    public volatile MGDatabaseManager                      databaseManager;

    public volatile MGAccountManager                       accountManager;

    public volatile MGDownloadManager                      downloadManager;

    public volatile MGDownloadServiceManager               downloadServiceManager;

    public volatile MGFileManager                          fileManager;

    public volatile NetworkConnection                      networkConnection;

    public volatile SyncManager                            syncManager;

    /**
     * Set by setRequestInterface; cancellable treats null as not cancelled.
     */
    public volatile SyncManager.SyncManagerRequestInterface requestInterface;

    public volatile String userId;

    /**
     * Created on first use by ensureBookShelfSync.
     */
    public volatile BookShelfSync bookShelfSync;

    /**
     * Created on first use by resetSyncDates, which also attaches cancellable to it.
     */
    public volatile ContentsInfoSync contentsInfoSync;

    /**
     * Reports a cancel request for the CONTENT type through requestInterface; with no interface
     * set it reports false.
     */
    public final MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
        @Override
        public boolean isTaskCancelled() {
            if (requestInterface == null) {
                return false;
            }
            return requestInterface.isCancelRequested(SyncConfig.SyncType.CONTENT);
        }
    };

    @Override
    public boolean resetSyncDates() {
        // Both helpers must exist before the writes below, because the preferences are saved
        // through their databaseManager fields.
        ensureBookShelfSync();
        if (contentsInfoSync == null) {
            contentsInfoSync = new ContentsInfoSync();
            contentsInfoSync.initialize(purchaseContentsManager, databaseManager, accountManager, userId, "SHXM07A", "1.2.23");
            contentsInfoSync.cancellable = cancellable;
        }
        // 最終同期日時を初期値(エポック)に戻し、本棚の同期間隔を600に設定
        SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
        bookShelfSync.databaseManager.savePreferenceString("BOOK_SHELF_LAST_SYNC_DATE", dateFormat.format(new Date(0L)));
        bookShelfSync.databaseManager.savePreferenceString("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(600));
        contentsInfoSync.databaseManager.savePreferenceString("CONTENTS_INFO_LAST_SYNC_DATE", dateFormat.format(new Date(0L)));
        // Reports true once the three preferences are written.
        return true;
    }

    /**
     *
     * @return アカウントが設定されていれば true
     */
    @Override
    public boolean isIntervalSyncEnabled() {
        return accountManager.getSavedAccount() != null;
    }

    /**
     *
     * @return BookShelfSync の同期間隔
     */
    @Override
    public int getSyncInterval() {
        ensureBookShelfSync();
        // Going through ensureBookShelfSync lets this run before resetSyncDates or any sync has
        // created the helper.
        return this.bookShelfSync.getSyncInterval();
    }

    /**
     * @param requestInterface SyncManagerRequestInterface のインスタンス
     */
    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    /**
     * 同期条件を満たさない場合は RESULT_NG_BAD_CONDITION を通知する。
     * 満たす場合は CONTENTSLIST_CONTENTS_LIST_ITEM の同期完了通知（Observer#update(...)）を{@link SyncManager#addSyncObserver(SyncConfig.SyncType, Observer)}で登録し、
     * 同期完了通知を受けたらListenerに同期結果を連絡し、{@link SyncManager#removeSyncObserver(Observer, SyncConfig.SyncType)}で登録を解除。
     *
     * @param type 同期種別
     * @param listener 同期結果の通知先となる SyncTargetBase#SyncTargetListener のインスタンス
     */
    @Override
    public void startSync(SyncConfig.SyncType type, final SyncTargetBase.SyncTargetListener listener) {
        // It starts a CONTENTSLIST_CONTENTS_LIST_ITEM sync (the list update that syncs the shelves
        // and contents info of the account), waits for it to end and relays that result.
        if (!isSyncAllowed()) {
            // No observer is registered and no request is sent on this path, so the response is
            // null.
            listener.onResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }
        // 同期完了通知を待ち受ける(begin)
        syncManager.addSyncObserver(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Assumes every notification for this type carries a SyncNotifyData; any other
                // argument would throw ClassCastException.
                final SyncNotifyData notifyData = (SyncNotifyData) arg;
                if (notifyData.state != SyncNotifyData.State.SYNC_END) {
                    // 「同期完了」以外の通知は無視
                    return;
                }
                // 待ち受け用Observerの登録解除
                syncManager.removeSyncObserver(this, SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
                // Listenerへ同期結果を通知
                switch (notifyData.result) {
                    case RESULT_OK:
                        dispatchResult(SyncListener.Result.RESULT_OK, listener, notifyData.response);
                        break;
                    case RESULT_OK_NOUPDATE:
                        dispatchResult(SyncListener.Result.RESULT_OK_NOUPDATE, listener, notifyData.response);
                        break;
                    // Every other outcome becomes RESULT_NG, which dispatchResult turns into
                    // RESULT_NG_WITH_NETWORK, so any failure of the list sync reaches the listener
                    // as RESULT_NG_WITH_NETWORK.
                    default:
                        dispatchResult(SyncListener.Result.RESULT_NG, listener, notifyData.response);
                        break;
                }
            }
        });
        // 同期完了通知を待ち受ける(end)
        syncManager.requestSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, true);
    }

    @Override
    public boolean isTargetType(SyncConfig.SyncType type) {
        // CONTENT is the only type this target handles.
        if (type == SyncConfig.SyncType.CONTENT) {
            return true;
        }
        return false;
    }

    @Override
    public int getMaxRetryCount() {
        // Retry count and timeout are returned as fixed values for SyncManager to apply.
        return 8;
    }

    @Override
    public int getSyncTimeout() {
        return 60000;
    }

    @Override
    public int getAutoStartDelay() {
        return 0;
    }

    @Override
    public boolean canSync() {
        // Runs the same checks as startSync, so true here means startSync proceeds unless the
        // state changes in between.
        return isSyncAllowed();
    }

    /**
     *
     * @return アカウントが設定されていれば true
     */
    @Override
    public boolean isRetryEnabled() {
        return accountManager.getSavedAccount() != null;
    }

    @Override
    public boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Returns false at the first blocking condition: a loaded shelf state, any of four related
     * sync types running, no saved account, a contents list update in progress, authentication in
     * progress on the network connection, or a suspend flag from requestInterface; true only when
     * every check passes.
     */
    public final boolean isSyncAllowed() {
        if (ShelfState.isLoaded()) {
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() editing book shelf");
            return false;
        }
        if (syncManager.isSyncRunning(SyncConfig.SyncType.MAIN_SHELF)) {
            return false;
        }
        if (syncManager.isSyncRunning(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
            return false;
        }
        if (syncManager.isSyncRunning(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            return false;
        }
        if (syncManager.isSyncRunning(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM)) {
            return false;
        }
        if (accountManager.getSavedAccount() == null) {
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() not set account");
            return false;
        }
        if (purchaseContentsManager.isContentsListUpdating()) {
            return false;
        }
        if (networkConnection.authInProgress) {
            return false;
        }
        // requestInterface must have been set through setRequestInterface before this line runs.
        if (requestInterface.isSyncSuspended()) {
            return false;
        }
        return true;
    }

    /**
     * Maps the internal result to SyncTargetBase: both database failures merge into
     * RESULT_NG_WITH_DATABASE, and RESULT_NG and RESULT_NG_WITH_NETWORK both fall through to
     * RESULT_NG_WITH_NETWORK; for example, RESULT_NG_WITH_READ_DATABASE becomes
     * RESULT_NG_WITH_DATABASE.
     */
    private void dispatchResult(SyncListener.Result result, SyncTargetBase.SyncTargetListener listener, MGConnectionManager.MGResponse response) {
        switch (result) {
            case RESULT_OK:
                listener.onResult(SyncTargetBase.Result.RESULT_OK, response);
                return;
            case RESULT_OK_NOUPDATE:
                listener.onResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, response);
                return;
            case RESULT_NG_WITH_APPLY_DATABASE:
            case RESULT_NG_WITH_READ_DATABASE:
                listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, response);
                return;
            default:
                listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, response);
                return;
        }
    }

    /**
     * Builds and initializes the shelf helper once and calls its cancel() before the first return;
     * later calls return that same instance.
     */
    public final BookShelfSync ensureBookShelfSync() {
        if (this.bookShelfSync == null) {
            this.bookShelfSync = new BookShelfSync();
            this.bookShelfSync.initialize(purchaseContentsManager, databaseManager, accountManager, userId, "SHXM07A", "1.2.23");
            this.bookShelfSync.cancel();
        }
        return this.bookShelfSync;
    }

    /**
     * Stores every dependency; it must run before the other methods, since isSyncAllowed, for
     * example, reads syncManager, accountManager and networkConnection.
     */
    @Override
    public void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager, MGAccountManager accountManager, NetworkConnection networkConnection, MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String userId) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.databaseManager = databaseManager;
        this.accountManager = accountManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.fileManager = fileManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.userId = userId;
    }

    // ========== 内部インタフェース ==========
    public interface SyncListener {
        /**
         * The nested Result enum is the intermediate value passed from startSync's observer to
         * dispatchResult.
         */
        void onResult(SyncListener listener, Result result, MGConnectionManager.MGResponse response);

        enum Result {
            RESULT_OK,
            RESULT_OK_NOUPDATE,
            RESULT_NG,
            RESULT_NG_WITH_NETWORK,
            RESULT_NG_WITH_APPLY_DATABASE,
            RESULT_NG_WITH_READ_DATABASE
        }
    }

    public interface SyncTargetContentsChild {}
}
