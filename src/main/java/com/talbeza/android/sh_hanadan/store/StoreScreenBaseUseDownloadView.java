/*
 * Keeps a store screen's list display in step with download, network and purchased-contents
 * notifications. One shared Observer instance is registered on the download service manager, the
 * network connection and the purchase contents manager. Registration on the first two is guarded
 * by a flag under its own lock, so repeated start calls register it once. setManager must run
 * before attachment: it builds storeCommon, which the observer needs, and supplies the managers
 * the registrations use. Download observation follows visibility, while attach and detach add and
 * remove all three registrations; Back handling is extended by subclass-defined pending back
 * actions.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.Observable;
import java.util.Observer;

/**
 * ストア画面基底ビュー(ダウンロードオブザーバ付き)
 */
public abstract class StoreScreenBaseUseDownloadView extends StoreScreenBaseView implements StoreUtils.SelectContentsListener {
    /** ストア共通処理 **/
    public StoreCommon storeCommon;


    /** ダウンロード通知監視済みフラグ */
    public boolean downloadServiceObserved;

    /** ネットワーク通知監視済みフラグ */
    public boolean networkObserved;

    /** ダウンロード用オブジェクトロック */
    public final Object observerLock = new Object();

    /** ネットワーク通知用オブジェクトロック */
    public final Object networkLock = new Object();

    /**
     * ダウンロード・ネットワーク・購入コンテンツの通知オブザーバ。
     * 通知内容に応じてストアのリスト表示を更新する。
     */
    public final Observer observer = new Observer() {
        // The callback copies storeCommon into a local once, so every step of one notification
        // uses the same StoreCommon even if setManager replaces the field meanwhile.
        @Override
        public void update(Observable observable, Object data) {
            // Notifications that arrive after onDetachedFromWindow has set detached are dropped.
            if (detached) {
                return;
            }
            StoreCommon common = storeCommon;
            // storeCommon stays null until setManager has run, so notifications received before
            // that are ignored.
            if (common == null) {
                return;
            }
            // The data is cast without a check, so every observable this observer is registered on
            // must pass an ObserverNotificationInfo.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            ObserverNotificationInfo.ObserverType type = info.type;
            if (type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                // A download notification for contents with no online item is logged and dropped
                // before any listener is told.
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.downloadingInfo.contentsId);
                if (item == null) {
                    Log.e("PUBLIS", "StoreCommon:receiveUpdateNotify::item == null, error return!!");
                    return;
                }
                ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = info.downloadingInfo.notifyType;
                // Progress notifications always trigger onListChanged. They also trigger
                // onItemChanged, but only when the item does not match
                // noOperationAtTheMomentChecker and the notification is not behind the item's
                // stored progress.
                if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING) {
                    StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                    if (listener != null) {
                        listener.onListChanged();
                    }
                    if (!item.matchesStatus(common.noOperationAtTheMomentChecker)) {
                        // The item is looked up again and compared with the reported progress.
                        // With a stored progress of 40, a notification carrying 40 or 55 refreshes
                        // the row, while a late one carrying 30 is dropped so the row is not
                        // redrawn with an older value.
                        MGOnlineContentsListItem latestItem = MGContentsManager.getOnlineItem(info.downloadingInfo.contentsId);
                        if (latestItem != null && latestItem.getProgress() <= info.downloadingInfo.progress) {
                            StoreCommon.NotifyUpdateListListener progressListener = common.mNotifyUpdateList;
                            if (progressListener != null) {
                                progressListener.onItemChanged(info.downloadingInfo.contentsId);
                            }
                        }
                    }
                    // Returning here keeps progress notifications out of the finish and completion
                    // handling below.
                    return;
                }
                if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                    // 開く待ちのコンテンツであれば、プログレッシブダウンロード中に表示を開始する
                    if (StoreUtils.getCurrentItem() != null
                            && StoreUtils.getCurrentItem().contentsId.equals(info.downloadingInfo.contentsId)) {
                        // The viewer is started only for the item currently waiting to be opened,
                        // and only in one of the two progressive states; the first boolean is true
                        // for the look-inside state. Clearing the current item afterwards stops a
                        // later notification from opening it a second time.
                        if (item.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                            StoreCommon.ScHandler.sendViewerStart(common.mHandler, item, false, true, 0);
                            StoreUtils.setCurrentItem(null);
                        } else if (item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
                            StoreCommon.ScHandler.sendViewerStart(common.mHandler, item, true, true, 0);
                            StoreUtils.setCurrentItem(null);
                        }
                    }
                    // The row is refreshed for every finished file, whether or not the viewer was
                    // started.
                    StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                    if (listener != null) {
                        listener.onItemChanged(info.downloadingInfo.contentsId);
                    }
                }
                ObserverNotificationInfo.DownloadingInfo downloadingInfo = info.downloadingInfo;
                // A finished-file notification falls through to here and returns, because only
                // DOWNLOADED goes on to result handling.
                if (downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                    return;
                }
                int result = downloadingInfo.result;
                // A result that StoreCommon reports as notifiable is acted on only when
                // canStartDownload also agrees.
                if (common.isNotifiableResult(result)) {
                    if (common.canStartDownload(result, item)) {
                        // For result -7 the pending flag decides the listener calls: a pending
                        // item has the flag cleared and is only refreshed, while a non-pending
                        // item is refreshed and then reset.
                        if (-7 == result) {
                            boolean resumeRequested = item.pending;
                            if (resumeRequested) {
                                item.setPending(false);
                            }
                            StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                            if (listener != null) {
                                listener.onItemChanged(info.downloadingInfo.contentsId);
                                if (!resumeRequested) {
                                    listener.onItemReset(info.downloadingInfo.contentsId);
                                }
                            }
                        } else {
                            // Other notifiable results are passed to postResultCode before the row
                            // is refreshed and reset.
                            common.postResultCode(result);
                            StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                            if (listener != null) {
                                listener.onItemChanged(info.downloadingInfo.contentsId);
                                listener.onItemReset(info.downloadingInfo.contentsId);
                            }
                        }
                    }
                } else if (result != -11) {
                    // Result -11 skips this branch. For any other non-notifiable result the row is
                    // reset and then refreshed, the reverse order of the branches above.
                    StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                    if (listener != null) {
                        listener.onItemReset(info.downloadingInfo.contentsId);
                        listener.onItemChanged(info.downloadingInfo.contentsId);
                    }
                    // 開く待ちのコンテンツであれば、ダウンロード完了後に表示する
                    boolean isLookInside = item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED
                            || item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING
                            || item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING;
                    // If this item is the one waiting to be opened, the viewer starts now with the
                    // progressive flag false. It opens as a look-inside view when the status is
                    // any of the three look-inside states.
                    if (StoreUtils.getCurrentItem() != null
                            && StoreUtils.getCurrentItem().contentsId.equals(item.contentsId)) {
                        StoreCommon.ScHandler.sendViewerStart(common.mHandler, item, isLookInside, false, 0);
                        StoreUtils.setCurrentItem(null);
                    }
                }
            } else if (type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                ObserverNotificationInfo.NetworkConnectionInfo networkInfo = info.networkConnectionInfo;
                // Only a successful contents-update result refreshes the list; failed updates and
                // other network notify types are ignored.
                if (networkInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT
                        && networkInfo.succeeded) {
                    StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                    if (listener != null) {
                        listener.onItemsRefreshed();
                        listener.onListChanged();
                    }
                }
            } else if (type == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                // A status change refreshes just the one row named by the notification.
                StoreCommon.NotifyUpdateListListener listener = common.mNotifyUpdateList;
                if (listener != null) {
                    listener.onItemChanged(info.contentsStatusInfo.contentsId);
                }
            }
        }
    };

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public StoreScreenBaseUseDownloadView(final Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    public StoreScreenBaseUseDownloadView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A pending back action counts as a back target even when no child screen can be popped.
     */
    @Override
    public boolean hasBackTarget() {
        if (super.hasBackTarget()) {
            return true;
        }
        return this.hasPendingBackAction();
    }

    @Override
    public boolean popChildView() {
        // The pending action runs only when no child is active, so an open child screen is closed
        // before it.
        if (!this.hasActiveChild() && this.hasPendingBackAction()) {
            this.handlePendingBackAction();
            return true;
        }
        return super.popChildView();
    }

    /**
     * ストアのBack処理が起動されたときに保留中の処理を確認する。
     * @return 保留中のBack処理がある場合はtrue、そうでない場合はfalse
     */
    public abstract boolean hasPendingBackAction();

    /**
     * 保留中のBack処理を実行する。
     */
    public abstract void handlePendingBackAction();

    /**
     * Subclasses decide whether download notifications are wanted; the answer is checked on every
     * start and stop of download observation.
     */
    public abstract boolean shouldObserveDownloads();

    /**
     * ダウンロード通知待ち受けオブザーバの開始<br>
     */
    public void startObservingDownloads() {
        // The flag and the registration change together under observerLock, so overlapping start
        // and stop calls cannot register the observer twice or leave the flag out of step.
        synchronized (this.observerLock) {
            // Registration is skipped when already registered, when the subclass declines, or
            // before setManager has supplied a download service manager.
            if (this.downloadServiceObserved || !this.shouldObserveDownloads() || this.downloadServiceManager == null) {
                return;
            }
            this.downloadServiceObserved = true;
            this.downloadServiceManager.addObserver(this.observer);
        }
    }

    /**
     * ネットワーク通知待ち受けオブザーバの開始
     */
    public void startObservingNetwork() {
        synchronized (this.networkLock) {
            // This needs networkConnection from setManager. Because setManager calls this again, a
            // view attached before its managers were set still registers later.
            if (this.networkObserved || this.networkConnection == null) {
                return;
            }
            this.networkObserved = true;
            this.networkConnection.addObserver(this.observer);
        }
    }

    /**
     * ダウンロード通知待ち受けオブザーバの終了<br>
     */
    public void stopObservingDownloads() {
        synchronized (this.observerLock) {
            // The observer is removed only when it is registered and the subclass currently
            // reports that downloads should not be observed. While shouldObserveDownloads()
            // returns true, it stays registered even when the view is hidden.
            if (!this.downloadServiceObserved || this.shouldObserveDownloads() || this.downloadServiceManager == null) {
                return;
            }
            this.downloadServiceObserved = false;
            this.downloadServiceManager.deleteObserver(this.observer);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // purchaseContentsManager must already be set here, since it is used without a null check,
        // unlike the other two sources.
        this.startObservingNetwork();
        this.startObservingDownloads();
        this.purchaseContentsManager.addObserver(this.observer);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching removes the network and download registrations regardless of
        // shouldObserveDownloads and resets both flags, so a later attach registers again.
        synchronized (this.networkLock) {
            if (this.networkObserved && this.networkConnection != null) {
                this.networkObserved = false;
                this.networkConnection.deleteObserver(this.observer);
            }
        }
        synchronized (this.observerLock) {
            if (this.downloadServiceObserved && this.downloadServiceManager != null) {
                this.downloadServiceObserved = false;
                this.downloadServiceManager.deleteObserver(this.observer);
            }
        }
        this.purchaseContentsManager.deleteObserver(this.observer);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Window visibility drives download observation the same way as setVisibility: VISIBLE
        // starts it, anything else tries to stop it.
        if (visibility == View.VISIBLE) {
            startObservingDownloads();
        } else {
            stopObservingDownloads();
        }
    }

    @Override
    public void setManager(MGDownloadManager downloadManager,
                           MGFileManager fileManager,
                           MGDatabaseManager databaseManager,
                           MGPurchaseContentsManager purchaseContentsManager,
                           MGDownloadServiceManager downloadServiceManager,
                           MGTaskManager taskManager,
                           NetworkConnection networkConnection,
                           MGAccountManager accountManager,
                           SyncManager syncManager,
                           CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
        // Each call builds a new StoreCommon, replacing any earlier one, and makes this view its
        // content selection listener.
        this.storeCommon = new StoreCommon(this.context);
        this.storeCommon.setManagers(this.fileManager, this.databaseManager, this.purchaseContentsManager, this.accountManager, this.syncManager);
        this.storeCommon.mSelectContentsListener = this;

        // Network observation starts here rather than waiting for attach, since networkConnection
        // has only now been assigned.
        this.startObservingNetwork();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            startObservingDownloads();
        } else {
            stopObservingDownloads();
        }
    }

    /**
     * Both SelectContentsListener callbacks are empty, so selection and cancel do nothing unless a
     * subclass overrides them.
     */
    @Override
    public void onSelectionChanged(int position) {

    }

    @Override
    public void onCancel() {

    }
}
