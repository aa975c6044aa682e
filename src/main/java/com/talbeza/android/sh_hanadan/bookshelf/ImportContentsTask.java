/*
 * Runs a background import that merges every item of the purchase manager's contents list into the
 * stored content-id list of one named shelf, then rebuilds the each-series shelves. onPreExecute
 * sets up and shows the progress dialog on the UI thread. doInBackground calls importContents,
 * whose runner publishes (progress, max) pairs that onProgressUpdate applies to the dialog, and
 * onPostExecute dismisses the dialog. The contents list is read only inside the purchase manager's
 * read-locked call, and the series rebuild starts after that call returns.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGContentsManager.ContentsListOperationRunner;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

import java.util.ArrayList;
import java.util.List;

public class ImportContentsTask extends AsyncTask<Void, Integer, Integer> {
    public final ProgressDialog progressDialog;
    public final PBApplication application;
    public final String shelfName;
    public final MGPurchaseContentsManager purchaseManager;

    public ImportContentsTask(ProgressDialog progressDialog, PBApplication application, String shelfName, MGPurchaseContentsManager purchaseManager) {
        this.progressDialog = progressDialog;
        this.application = application;
        this.shelfName = shelfName;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public Integer doInBackground(Void... params) {
        return importContents();
    }

    public Integer importContents() {

        ContentsListOperationRunner importFromFileRunner = new ContentsListOperationRunner() {

            @Override
            public int run(List<MGOnlineContentsListItem> contentsList) {
                // The first update sends a max of -1, so onProgressUpdate sees 0 and -1 as unequal
                // and keeps the loading message. The real size is published on the next line.
                publishProgress(0, -1);
                int progress = 0;
                int max = contentsList.size();
                publishProgress(progress, max);

                //import contents
                MGDatabaseManager mgDatabaseManager = application.getMGDatabaseManager();
                // The shelf's stored ids are loaded first, so new ids are appended after them and
                // an id already present is not added twice before the whole list is written back.
                ArrayList<String> contentIdList = mgDatabaseManager.getContentIds(shelfName);
                for (MGOnlineContentsListItem item : contentsList) {
                    if (!contentIdList.contains(item.getContentsId())) {
                        contentIdList.add(item.getContentsId());
                    }
                    progress++;
                    // Progress is published every tenth item to limit UI updates; for 25 items the
                    // updates arrive at 10 and 20, and the final publish below sends 25.
                    if (progress % 10 == 0) {
                        publishProgress(progress, max);
                    }
                }
                // This final update makes progress equal to max, which switches the dialog to the
                // save message before the database insert. With an empty list both values are 0,
                // so the message switches at once.
                publishProgress(progress, max);
                mgDatabaseManager.insertContentListEntries(shelfName, contentIdList);

                return 0;
            }
        };

        // The runner sees the contents list only while the purchase manager holds its read lock.
        purchaseManager.runWithReadLock(importFromFileRunner);

        //register series bookshelf
        ShelfUtils.rebuildEachSeriesShelves();

        return null;
    }

    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    @Override
    public void onPostExecute(Integer totalCount) {
        dismissProgressDialog();
    }

    @Override
    public void onPreExecute() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, and the key listener consumes any key that
        // MGDialogManager.isBlockingKey reports.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.isBlockingKey(keyCode);
            }
        });
        // Max is set to 1 only until the first progress update replaces it.
        progressDialog.setMax(1);
        progressDialog.setMessage("loading\u2026");
        progressDialog.show();
    }

    @Override
    public void onProgressUpdate(Integer... args) {
        progressDialog.setProgress(args[0]);
        progressDialog.setMax(args[1]);
        // The save message appears once progress reaches max, which the final publish in
        // importContents guarantees.
        if (args[0].equals(args[1])) {
            progressDialog.setMessage("save to database\u2026");
        }
    }
}
