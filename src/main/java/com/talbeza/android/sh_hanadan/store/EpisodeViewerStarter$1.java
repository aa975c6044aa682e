package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Download observer for one item. It opens the viewer once that item's content is ready and
 * unregisters itself first.
 */
public class EpisodeViewerStarter$1 implements Observer {
    public final EpisodeViewerStarter starter;
    public final MGOnlineContentsListItem item;
    public final MGDownloadServiceManager serviceManager;
    public final MGDatabaseManager databaseManager;
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager purchaseManager;
    public final SyncManager syncManager;

    public EpisodeViewerStarter$1(EpisodeViewerStarter starter,
            MGOnlineContentsListItem item, MGDownloadServiceManager
            serviceManager, MGDatabaseManager databaseManager,
            MGFileManager fileManager, MGPurchaseContentsManager
            purchaseManager, SyncManager syncManager) {
        this.starter = starter;
        this.item = item;
        this.serviceManager = serviceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.purchaseManager = purchaseManager;
        this.syncManager = syncManager;
    }

    @Override
    public void update(Observable observable, Object obj) {
        // Anything other than a downloading notification is ignored.
        if (obj instanceof ObserverNotificationInfo) {
            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) obj;
            if (observerNotificationInfo.type != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                return;
            }
            final ObserverNotificationInfo.DownloadingInfo downloadingInfo = observerNotificationInfo.downloadingInfo;
            // A null item, a null id or another content id only refreshes the series screen. The
            // observer stays registered.
            if (this.item == null || this.item.getContentsId() == null
                    || !this.item.getContentsId().equals(downloadingInfo.contentsId)) {
                this.starter.requestSeriesRefresh();
            } else if (this.item == null || this.item.isMarked() || this.item.hasStatusFlags(24)) {
                this.starter.requestSeriesRefresh();
            } else {
                ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = downloadingInfo.notifyType;
                // For progressive downloads, the first file finishing (fileIndex 0) is enough to
                // open the progressive viewer. Later files are ignored.
                if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
                        && downloadingInfo.fileIndex == 0) {
                    // The status is read when the notification arrives. If it is not
                    // progressive-downloading, the observer stays registered and waits for
                    // DOWNLOADED.
                    if (this.item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
                        // Unregistered before posting, so a repeated notification cannot queue a
                        // second viewer open.
                        this.serviceManager.deleteObserver(this);
                        this.starter.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (EpisodeViewerStarter$1.this.starter.isActivityGone()) {
                                    return;
                                }
                                EpisodeViewerStarter$1.this.starter.dismissDialog();
                                StoreUtils.startViewerStreaming(EpisodeViewerStarter$1.this.starter.activity, EpisodeViewerStarter$1.this.item, EpisodeViewerStarter$1.this.databaseManager, false, EpisodeViewerStarter$1.this.fileManager, EpisodeViewerStarter$1.this.purchaseManager, EpisodeViewerStarter$1.this.syncManager);
                                EpisodeViewerStarter$1.this.starter.requestSeriesRefresh();
                                EpisodeViewerStarter$1.this.starter.notifyShowViewer();
                            }
                        });
                    }
                } else if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                    // Unregistered before posting, so a repeated notification cannot queue a
                    // second viewer open.
                    this.serviceManager.deleteObserver(this);
                    this.starter.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the activity is gone, nothing below runs, including
                            // notifyShowViewer. The observer has already been removed.
                            if (EpisodeViewerStarter$1.this.starter.isActivityGone()) {
                                return;
                            }
                            EpisodeViewerStarter$1.this.starter.dismissDialog();
                            EpisodeViewerStarter$1.this.starter.requestSeriesRefresh();
                            // For DOWNLOADED, fileIndex is treated as a result code: 0 opens the
                            // normal viewer, and any other value goes through isDisplayableError.
                            if (downloadingInfo.fileIndex == 0) {
                                StoreUtils.startViewer(EpisodeViewerStarter$1.this.starter.activity, EpisodeViewerStarter$1.this.item, EpisodeViewerStarter$1.this.databaseManager, EpisodeViewerStarter$1.this.purchaseManager, EpisodeViewerStarter$1.this.syncManager, false);
                                EpisodeViewerStarter$1.this.starter.notifyShowViewer();
                                return;
                            }
                            boolean isDisplayableError = EpisodeViewerStarter.isDisplayableError(EpisodeViewerStarter$1.this.starter, downloadingInfo.fileIndex);
                            // Error dialogs are never shown over MainActivity; the flow just
                            // finishes.
                            if (EpisodeViewerStarter$1.this.starter.activity instanceof MainActivity) {
                                isDisplayableError = false;
                            }
                            if (isDisplayableError) {
                                // notifyShowViewer waits until the user confirms the error dialog.
                                MGDialogManager.showDownloadErrorDialog(EpisodeViewerStarter$1.this.starter.activity, downloadingInfo.fileIndex, new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        EpisodeViewerStarter$1.this.starter.notifyShowViewer();
                                    }
                                });
                            } else {
                                EpisodeViewerStarter$1.this.starter.notifyShowViewer();
                            }
                        }
                    });
                }
            }
        }
    }
}
