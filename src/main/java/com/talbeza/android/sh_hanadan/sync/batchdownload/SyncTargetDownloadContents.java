/*
 * Runs the DOWNLOAD_CONTENT_ALL sync by walking every book on the all-books shelf and handing each
 * one that the batch-download helper accepts to the store helper with a download plan. init stores
 * the managers and setRequestInterface supplies the context and the suspension and cancellation
 * checks. sync then does all the work on the calling thread before it reports to the listener.
 * While the loop runs, an observer on the download service manager asks the sync manager for
 * another DOWNLOAD_CONTENT_ALL sync whenever a finished download notification arrives. Both setup
 * calls have to come before sync, since sync reads the fields they set.
 */
package com.talbeza.android.sh_hanadan.sync.batchdownload;

import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfBatchDownload;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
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
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncTargetBase;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 本棚一括ダウンロードを利用して本棚のコンテンツをダウンロードする同期対象
 * @see BookshelfBatchDownload
 */
public class SyncTargetDownloadContents implements SyncTargetBase {
    /**
     * Supplies the context and the suspension and cancellation checks; it is null until
     * setRequestInterface runs, so canSync and sync throw NullPointerException if called first.
     */
    public SyncManager.SyncManagerRequestInterface requestInterface;
    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGDownloadServiceManager downloadServiceManager;
    public SyncManager syncManager;

    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    public boolean canSync() {
        // Only a suspension blocks this target; network and shelf state are not checked here.
        return !requestInterface.isSyncSuspended();
    }

    @Override
    public boolean isTargetType(SyncConfig.SyncType syncType) {
        return syncType == SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL;
    }

    /**
     * Cancellation is honoured between books through the Cancellable built in sync; the hooks
     * below turn off delay, retry and periodic runs.
     */
    @Override public boolean isCancellable() { return true; }
    @Override public int getPriority() { return 0; }
    @Override public boolean isDelayed() { return false; }
    @Override public int getDelayTime() { return 0; }
    @Override public boolean isRetryEnabled() { return false; }
    @Override public int getRetryCount() { return 0; }
    @Override public boolean isPeriodicSync() { return false; }
    @Override public int getPeriodicSyncInterval() { return 0; }

    /**
     * Keeps only the managers that sync uses; accountManager, networkConnection, downloadManager
     * and deviceId are ignored.
     */
    @Override
    public void init(final MGFileManager fileManager, final MGPurchaseContentsManager purchaseContentsManager,
                  final MGDatabaseManager databaseManager, MGAccountManager accountManager,
                  NetworkConnection networkConnection, MGDownloadManager downloadManager,
                  MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String deviceId) {
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.fileManager = fileManager;
        this.downloadServiceManager = downloadServiceManager;
        this.syncManager = syncManager;
    }

    @Override
    public void sync(final SyncConfig.SyncType syncType, final SyncTargetListener listener) {
        // ダウンロードサービスからの通知を監視する
        Observer downloadServiceManagerObserver = new Observer() {
            @Override
            public void update(final Observable obs, final Object obj) {
                // Notifications that are not ObserverNotificationInfo, or that carry another
                // observer type, fall through and are ignored.
                if (obj instanceof ObserverNotificationInfo) {
                    final ObserverNotificationInfo observerInfo = (ObserverNotificationInfo) obj;
                    if (observerInfo.type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        // ダウンロード完了以外の通知は無視
                        if (observerInfo.type != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
                                || (observerInfo.downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                && observerInfo.downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE)) {
                            return;
                        }

                        // Only a notification flagged finished queues a new DOWNLOAD_CONTENT_ALL
                        // request, so the next run is scheduled through the sync manager rather
                        // than started from this callback.
                        if (observerInfo.downloadingInfo.finished) {
                            syncManager.requestSync(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
                        }
                    }
                }
            }
        };
        // Registered before any book is handled so that notifications raised during the loop are
        // seen; it is removed again once the loop ends.
        downloadServiceManager.addObserver(downloadServiceManagerObserver);

        // 一括ダウンロード開始
        Bookshelf bookshelf = BookshelfDB.getInstance().getAllShelf();
        // Reloads the shelf's books and the shelf caches, then sorts, so getBookIds returns the
        // current books in the order sortBooks leaves them.
        bookshelf.reloadBooks(false);
        BookshelfDB.getInstance().reloadCaches();
        bookshelf.sortBooks();
        ArrayList<String> bookIds = bookshelf.getBookIds();
        // Built to reach canDownload and the managers and context it carries, which are passed on
        // to the store helper below.
        BookshelfBatchDownload batchDownload = new BookshelfBatchDownload(purchaseContentsManager, databaseManager,
                fileManager, syncManager, requestInterface.getContext());

        MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
            @Override
            public boolean isTaskCancelled() {
                // Polled once per book, so a cancel request stops the loop before the next book
                // and does not undo calls already made for earlier ones.
                return requestInterface.isCancelRequested(syncType);
            }
        };
        int counter = 0;
        for (String bookId : bookIds) {
            if (cancellable.isTaskCancelled()) {
                break;
            }
            // The counter is incremented before the test, so a collection is requested on the
            // 15th, 30th, 45th book and so on; a shelf of 14 books never requests one.
            if ((++counter) % 15 == 0) {
                System.gc();
            }

            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(bookId);
            // Books with no online item, or rejected by canDownload, are skipped without any
            // report.
            if (item != null && batchDownload.canDownload(item)) {
                // The DownloadPlan's first flag comes from whether the book is image-based
                // content; the purchase process is NONE and the listener arguments are null, so no
                // per-book result comes back to this loop.
                StoreUtils.handlePriceButtonWithoutListener(
                        batchDownload.context,
                        item,
                        batchDownload.purchaseContentsManager, batchDownload.databaseManager, batchDownload.syncManager, null,
                        new DownloadPlan(MGContentsManager.isImageBasedContent(bookId), true, false), false, false,
                        batchDownload.fileManager, null, true, false,
                        null,
                        MGPurchaseContentsManager.PurchaseProcess.NONE);
            }
        }
        downloadServiceManager.deleteObserver(downloadServiceManagerObserver);

        // Reached whether the loop ran to the end or broke on cancellation, and RESULT_OK with a
        // null response is passed either way.
        listener.onResult(SyncTargetBase.Result.RESULT_OK, null);
    }
}
