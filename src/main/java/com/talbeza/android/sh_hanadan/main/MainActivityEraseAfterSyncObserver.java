/*
 * Notifications from the sync manager, the purchase contents manager and the download service
 * manager each reschedule a single check on the activity handler, one second later. The check
 * refreshes the state of all three managers. Once hasPendingSync() is true, it unregisters from
 * all three and executes MainActivityEraseObsoleteFormatTask with the stored list. Until then the
 * check reposts itself, so polling continues every second even without further notifications.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Polls sync, contents and download state, then hands the list to MainActivityEraseObsoleteFormatTask and stops
 * observing.
 */
public class MainActivityEraseAfterSyncObserver implements Observer {
    public final MainActivity activity;
    public final ArrayList<ContentsInfo> list;
    public final Runnable runnable;

    public MainActivityEraseAfterSyncObserver(MainActivity activity, ArrayList<ContentsInfo> list) {
        this.activity = activity;
        this.list = list;
        // The runnable is created once and kept in a field, so removeCallbacks can find the same
        // instance and drop a check that is already queued.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                final MainActivity activity = MainActivityEraseAfterSyncObserver.this.activity;
                activity.syncManager.updateSyncState();
                activity.purchaseContentsManager.updateContentsState();
                activity.downloadManager.updateDownloadState();
                // The observer is removed from all three managers before the task starts, so later
                // notifications no longer reach update.
                if (activity.hasPendingSync()) {
                    MainActivityEraseAfterSyncObserver observer = MainActivityEraseAfterSyncObserver.this;
                    MainActivity mainActivity = observer.activity;
                    mainActivity.syncManager.deleteSyncObserver(observer);
                    mainActivity.purchaseContentsManager.deleteObserver(observer);
                    mainActivity.downloadServiceManager.deleteObserver(observer);
                    MainActivity mainActivity2 = observer.activity;
                    ArrayList<ContentsInfo> list2 = observer.list;
                    mainActivity2.asyncTask = new MainActivityEraseObsoleteFormatTask(mainActivity2);
                    // The stored list is passed as the single varargs element, which
                    // doInBackground reads as arraylists[0].
                    mainActivity2.asyncTask.execute(new ArrayList[]{list2});
                    return;
                }
                MainActivityEraseAfterSyncObserver.this.postDelayedCheck();
            }
        };
    }

    /**
     * Removing before posting keeps at most one check queued. For example, three notifications
     * within one second produce one check, one second after the last.
     */
    public final void postDelayedCheck() {
        final MainActivity activity = this.activity;
        activity.handler.removeCallbacks(this.runnable);
        activity.handler.postDelayed(this.runnable, 1000L);
    }

    public final void scheduleRefresh() {
        postDelayedCheck();
    }

    @Override
    public void update(Observable o, Object data) {
        // Sync notifications reschedule the check. So does any data that is not an
        // ObserverNotificationInfo, including null, since instanceof is false for null.
        if (data instanceof SyncNotifyData) {
            scheduleRefresh();
            return;
        }
        if (!(data instanceof ObserverNotificationInfo)) {
            scheduleRefresh();
            return;
        }
        final ObserverNotificationInfo notification = (ObserverNotificationInfo) data;
        // A contents-list result that has an error is ignored; a successful one reschedules.
        if (notification.type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
            if (notification.contentsListReceivedInfo.hasError) {
                return;
            } else {
                scheduleRefresh();
                return;
            }
        }
        // Every other notification type that is not a downloading notification reschedules.
        if (notification.type != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
            scheduleRefresh();
            return;
        }
        // For downloading notifications, only DOWNLOADINGINFO_DOWNLOADED reschedules; every other
        // notify type is ignored.
        if (notification.downloadingInfo.notifyType
                != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
            return;
        } else {
            scheduleRefresh();
        }
    }
}
