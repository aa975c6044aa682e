/*
 * Refreshes the main activity's sync, purchased-contents and download states in turn, then
 * notifies the given observer through the activity's handler.
 */
package com.talbeza.android.sh_hanadan.main;

import java.util.Observer;

public class MainActivityRefreshStatesRunnable implements Runnable {
    public final MainActivity activity;
    public final java.util.Observer observer;

    public MainActivityRefreshStatesRunnable(MainActivity activity, Observer observer) {
        this.activity = activity;
        this.observer = observer;
    }

    @Override
    public void run() {
        final MainActivity activity = this.activity;
        activity.syncManager.updateSyncState();
        activity.purchaseContentsManager.updateContentsState();
        activity.downloadManager.updateDownloadState();
        // The observer is called through the handler, so it runs on the handler's thread after all
        // three updates have returned, whatever thread ran this runnable.
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // With MainActivityEraseAfterSyncObserver, null data schedules a delayed check.
                observer.update(null, null);
            }
        });
    }
}
