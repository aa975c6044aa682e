/*
 * Handles an order-check result for a bulk purchase. On success it moves on to
 * StoreUtils.confirmBulkBuyingDownload, using the managers it holds and the download plan's
 * startDownload and liMode values. For a PUBLIS_CHECK_ORDER result of 6, it lists the returned sub
 * contents in an OK/Cancel dialog whose handler is a StoreUtils$15 built from the same fields and
 * this listener. The constructor stores every argument in a final field, and only onCheckOrder
 * reads them.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;

    /** 注文検証の結果に応じてダウンロード、または購入済みコンテンツの確認ダイアログ表示を行うリスナー */
    public class StoreUtils$7 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener{
        public final Context context;
        public final MGOnlineContentsListItem item;
        public final MGPurchaseContentsManager contentsManager;
        public final MGDatabaseManager databaseManager;
        public final MGFileManager fileManager;
        public final SyncManager syncManager;
        public final MGTaskManager.ConnectionNotifyListener connectionListener;
        public final DownloadPlan downloadPlan;
        public final MGPurchaseContentsManager.PurchaseProcess purchaseProcess;

        public StoreUtils$7(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager contentsManager,
                            MGDatabaseManager databaseManager, MGFileManager fileManager, SyncManager syncManager,
                            MGTaskManager.ConnectionNotifyListener connectionListener, DownloadPlan downloadPlan,
                            MGPurchaseContentsManager.PurchaseProcess purchaseProcess) {
            this.context = context;
            this.item = item;
            this.contentsManager = contentsManager;
            this.databaseManager = databaseManager;
            this.fileManager = fileManager;
            this.syncManager = syncManager;
            this.connectionListener = connectionListener;
            this.downloadPlan = downloadPlan;
            this.purchaseProcess = purchaseProcess;
        }

        /**
         * Returns true when this listener has acted on the result and false otherwise, and a
         * wrapping listener such as StoreUtils$9 stops at true. Only three cases are handled:
         * result 0 with PUBLIS_CHECK_ORDER, result 6 with PUBLIS_CHECK_ORDER, and result 0 with
         * BILLING. For example, BILLING with result 6 falls through and returns false.
         */
        @Override
        public boolean onCheckOrder(int result, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents) {
            if (checkOrderType == CheckOrderType.PUBLIS_CHECK_ORDER) {
                if (result == 0) {
                    // The last argument is null here, whereas StoreUtils$9 passes its stored
                    // sub-content list in the same position.
                    StoreUtils.confirmBulkBuyingDownload(context, item, contentsManager, databaseManager, fileManager,
                            syncManager, connectionListener, downloadPlan.startDownload, downloadPlan.liMode,
                            purchaseProcess, null);
                    return true;
                } else if (result == 6) {
                    // 購入済みのコンテンツを一覧にした確認メッセージを作成する
                    StringBuilder builder = new StringBuilder();
                    builder.append(context.getResources().getString(R.string.bulk_buying_purchased_contents_confirm_message));
                    // Each sub content adds one line made of the list-index string followed by its
                    // name. For example, entries A and B give "header\n<index>A\n<index>B".
                    for (MGTaskManager.ConnectionNotifyListener.SubContent subContent : subContents) {
                        builder.append("\n");
                        builder.append(context.getResources()
                                .getString(R.string.bulk_buying_purchased_contents_confirm_message_list_index));
                        builder.append(subContent.name);
                    }
                    // The listener returns true right after showing the dialog. The choice the
                    // user makes later is handled by the StoreUtils$15 instance, which receives
                    // this listener.
                    MGDialogManager.showTwinBtnAlertDialog(context, new String(builder),
                            context.getResources().getString(R.string.dialog_ok),
                            context.getResources().getString(R.string.dialog_cancel),
                            new StoreUtils$15(contentsManager, context, item, connectionListener,
                                    downloadPlan.startDownload, downloadPlan.liMode, this, purchaseProcess));
                    return true;
                }
            } else if (checkOrderType == CheckOrderType.BILLING) {
                if (result == 0) {
                    StoreUtils.confirmBulkBuyingDownload(context, item, contentsManager, databaseManager, fileManager,
                            syncManager, connectionListener, downloadPlan.startDownload, downloadPlan.liMode,
                            purchaseProcess, null);
                    return true;
                }
            }
            // Any other type and result pair is reported as not handled.
            return false;
        }
    }
