/*
 * Runs the bulk purchase started by the buy button. On a pool thread it fetches the online record
 * of the first selected item. Back on the UI thread, a null record unlocks the screen and clears
 * purchasing. A found record builds the listener chain and passes the selected ids to StoreUtils,
 * either straight to checkPurchasedContents or first through requestMissingContents for the ids
 * that filterUnknownContentIds returns. Results come back to the view through those listeners
 * rather than through this task.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

public class PurchaseTask extends AsyncTask<Void, Void, MGOnlineContentsListItem> {
    public final SelectedSubContentsListView view;
    public final List<MGLightContentsListItem> items;

    public PurchaseTask(SelectedSubContentsListView view, List<MGLightContentsListItem> items) {
        this.view = view;
        this.items = items;
    }

    /**
     * Runs on the worker thread at lowest priority; items must be non-empty or get(0) throws, and
     * the buy button's isEmpty check ensures that before the task is created.
     */
    public MGOnlineContentsListItem loadItem() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        return SelectedSubContentsListView.purchaseContentsManager2.getOnlineItemSync(items.get(0).contentsId);
    }

    @Override
    public MGOnlineContentsListItem doInBackground(Void... params) {
        return loadItem();
    }

    /**
     * 選択されたContentsから一括でダウンロードをする
     */
    @Override
    public void onPostExecute(MGOnlineContentsListItem item) {
        // With no record the purchase cannot go on: onLoadFinished re-enables the list and the
        // button, and clearing purchasing lets the button start a new purchase.
        if (item == null) {
            SelectedSubContentsListView.onLoadFinished(this.view);
            this.view.purchasing = false;
        } else {
            Context context = this.view.context;
            MGPurchaseContentsManager purchaseContentsManager = SelectedSubContentsListView.purchaseContentsManager2;
            MGDatabaseManager databaseManager = this.view.databaseManager;
            SyncManager syncManager = this.view.syncManager;
            // All three listeners hold this view, so connection results, selection callbacks and
            // order checks are applied to this screen.
            StoreConnectionNotifyListener connectionNotifyListener = new StoreConnectionNotifyListener(this.view);
            MGFileManager fileManager = this.view.fileManager;
            SelectContentsFailedListener selectContentsListener = new SelectContentsFailedListener(this.view);
            CompleteVerificationListener checkOrderListener = new CompleteVerificationListener(this.view);
            // A null or empty list skips the purchase call, but the analytics event below is still
            // sent.
            if (this.items != null && this.items.size() != 0) {
                ArrayList<String> contentsIds = new ArrayList<>();
                for (MGLightContentsListItem lightContentsListItem : this.items) {
                    contentsIds.add(lightContentsListItem.contentsId);
                }
                // The first item's download need fills both leading flags of the plan and the
                // matching two booleans passed to checkPurchasedContents, so both paths use the
                // same download settings.
                boolean needsDownload = MGContentsManager.needsDownload(item.getContentsId());
                DownloadPlan plan = new DownloadPlan(needsDownload, needsDownload, false);
                // The download listener serves both paths, and the missing-contents listener
                // receives that same listener together with the plan and the selected items.
                StoreUtils$9 downloadListener = new StoreUtils$9(checkOrderListener, context, item,
                        purchaseContentsManager, databaseManager, fileManager, syncManager, connectionNotifyListener, plan,
                        contentsIds);
                StoreUtilsPurchaseCheckContentsListListener missingContentsListener = new StoreUtilsPurchaseCheckContentsListListener(selectContentsListener, item,
                        connectionNotifyListener, context, purchaseContentsManager, plan, downloadListener, this.items);
                // The ids are copied into an array sized to the list before the unknown ids are
                // filtered.
                List<String> missingContentsIds = StoreUtils.filterUnknownContentIds(
                        contentsIds.toArray(new String[contentsIds.size()]));
                // An empty result from filterUnknownContentIds takes the normal purchase path.
                // Otherwise the missing IDs and their listener go to requestMissingContents.
                if (missingContentsIds.size() == 0) {
                    StoreUtils.checkPurchasedContents(context, purchaseContentsManager, item, connectionNotifyListener,
                            needsDownload, needsDownload, false, downloadListener,
                            MGPurchaseContentsManager.PurchaseProcess.NORMAL, this.items);
                } else {
                    StoreUtils.requestMissingContents(context, item, purchaseContentsManager,
                            connectionNotifyListener, plan, selectContentsListener,
                            MGPurchaseContentsManager.PurchaseProcess.NORMAL, missingContentsIds, downloadListener,
                            missingContentsListener);
                }
            }
            // Tracks the purchase with the first record's thumbnail key and purchaseValue, the
            // total price last reported by the adapter's buying-count callback, which is null if
            // that callback has not yet run.
            AnalyticsConfig.action.trackEvent("detail", "purchase", null, item.getThumbnailKey(), null, this.view.purchaseValue);

        }
    }
}
