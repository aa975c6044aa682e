/*
 * Reacts to sign-in and sign-out notifications from an Observable and resets account-bound data
 * around them. update turns the Integer payload into a call to handleSignIn or handleSignOut. Each
 * handler writes a ProcessState into preferences at its start and end. The observers each handler
 * attaches to the purchase contents manager read that state back through getProcessState to decide
 * whether to stay attached. Sign-in drops coin caches and waits for a network contents-list result
 * before requesting a content sync. Sign-out wipes contents, bookmarks, resume and shelf data
 * under their write locks, resets sync times, then opens the delete-all screen.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 認証に関する通知を受け取り、サインイン・サインアウト時の処理を行う。
 *
 */
public class AccountAuthEventObserver implements Observer {
    /**
     * Source of the preferences that hold the ProcessState ordinal; getProcessState and
     * setProcessState both go through it.
     */
    public MGDatabaseManager databaseManager;

    /**
     * コンテキストへの弱参照。
     */
    public final WeakReference<Context> contextRef;

    /**
     * Used by the deletion-finished receiver in handleSignOut to start a content sync; finalize
     * sets it to null.
     */
    public NetworkConnection networkConnection;

    public final MGPurchaseContentsManager purchaseContentsManager;

    public final CoinManager coinManager;

    public final SyncManager syncManager;

    /**
     * 認証処理の流れを表す状態を定義する列挙。
     *
     */
    public enum ProcessState {
        /**
         * サインイン処理　未完了
         */
        STARTED_SIGNIN_PROCESS,

        /**
         * サインイン処理　完了
         */
        FINISHED_SIGNIN_PROCESS,

        /**
         * サインアウト処理　未完了
         */
        STARTED_SIGNOUT_PROCESS,

        /**
         * サインアウト処理　完了
         */
        FINISHED_SIGNOUT_PROCESS
    }

    
    public AccountAuthEventObserver(Context context, MGDatabaseManager databaseManager,
            NetworkConnection networkConnection, SyncManager syncManager,
            MGPurchaseContentsManager purchaseContentsManager, CoinManager coinManager) {
        this.databaseManager = databaseManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.coinManager = coinManager;
        
        // Only the application context is kept, and only weakly, so the observer does not hold an
        // Activity; getContext returns null once the context is gone.
        contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    @Override
    public void finalize() throws Throwable {
        networkConnection = null;
        super.finalize();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any payload other than an Integer, including null, is ignored.
        if (!(data instanceof Integer)) {
            return;
        }
        
        // The value is read back through its string form, so Integer 1 gives 1; 1 means sign-in, 2
        // means sign-out, and any other number does nothing.
        int signOn = Integer.parseInt(data.toString());
        if ( signOn == 1 ) {
            this.handleSignIn();

        } else if ( signOn == 2 ) {
            this.handleSignOut();
        }
    }

    /**
     * サインイン時の処理。
     *
     */
    public final void handleSignIn() {
        // Persisted before any work, so the content observers attached later can tell whether
        // sign-in is still the latest finished process.
        this.setProcessState(ProcessState.STARTED_SIGNIN_PROCESS);     
                
        // 購入済みコンテンツ一覧の自動更新を止める
        purchaseContentsManager.networkConnection.setPeriodicUpdate(false);

        MGConnectionManager.onSignIn();

        // The coin manager may be null; when present, its cached balance and its request counter
        // are both reset so the new account starts from zero.
        if (this.coinManager != null) {
            // キャッシュを破棄
            this.coinManager.resetCoinInfoCache();
            // 残高取得アクセス回数のリセット
            this.coinManager.requestCount = 0;
        }

        // Marked finished before the observers are attached, because each of them checks for
        // FINISHED_SIGNIN_PROCESS on every notification.
        this.setProcessState(ProcessState.FINISHED_SIGNIN_PROCESS);

        SignInEventIndicator indicator;
        // コンテンツ一覧の受信結果を待ってから同期を行う
        indicator = new SignInEventIndicator(purchaseContentsManager);
        // Waits for a contents-list-received notification and acts only when that result has an
        // error. In that case it attaches a retry observer, if a context still exists, and then
        // detaches itself.
        purchaseContentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The cast assumes every argument this manager passes to its observers is an
                // ObserverNotificationInfo.
                ObserverNotificationInfo noticeInfo = (ObserverNotificationInfo)arg;
                if (noticeInfo.type !=  ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }
                if (noticeInfo.contentsListReceivedInfo.hasError) {
                    Context context = getContext();
                    if (context != null) {
                        indicator.purchaseContentsManager.addObserver(new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                // Detaches once the stored state is no longer
                                // FINISHED_SIGNIN_PROCESS, for example after a sign-out has
                                // started.
                                if (getProcessState() != ProcessState.FINISHED_SIGNIN_PROCESS) {
                                    // サインイン処理完了状態でなければ、オブザーバーを削除
                                    indicator.purchaseContentsManager.deleteObserver(this);
                                }
                                ObserverNotificationInfo noticeInfo = (ObserverNotificationInfo)arg;
                                if (noticeInfo.type !=  ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                                    return;
                                }
                                ObserverNotificationInfo.ContentsListReceivedInfo info = noticeInfo.contentsListReceivedInfo;
                                // Results that did not come from the network are skipped; only a
                                // network result can lead to a sync.
                                if (!info.fromNetwork) {
                                    return;
                                }
                                // A request of type 7 keeps this observer attached for later
                                // results, and any other type detaches it. Only type 0 goes on to
                                // the sync: 7 waits, 0 detaches and syncs, and for example 3
                                // detaches without syncing.
                                if (info.requestType != 7) {
                                    indicator.purchaseContentsManager.deleteObserver(this);
                                }
                                if (info.requestType != 0) {
                                    return;
                                }
                                syncManager.requestSync(SyncConfig.SyncType.CONTENT);
                            }
                        });
                    }
                    indicator.purchaseContentsManager.deleteObserver(this);
                }
            }
        });
        // コンテンツ一覧を更新中の場合は、取得後に同期を行わせる
        if (purchaseContentsManager.isContentsListUpdating() && getContext() != null) {
            // When a list update is already running at sign-in, the same filter is attached
            // directly, so the content sync follows that update's network result of type 0.
            purchaseContentsManager.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (getProcessState() != ProcessState.FINISHED_SIGNIN_PROCESS) {
                        // サインイン処理完了状態でなければ、オブザーバーを削除
                        indicator.purchaseContentsManager.deleteObserver(this);
                    }
                    ObserverNotificationInfo noticeInfo = (ObserverNotificationInfo)arg;
                    if (noticeInfo.type !=  ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        return;
                    }
                    ObserverNotificationInfo.ContentsListReceivedInfo info = noticeInfo.contentsListReceivedInfo;
                    if (!info.fromNetwork) {
                        return;
                    }
                    if (info.requestType != 7) {
                        indicator.purchaseContentsManager.deleteObserver(this);
                    }
                    if (info.requestType != 0) {
                        return;
                    }
                    syncManager.requestSync(SyncConfig.SyncType.CONTENT);
                }
            });
        }
    }
    
    /**
     * Non-static inner class that wraps the purchase contents manager, so the anonymous observers
     * can reach it through one final local.
     */
    public class SignInEventIndicator {
        public final MGPurchaseContentsManager purchaseContentsManager;
        public SignInEventIndicator(MGPurchaseContentsManager purchaseContentsManager) {
            super();
            this.purchaseContentsManager = purchaseContentsManager;
        }
            
    }

    /**
     * サインアウト時の処理。
     * <ul>
     * <li>ローカルDBのコンテンツ一覧情報・しおり・本棚情報をクリアする</li>
     * <li>コンテンツファイル削除画面を起動する</li>
     * </ul>
     *
     */
    public final void handleSignOut() {
        // Stored first, so observers still waiting on FINISHED_SIGNIN_PROCESS detach on their next
        // notification.
        this.setProcessState(ProcessState.STARTED_SIGNOUT_PROCESS);

        // コンテンツ一覧系情報を削除
        MGPurchaseContentsManager purchaseContentsManager = this.purchaseContentsManager;
        // The updating check and the four clears run under the global contents write lock, so they
        // see one consistent state with respect to other holders of that lock.
        ReentrantReadWriteLock.WriteLock contentsLock = MGContentsManager.globalWriteLock;
        contentsLock.lock();
        boolean updating;
        try {
            updating = purchaseContentsManager.isContentsListUpdating();
            // When a list update is in progress, nothing is cleared and no new update is requested
            // here.
            if (!updating) {
                purchaseContentsManager.clearContentsList();
                purchaseContentsManager.clearDownloadList();
                purchaseContentsManager.clearCache();
                purchaseContentsManager.clearReceiveState();
            }
        } finally {
            contentsLock.unlock();
        }
        if (!updating) {
            // Requested after the lock is released; the argument 0 matches the requestType the
            // observer below needs before it requests a shelf sync.
            purchaseContentsManager.updateContentsList(0);
            // 購入済みコンテンツ一覧の自動更新を止める
            purchaseContentsManager.networkConnection.setPeriodicUpdate(false);
        }

        // 本棚データをクリア
        BookshelfDB.getInstance();
        // BookshelfDB.getInstance is called for its side effect before these static fields are
        // read. This lock covers all three table wipes and the preset shelf rebuild.
        ReentrantReadWriteLock.WriteLock bookshelfLock = BookshelfDB.writeLock;
        bookshelfLock.lock();
        try {
            MGDatabaseManager bookshelfDatabase = BookshelfDB.databaseManager;
            bookshelfDatabase.acquireDatabase();
            try {
                SQLiteDatabase database = bookshelfDatabase.getWritableDatabase();
                // The two bookmark tables are cleared in one transaction, so both are emptied or
                // neither is; a null where clause deletes every row.
                database.beginTransaction();
                try {
                    database.delete("BOOKMARK_PAGE", null, null);
                    database.delete("BOOKMARK_NUMBER", null, null);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                bookshelfDatabase.releaseDatabase();
            }

            // Each of the remaining deletes acquires and releases the same database manager on its
            // own, outside any transaction.
            MGDatabaseManager resumeDatabase = BookshelfDB.databaseManager;
            resumeDatabase.acquireDatabase();
            try {
                resumeDatabase.getWritableDatabase().delete("RESUME_PAGE", null, null);
            } finally {
                resumeDatabase.releaseDatabase();
            }

            MGDatabaseManager shelfDatabase = BookshelfDB.databaseManager;
            shelfDatabase.acquireDatabase();
            try {
                shelfDatabase.getWritableDatabase().delete("SHELF_CONTENT_INFO", null, null);
            } finally {
                shelfDatabase.releaseDatabase();
            }

            // 本棚を再構築
            BookshelfDB.createPresetShelves();
        } finally {
            // Releases the same static lock taken above, after the preset shelves have been
            // rebuilt.
            BookshelfDB.writeLock.unlock();
        }

        // 同期情報をクリア
        syncManager.resetLastSync(SyncConfig.SyncType.CONTENT);
        // Both sync types are reset, not only content, and this happens whether or not the
        // contents list was cleared above.
        syncManager.resetLastSync(SyncConfig.SyncType.MAIN_SHELF);

        // コイン情報のキャッシュを破棄
        if (this.coinManager != null) {
            // Unlike at sign-in, requestCount is left as it is here; only the cache is dropped.
            this.coinManager.resetCoinInfoCache();
        }
        
        this.setProcessState(ProcessState.FINISHED_SIGNOUT_PROCESS);
        // Removed on the first network contents-list result whatever its request type, or once the
        // state leaves FINISHED_SIGNOUT_PROCESS; only a type 0 result triggers the main-shelf
        // sync.
        purchaseContentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (getProcessState() != ProcessState.FINISHED_SIGNOUT_PROCESS) {
                    // サインアウト処理完了状態でなければ、オブザーバーを削除
                    purchaseContentsManager.deleteObserver(this);
                }
                ObserverNotificationInfo noticeInfo = (ObserverNotificationInfo)arg;
                if (noticeInfo.type !=  ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    return;
                }
                ObserverNotificationInfo.ContentsListReceivedInfo info = noticeInfo.contentsListReceivedInfo;
                if (!info.fromNetwork) {
                    return;
                }
                purchaseContentsManager.deleteObserver(this);
                if (info.requestType != 0) {
                    return;
                }
                syncManager.requestSync(SyncConfig.SyncType.MAIN_SHELF);
            }
        });

        // プログレスダイアログをクローズ
        if (this.getContext() != null) {
            MGDialogManager.dismissDialogsOf(this.getContext());
        }
        
        // コンテンツファイル削除
        final Context context = this.getContext();
        // Without a live context, neither the receiver nor the delete screen can be set up, so
        // sign-out ends after the data reset.
        if (context == null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        // The same action string ContentsFileDeleteAllActivity listens for, so both react to the
        // end of the file deletion.
        intentFilter.addAction("ContentsFileDeleteAllIntentServiceFinish");
        // コンテンツ削除完了の通知を受け取る
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Once deletion has finished, a content sync is started through networkConnection
                // with false.
                networkConnection.syncContents(false);
            }
        }, intentFilter);

        // コンテンツ削除画面を起動
        Intent serviceIntent = new Intent(context, ContentsFileDeleteAllActivity.class);
        // NEW_TASK is required because the context is the application context rather than an
        // Activity; SINGLE_TOP reuses the screen if it is already on top.
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(serviceIntent);
    }

    /**
     * @return コンテキストの強参照
     */
    public final Context getContext() {
        Context context = contextRef.get();
        // A cleared reference and an enqueued reference both count as gone.
        if (context == null || contextRef.isEnqueued()) {
            return null;
        } else {
            return context;
        }
    }

    public final ProcessState getProcessState() {
        // Defaults to FINISHED_SIGNOUT_PROCESS (ordinal 3) when nothing is stored or the stored
        // text is not a number.
        int ordinal = ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal();
        String strOrdinal = this.databaseManager.getPreferences().getString("AccountAuthProcessMediatorState", null);
        if (strOrdinal != null) {
            try {
                ordinal = Integer.parseInt(strOrdinal);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Maps the ordinal back by position: "0" gives STARTED_SIGNIN_PROCESS and "1" gives
        // FINISHED_SIGNIN_PROCESS, while an out-of-range value such as "7" throws below.
        for (ProcessState state : ProcessState.values()) {
            if (state.ordinal() == ordinal) {
                return state;
            }
        }
        throw new IllegalArgumentException("AccountAuthEventObserver:ProcessState:" + Integer.toString(ordinal) 
                + "is illegal value.");
    }

    /**
     * Stored as the ordinal in decimal text, so reordering the enum constants would change what
     * saved values mean.
     */
    public final void setProcessState(ProcessState state) {
        this.databaseManager.savePreferenceString("AccountAuthProcessMediatorState", 
                String.valueOf(state.ordinal()));
    }
}
