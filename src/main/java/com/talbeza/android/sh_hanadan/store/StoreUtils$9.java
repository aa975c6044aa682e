/*
 * Wraps an optional delegate order-check listener and gives every result to the delegate first. It
 * uses its own handling only when the delegate is null or returns false. That fallback treats
 * PUBLIS_CHECK_ORDER and BILLING alike: result 0 starts StoreUtils.confirmBulkBuyingDownload with
 * PurchaseProcess.NORMAL and the sub-content list captured at construction.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;

    public class StoreUtils$9 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener{
        public final Context context;
        public final MGOnlineContentsListItem item;
        public final MGPurchaseContentsManager contentsManager;
        public final MGDatabaseManager databaseManager;
        public final MGFileManager fileManager;
        public final SyncManager syncManager;
        public final MGTaskManager.ConnectionNotifyListener connectionListener;
        public final DownloadPlan downloadPlan;
        /**
         * This raw list is captured when the listener is built and is separate from the method
         * parameter of the same name. Only this stored list reaches confirmBulkBuyingDownload.
         */
        public final List subContents;
        public final MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener;

        public StoreUtils$9(MGPurchaseContentsManager.OnCheckOrderNotifyListener checkOrderListener, Context context,
                            MGOnlineContentsListItem item, MGPurchaseContentsManager contentsManager,
                            MGDatabaseManager databaseManager, MGFileManager fileManager, SyncManager syncManager,
                            MGTaskManager.ConnectionNotifyListener connectionListener, DownloadPlan downloadPlan,
                            List subContents) {
            this.checkOrderListener = checkOrderListener;
            this.context = context;
            this.item = item;
            this.contentsManager = contentsManager;
            this.databaseManager = databaseManager;
            this.fileManager = fileManager;
            this.syncManager = syncManager;
            this.connectionListener = connectionListener;
            this.downloadPlan = downloadPlan;
            this.subContents = subContents;
        }

        @Override
        public boolean onCheckOrder(int result, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
            // When the delegate reports the result as handled, the fallback below is skipped, so
            // no download confirmation runs twice.
            if (checkOrderListener != null && checkOrderListener.onCheckOrder(result, checkOrderType, subContents)) {
                return true;
            }

            if (checkOrderType == CheckOrderType.PUBLIS_CHECK_ORDER ||
                    checkOrderType == CheckOrderType.BILLING) {
                if (result == 0) {
                    // The method deliberately passes this.subContents, not the subContents
                    // parameter. The parameter goes only to the delegate.
                    StoreUtils.confirmBulkBuyingDownload(context, item, contentsManager, databaseManager, fileManager,
                            syncManager, connectionListener, downloadPlan.startDownload, downloadPlan.liMode,
                            MGPurchaseContentsManager.PurchaseProcess.NORMAL, this.subContents);
                    return true;
                }
            }
            // Nonzero results of either type, and any other check type, come back as not handled.
            return false;
        }
    }
