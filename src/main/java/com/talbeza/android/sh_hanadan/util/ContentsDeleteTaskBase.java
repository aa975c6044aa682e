/*
 * Deletes a fixed list of contents in the background while a non-cancelable progress dialog counts
 * them off. onPreExecute shows the dialog and flags each known online item as pending delete.
 * doInBackground runs deleteContents, which publishes one progress step per deleted item.
 * onPostExecute clears the flags, dismisses the dialog and drops its references.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ContentsDeleteTaskBase extends AsyncTask<Void, Void, Boolean> {
    public final List<String> contentIds;
    public Context context;
    public String message;
    public ProgressDialog progressDialog;
    public MGPurchaseContentsManager purchaseManager;
    public int progress = 0;

    public ContentsDeleteTaskBase(Context context, MGPurchaseContentsManager purchaseManager, List<String> contentIds, String message) {
        // The IDs are copied into an unmodifiable list, so later changes to the caller's list do
        // not affect the run.
        this.contentIds = Collections.unmodifiableList(new ArrayList(contentIds));
        this.context = context;
        this.message = message;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public void onPreExecute() {
        this.progressDialog = MGDialogManager.createProgressDialog(this.context);
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.message);
        // The dialog maximum equals the ID count; an empty list gives a maximum of 0, and
        // deleteContents then returns true at once.
        this.progressDialog.setMax(this.contentIds.size());
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
        for (String contentId : this.contentIds) {
            MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
            if (onlineItem != null) {
                onlineItem.setPendingDelete(true);
            }
        }
    }

    @Override
    public Boolean doInBackground(Void... params) {
        return deleteContents();
    }

    public void onProgressUpdate(Void... values) {
        incrementProgress();
    }

    public void onPostExecute(Boolean success) {
        // Pending flags are cleared whether the run succeeded or not.
        for (String contentId : this.contentIds) {
            MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
            if (onlineItem != null) {
                onlineItem.setPendingDelete(false);
            }
        }
        this.progressDialog.dismiss();
        this.context = null;
        this.purchaseManager = null;
        this.message = null;
    }

    public void incrementProgress() {
        this.progressDialog.setProgress(this.progress + 1);
        this.progress++;
    }

    public Boolean deleteContents() {
        for (int i = 0; i < this.contentIds.size(); i++) {
            String contentId = this.contentIds.get(i);
            // Each attempt gets a fresh latch because a CountDownLatch cannot be reset once it has
            // counted down.
            final CountDownLatch latch = new CountDownLatch(1);
            if (this.purchaseManager.deleteContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                @Override
                public void onDeleted() {
                    latch.countDown();
                }
            })) {
                // Each successful deletion posts one step, which onProgressUpdate turns into
                // incrementProgress on the UI thread.
                publishProgress(new Void[]{null});
            } else {
                // 削除できなかった場合は通知を待って同じコンテンツを再試行する
                boolean notified;
                try {
                    // Waits at most 150 seconds for onDeleted before giving up.
                    notified = latch.await(150L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    notified = false;
                }
                // On timeout or interruption the run stops with false, and the remaining IDs are
                // not tried.
                if (!notified) {
                    return Boolean.FALSE;
                }
                // Decrementing i makes the loop retry the same content ID after the notification;
                // for example, a refusal at index 2 repeats index 2 rather than moving on to 3.
                i--;
            }
        }
        return Boolean.TRUE;
    }
}
