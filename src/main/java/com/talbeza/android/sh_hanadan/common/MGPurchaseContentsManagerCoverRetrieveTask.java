/*
 * Downloads missing or stale cover images for contents queued in the manager's cover register, as
 * a background AsyncTask. onPreExecute announces TASK_BEGIN, and doInBackground drains the
 * register one item at a time at minimum thread priority. onPostExecute or onCancelled then ends
 * the run by calling the loaded listener or announcing TASK_END. Each register access here takes
 * the manager's coverLock first and then the register's own monitor. Ending the run nulls the
 * manager's register and task fields.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.util.CoverUtils;

import java.util.Map;

public class MGPurchaseContentsManagerCoverRetrieveTask extends AsyncTask<Void, Void, Void> {
    public final MGPurchaseContentsManager manager;

    public MGPurchaseContentsManagerCoverRetrieveTask(MGPurchaseContentsManager manager) {
        this.manager = manager;
    }

    public Void retrieveCovers() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // Timestamps are read once before the loop, and every staleness check below uses this
        // snapshot.
        Map<String, MGDatabaseManager.TimeStamps> timeStamps = CoverUtils.getTimeStamps(this.manager.databaseManager2);
        // Cancellation is checked once per item, so a cancel takes effect only after the current
        // download and pause finish.
        while (!isCancelled()) {
            boolean isEmpty;
            synchronized (this.manager.coverLock) {
                MGPurchaseContentsManager.CoverRetreiveRegister coverRetreiveRegister = this.manager.coverRetrieveRegister;
                synchronized (coverRetreiveRegister) {
                    isEmpty = coverRetreiveRegister.items.isEmpty();
                }
            }
            if (isEmpty) {
                break;
            }
            // The item stays in the register until it is removed after handling, whether or not a
            // download happened.
            MGOnlineContentsListItem firstCoverItem = MGPurchaseContentsManager.peekCoverRetrieveItem(this.manager);
            // A download happens only when no temp file exists or the cover is stale, the item is
            // not already loading, and it has a cover URL; otherwise the item is just dropped from
            // the queue.
            if ((!this.manager.isTempFileExisting(firstCoverItem.contentsId) || CoverUtils.isCoverStale(firstCoverItem.contentsId, timeStamps)) && !firstCoverItem.isCoverLoading() && firstCoverItem.getCoverUrl() != null) {
                // The loading flag is cleared after the download whatever its outcome, and
                // observers are notified either way.
                firstCoverItem.setCoverLoading(true);
                MGConnectionManager.MGResponse fetchCover = MGConnectionManager.downloadCover(firstCoverItem.getCoverUrl(), firstCoverItem.contentsId, true, this.manager.fileManager);
                // The timestamp is saved only when a response came back and the result code parsed
                // from its message is 0.
                if (fetchCover != null && MGConnectionManager.getResultCode(fetchCover.message) == 0) {
                    CoverUtils.saveTimeStampA(firstCoverItem.contentsId, 0L, this.manager.databaseManager2);
                }
                firstCoverItem.setCoverLoading(false);
                firstCoverItem.notifyObservers();
            }
            MGPurchaseContentsManager.removeCoverRetrieveItem(this.manager, firstCoverItem);
            try {
                // There is a 100 ms pause between items; an interrupt is only printed and the loop
                // goes on.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Anything still queued, such as after cancellation, is discarded.
        synchronized (this.manager.coverLock) {
            MGPurchaseContentsManager.CoverRetreiveRegister coverRetreiveRegister = this.manager.coverRetrieveRegister;
            synchronized (coverRetreiveRegister) {
                coverRetreiveRegister.items.clear();
            }
        }
        return null;
    }

    /**
     * Reached from onPostExecute and onCancelled, which AsyncTask runs on the main thread. A
     * normal finish notifies the register's loaded listener if one is set, and only a cancelled
     * run posts TASK_END.
     */
    public final void endCoverRetrieval(boolean cancelled) {
        synchronized (this.manager.coverLock) {
            if (!cancelled) {
                MGPurchaseContentsManager.CoverRetreiveRegister coverRetreiveRegister = this.manager.coverRetrieveRegister;
                MGPurchaseContentsManager.coverLoadedListener loadedListener;
                synchronized (coverRetreiveRegister) {
                    loadedListener = coverRetreiveRegister.loadedListener;
                }
                if (loadedListener != null) {
                    MGPurchaseContentsManager.CoverRetreiveRegister currentRegister = this.manager.coverRetrieveRegister;
                    MGPurchaseContentsManager.coverLoadedListener currentListener;
                    synchronized (currentRegister) {
                        currentListener = currentRegister.loadedListener;
                    }
                    currentListener.onCoverLoaded();
                }
            }
            // Both fields are cleared on either path while coverLock is held.
            this.manager.coverRetrieveRegister = null;
            this.manager.coverRetrieveTask = null;
            if (cancelled) {
                MGPurchaseContentsManager.notifyGetImageTask(this.manager, ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END);
            }
        }
    }

    public void completeCoverRetrieval() {
        endCoverRetrieval(false);
    }

    @Override // android.os.AsyncTask
    public Void doInBackground(Void... voids) {
        return retrieveCovers();
    }

    @Override // android.os.AsyncTask
    public void onCancelled() {
        endCoverRetrieval(true);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Void result) {
        completeCoverRetrieval();
    }

    @Override // android.os.AsyncTask
    public void onPreExecute() {
        MGPurchaseContentsManager.notifyGetImageTask(this.manager, ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_BEGIN);
    }
}
