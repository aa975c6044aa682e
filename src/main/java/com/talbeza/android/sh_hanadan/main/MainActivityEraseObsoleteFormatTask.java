/*
 * Background task that deletes downloaded contents whose license format matches a format in
 * SLIM_CONFIG.FALLBACK_VALUES. doInBackground walks the list once per format and loads each
 * license. For each match it updates the bookmarks, removes the download record and in-memory
 * entry, and deletes the files; at the end it saves the checked-format list. onPostExecute
 * dismisses the progress dialog. If anything was erased, it also tells the user and empties the
 * online contents item cache under the global write lock.
 */
package com.talbeza.android.sh_hanadan.main;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.OnlineContentsItemCache;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 指定フォーマットの作品を削除する
 */
public class MainActivityEraseObsoleteFormatTask extends AsyncTask<ArrayList<ContentsInfo>, Void, Boolean> {
    public final MainActivity activity;

    public MainActivityEraseObsoleteFormatTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(ArrayList<ContentsInfo>... arraylists) {
        // Only the first list is read; both callers shown here pass exactly one.
        ArrayList<ContentsInfo> list = arraylists[0];
        return eraseDiscontinuedBooks(list);
    }

    /**
     * 指定フォーマットの本を削除する
     * @return 削除されたものがある場合はtrue、ない場合はfalse
     */
    private boolean eraseDiscontinuedBooks(final ArrayList<ContentsInfo> downloadedList) {
        boolean isEraseContents = false;
        // Formats form the outer loop and contents the inner one, so each license is loaded once
        // per format. For example, 3 formats and 10 contents mean 30 loadLicense calls.
        for (String format : SLIM_CONFIG.FALLBACK_VALUES) {
            for (ContentsInfo info : downloadedList) {
                MGContentsManager.MGLicense contentsLicense = activity.purchaseContentsManager
                        .loadLicense(info.contentId, MGContentsManager.LoadLicenseSortMode.NONE);
                // Contents without a license are logged and skipped, never erased.
                if (contentsLicense == null) {
                    Log.e("PUBLIS", "## MainActivity::CheckFormatAndDeleteIfNeeded: "
                            + "skip process because license is null.");
                } else if (MGContentsManager.contentFormatName(contentsLicense.contentFormat).equals(format)) {
                    // The bookmarks of this content are loaded and written back through
                    // updateBookMarkList with mode 2. This happens before its download record and
                    // files are removed.
                    ArrayList<BookMarkListItem> bookMarkListItems = new ArrayList<BookMarkListItem>();
                    activity.databaseManager.loadBookMarks(bookMarkListItems, info.contentId);
                    activity.databaseManager.updateBookMarkList(2, bookMarkListItems);
                    activity.databaseManager.deleteDownloadList(info.contentId);
                    // The in-memory downloaded-contents collection is updated as well, so it
                    // matches the database without a reload.
                    activity.purchaseContentsManager.downloadedContents.remove(info.contentId);
                    MGFileManager.delete(MGFileManager.toFullPath(info.contentId, false));
                    isEraseContents = true;
                }
            }
        }
        // Called even when nothing matched, just as MainActivityFirstLayoutListener does when it
        // decides no check is needed.
        activity.saveCheckedObsoleteFormatList();
        return isEraseContents;
    }

    @Override
    public void onPostExecute(Boolean contentsErased) {
        // This is the progress dialog that MainActivityFirstLayoutListener showed before the task
        // was started. It is dismissed on both outcomes.
        activity.dialogManager.dismissProgressDialog();
        if (contentsErased) {
            MGDialogManager.showSingleBtnAlertDialog(activity,
                    activity.getString(R.string.MSG_DLG_OLD_DATA_DELETED_ON_UPDATE),
                    activity.getString(R.string.MGV_DLG_LABEL_OK), null);
            // オンラインコンテンツのキャッシュを破棄する
            ReentrantReadWriteLock.WriteLock lock = MGContentsManager.globalWriteLock;
            // The cache is emptied while holding the global write lock, so other users of that
            // lock never see it half-cleared. The finally block releases the lock even if a clear
            // throws.
            lock.lock();
            try {
                OnlineContentsItemCache cache = MGContentsManager.itemCache;
                cache.totalItems.clear();
                cache.clear();
                cache.filteredItems = null;
                cache.savedItems = null;
                cache.recentItems.evictAll();
            } finally {
                lock.unlock();
            }
        }
        // Reset on both paths so the flag that holds back syncContents never stays set after the task ends.
        activity.networkConnection.setPeriodicUpdate(false);
    }
}
