/*
 * Deletes cached thumbnails in the tmp directory whose stored timestamp no longer matches the
 * item's size, then reports the names it removed. On a worker thread, doInBackground checks
 * fileNames against one timestamp snapshot. onPostExecute then passes deletedNames to the listener
 * on the UI thread.
 */
package com.talbeza.android.sh_hanadan.util;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/** 不要なサムネイルを削除するタスクです。 */
public class DeleteCoversTask extends AsyncTask<Void, Void, Void> {

    public final MGDatabaseManager manager;
    public final ArrayList<String> fileNames;
    public final ArrayList<String> deletedNames;
    public final CoverUtils.DeleteCoverListener listener;

    public DeleteCoversTask(MGDatabaseManager manager, ArrayList<String> fileNames, ArrayList<String> deletedNames, CoverUtils.DeleteCoverListener listener) {
        super();
        this.manager = manager;
        this.fileNames = fileNames;
        this.deletedNames = deletedNames;
        this.listener = listener;
    }

    /** 不要なサムネイルを削除します。 */
    public Void deleteStaleCovers() {
        // タスクのスレッド優先度を下げる
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // One snapshot serves the whole loop, so timestamps saved during the run are not seen.
        Map<String, MGDatabaseManager.TimeStamps> timeStampMap = CoverUtils.getTimeStamps(manager);
        for (String fileName : fileNames) {
            // Cancelling stops at the next name. AsyncTask then skips onPostExecute, so the
            // listener hears nothing about names already deleted.
            if (isCancelled()) {
                return null;
            }
            if (CoverUtils.isCoverStale(fileName, timeStampMap)) {
                // Each name serves as the contents ID for the check and as the tmp file name.
                // deletedNames is the caller's list and is appended to.
                deletedNames.add(fileName);
                String tmpFileName = "tmp" + File.separatorChar + fileName;
                MGFileManager.delete(tmpFileName);
            }
        }
        return null;
    }

    /** 不要なサムネイルが削除されたことを通知します。 */
    public void notifyDeleted() {
        if (listener != null) {
            listener.onCoversDeleted(deletedNames);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        return deleteStaleCovers();
    }

    @Override
    public void onPostExecute(Void nothing) {
        notifyDeleted();
    }
}
