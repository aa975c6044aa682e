/*
 * Answers a two-button confirmation dialog. On a positive answer it shows a progress dialog with
 * an empty message, then an AsyncTask fetches online items in the background, either for the
 * captured list or for the captured item's categories. It runs StoreUtils.handlePriceButton for
 * each item that passes hasStatusFlags(544), and dismisses the dialog on the main thread when
 * done. All inputs are captured once as final fields and shared with the task. The download error
 * reset at the end runs for either answer and does not wait for the background work.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.Arrays;
import java.util.List;

public class StoreUtils$12 implements MGDialogManager.TwinBtnAlertDlgListener {
    public final MGOnlineContentsListItem val$item;
    public final Context val$context;
    public final boolean val$skipExisting;
    public final MGPurchaseContentsManager val$purchaseManager;
    public final MGDatabaseManager val$databaseManager;
    public final SyncManager val$syncManager;
    public final MGTaskManager.ConnectionNotifyListener val$connectionListener;
    public final List val$list;
    public final MGFileManager val$fileManager;
    public final MGPurchaseContentsManager.PurchaseProcess val$purchaseProcess;

    public StoreUtils$12(Context context, List list, MGPurchaseContentsManager purchaseManager, MGOnlineContentsListItem item,
                  MGDatabaseManager databaseManager, SyncManager syncManager,
                  MGTaskManager.ConnectionNotifyListener connectionListener, boolean skipExisting,
                  MGFileManager fileManager, MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
        this.val$context = context;
        this.val$list = list;
        this.val$purchaseManager = purchaseManager;
        this.val$item = item;
        this.val$databaseManager = databaseManager;
        this.val$syncManager = syncManager;
        this.val$connectionListener = connectionListener;
        this.val$skipExisting = skipExisting;
        this.val$fileManager = fileManager;
        this.val$purchaseProcess = purchaseProcess;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            final ProgressDialog progressDialog = MGDialogManager.createProgressDialogWithMessage(this.val$context, "", false, null);
            progressDialog.show();
            final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(final Void... param) {
                    // Runs at minimum priority so the per-item loop yields CPU time to other
                    // threads.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // With no captured list, the item's categories are wrapped by Arrays.asList
                    // into a fixed-size list and used as the query; otherwise the captured list is
                    // queried as given.
                    List<MGOnlineContentsListItem> items = (val$list == null)
                            ? val$purchaseManager.getOnlineItemsSync(Arrays.asList(val$item.getCategories()))
                            : val$purchaseManager.getOnlineItemsSync(val$list);
                    for (MGOnlineContentsListItem item : items) {
                        // Items for which hasStatusFlags(544) is false are skipped without any
                        // callback.
                        if (item.hasStatusFlags(544)) {
                            // The image-based flag comes from the looped item's contents id, but
                            // the free-subscription flag comes from the captured item, so every
                            // item in one batch shares that flag.
                            DownloadPlan plan = new DownloadPlan(MGContentsManager.isImageBasedContent(item.getContentsId()), val$item.isFreeSubscription(), val$skipExisting, false);
                            // Passes null where StoreUtilsPriceButtonConfirmListener passes its
                            // download result listener, so no per-item result is reported; the
                            // returned boolean is discarded.
                            StoreUtils.handlePriceButton(val$context, item, val$purchaseManager,
                                    val$databaseManager, val$syncManager, val$connectionListener, plan,
                                    false, false, val$fileManager, null, true, false, null, val$purchaseProcess);
                        }
                    }
                    // Sleeps 500 ms before returning, so the dialog stays up at least that long
                    // after the loop, even when the fetched list is empty.
                    SystemClock.sleep(500);
                    return null;
                }

                @Override
                public void onPostExecute(final Void result) {
                    // onPostExecute runs on the main thread, where the dialog may be dismissed.
                    dismissDialog();
                }

                public void dismissDialog() {
                    // Dismisses only while the dialog is still showing, so a dialog already closed
                    // is left alone.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };
            asyncTask.execute();
        }
        // On a positive answer this runs as soon as execute() returns, before the background loop
        // has finished.
        this.val$item.resetDownloadError();
    }
}
