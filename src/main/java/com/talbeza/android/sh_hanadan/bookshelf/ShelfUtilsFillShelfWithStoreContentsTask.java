/*
 * Debug task that takes every content id from the purchase contents list and sets them as the book
 * ids of one shelf. onPreExecute shows the dialog on the UI thread. doInBackground gathers the ids
 * under the manager's read lock, then writes them to the matching shelf. onPostExecute dismisses
 * the dialog. The caller must build the dialog before calling execute.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 【デバッグ】ストアの作品一覧をそのまま指定の本棚に登録するタスク(本棚メニューから起動)。
 * 実行中は進捗ダイアログを表示する。
 */
public class ShelfUtilsFillShelfWithStoreContentsTask extends AsyncTask<Void, Void, Void> {
    public final ProgressDialog progressDialog;
    public final PBApplication application;
    public final String shelfId;
    public final MGPurchaseContentsManager manager;

    public ShelfUtilsFillShelfWithStoreContentsTask(ProgressDialog progressDialog, PBApplication application, String shelfId,
            MGPurchaseContentsManager manager) {
        this.progressDialog = progressDialog;
        this.application = application;
        this.shelfId = shelfId;
        this.manager = manager;
    }

    @Override
    public void onPreExecute() {
        progressDialog.show();
    }

    @Override
    public Void doInBackground(Void... params) {
        // Ids are copied out inside the callback, so the database write below runs after
        // runWithReadLock has returned.
        final ArrayList<String> contentIds = new ArrayList<String>();
        manager.runWithReadLock(new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> contentsList) {
                for (MGOnlineContentsListItem item : contentsList) {
                    contentIds.add(item.contentsId);
                }
                // The value returned from runWithReadLock is ignored, so 0 carries no meaning
                // here.
                return 0;
            }
        });
        BookshelfDB db = BookshelfDB.getInstance();
        // Shelves are matched by UUID and only the first match is written. With no match nothing
        // changes, and the dialog still closes.
        for (Bookshelf shelf : db.getShelves()) {
            if (shelf.getUuid().equals(shelfId)) {
                db.setShelfBookIds(shelf, contentIds);
                break;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        progressDialog.dismiss();
    }
}
