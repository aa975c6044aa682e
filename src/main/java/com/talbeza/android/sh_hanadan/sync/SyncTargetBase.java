/*
 * Defines a sync target mostly through chains of default methods, where each link calls the next
 * and the last link returns a fixed default. With nothing overridden, a target supports no sync
 * type and cannot sync. It has periodic sync off with an interval of 0, cannot reset its dates,
 * and answers every sync call with RESULT_NG_BAD_CONDITION and a null response. Overriding one
 * link replaces every link below it. Overriding a lower link changes the answer of every link
 * above it. Results come back through SyncTargetListener.
 */
package com.talbeza.android.sh_hanadan.sync;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;

/**
 * SyncManager が扱う同期対象。
 *
 * 同期対象ごとに同じ働きのメソッドが別の名前で実装されているため、SyncManager が呼ぶ名前
 * (init, isTargetType, canSync, sync, isEnabled, getInterval, resetSyncDates) の既定実装は
 * 別名の実装へ順に委ねる。例: sync → startSync → doSync。
 */
public interface SyncTargetBase {

    /** 同期結果 */
    enum Result {
        RESULT_OK,
        RESULT_OK_NOUPDATE,
        RESULT_NG,
        RESULT_NG_BAD_CONDITION,
        RESULT_NG_WITH_NETWORK,
        RESULT_NG_WITH_DATABASE
    }

    /** 同期結果の通知先 */
    interface SyncTargetListener {
        /**
         * This is the only abstract listener method, and default doSync calls it directly rather
         * than onSyncResult.
         */
        void onResult(Result result, MGConnectionManager.MGResponse response);

        /**
         * Forwards unchanged, so overriding onSyncResult alone does not intercept results reported
         * by default doSync.
         */
        default void onSyncResult(Result result, MGConnectionManager.MGResponse response) {
            onResult(result, response);
        }
    }

    /**
     * This is the only abstract method of SyncTargetBase, so every implementation must supply it.
     */
    void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface);

    // ・初期化

    default void init(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
                      MGDatabaseManager databaseManager, MGAccountManager accountManager,
                      NetworkConnection networkConnection, MGDownloadManager downloadManager,
                      MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String userId) {
        // The chain runs init → initialize → initManagers.
        initialize(fileManager, purchaseContentsManager, databaseManager, accountManager, networkConnection,
                downloadManager, downloadServiceManager, syncManager, userId);
    }

    default void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
                            MGDatabaseManager databaseManager, MGAccountManager accountManager,
                            NetworkConnection networkConnection, MGDownloadManager downloadManager,
                            MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String userId) {
        initManagers(fileManager, purchaseContentsManager, databaseManager, accountManager, networkConnection,
                downloadManager, downloadServiceManager, syncManager, userId);
    }

    /**
     * The end of the init chain ignores every argument. A target that needs the managers or userId
     * must override one of the three links and keep them itself.
     */
    default void initManagers(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
                              MGDatabaseManager databaseManager, MGAccountManager accountManager,
                              NetworkConnection networkConnection, MGDownloadManager downloadManager,
                              MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String userId) {
    }

    // ・同期種別

    default boolean isTargetType(SyncConfig.SyncType type) {
        // With the default false, no sync type ever matches this target until supportsSyncType or
        // isTargetType is overridden.
        return supportsSyncType(type);
    }

    default boolean supportsSyncType(SyncConfig.SyncType type) {
        return false;
    }

    // ・同期の実行

    default boolean canSync() {
        // Ends in a default of false, so an implementation must override checkConditionCanSync or
        // canSync before the target can sync.
        return checkConditionCanSync();
    }

    default boolean checkConditionCanSync() {
        return false;
    }

    /** 同期を行い、結果を listener に通知する(通知は別スレッドからでもよい) */
    default void sync(SyncConfig.SyncType type, SyncTargetListener listener) {
        startSync(type, listener);
    }

    default void startSync(SyncConfig.SyncType type, SyncTargetListener listener) {
        doSync(type, listener);
    }

    default void doSync(SyncConfig.SyncType type, SyncTargetListener listener) {
        // Reports synchronously on the calling thread with a null response. A null listener throws
        // NullPointerException.
        listener.onResult(Result.RESULT_NG_BAD_CONDITION, null);
    }

    // ・定期同期

    /** 起動時・同期後に次の同期を予約するか */
    default boolean isEnabled() {
        // The chain is four deep: isEnabled → isIntervalSyncEnabled → isPeriodicSync →
        // isSyncAllowed.
        return isIntervalSyncEnabled();
    }

    default boolean isIntervalSyncEnabled() {
        return isPeriodicSync();
    }

    default boolean isPeriodicSync() {
        return isSyncAllowed();
    }

    /**
     * isSyncable also ends here. Overriding isSyncAllowed changes both isEnabled and isSyncable,
     * while overriding an upper link of the isEnabled chain leaves isSyncable unchanged.
     */
    default boolean isSyncAllowed() {
        return false;
    }

    /** 定期同期の間隔(秒)。0 なら予約せずにすぐ同期する */
    default int getInterval() {
        // The chain runs getInterval → getSyncInterval → getPeriodicSyncInterval.
        return getSyncInterval();
    }

    default int getSyncInterval() {
        return getPeriodicSyncInterval();
    }

    default int getPeriodicSyncInterval() {
        // With this default of 0, a target that enables periodic sync without overriding an
        // interval is synced immediately rather than scheduled.
        return 0;
    }

    /** 最終同期の記録を消す */
    default boolean resetSyncDates() {
        // Ends in a default of false, so targets that keep no sync dates can leave this alone.
        return clearSynced();
    }

    default boolean clearSynced() {
        return false;
    }

    // ・同期対象ごとの設定値 (SyncManager は参照しない)

    default boolean isSyncable() { return isSyncAllowed(); }
    /**
     * Each of these returns a constant and calls nothing else. For example, getPriority and
     * getSyncPriority are independent, so overriding one does not change the other.
     */
    default boolean isAutoStartEnabled() { return false; }
    default int getAutoStartDelay() { return 0; }
    default boolean isRetryEnabled() { return false; }
    default int getMaxRetryCount() { return 0; }
    default int getRetryCount() { return 0; }
    default int getRetryDelay() { return 0; }
    default int getSyncTimeout() { return 0; }
    default boolean isCancellable() { return false; }
    default int getPriority() { return 0; }
    default int getSyncPriority() { return 0; }
    default boolean isDelayed() { return false; }
    default int getDelayTime() { return 0; }
    default int getMaxInterval() { return 0; }
    default boolean isBackgroundAllowed() { return false; }
    default int getConcurrencyLimit() { return 0; }
}
