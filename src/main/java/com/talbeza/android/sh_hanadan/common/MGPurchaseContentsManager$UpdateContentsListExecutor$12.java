/*
 * Rewrites the purchased-subscription rows inside one write transaction. First it deletes each
 * stored row whose content ID is absent from the executor's user-dependent items. Then it writes a
 * row for each given item whose user-dependent record carries both an original purchase date and
 * an expiry date. The return value counts only the deletes and writes that reported success.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.List;

/**
 * 自動更新の購読情報をDBに反映する
 */
public class MGPurchaseContentsManager$UpdateContentsListExecutor$12 implements MGDatabaseManager.WriteTransactinableRunner {
    public final List items;

    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$12(MGPurchaseContentsManager.UpdateContentsListExecutor executor,List items
    ) {
        this.executor = executor;
        this.items = items;
    }
    @Override
    public int execute(SQLiteDatabase db) {
        int count =0;
        // データベース側のレコード操作
        List<PurchasedSubscriptionInfo> purchasedSubscriptionInfos = executor.databaseManager.getPurchasedSubscriptions(db);
        for (PurchasedSubscriptionInfo subscribeItem : purchasedSubscriptionInfos) {
            // ユーザー依存情報に無い購読情報は削除する
            boolean shouldDeletePSI;
            // The lock is taken per lookup, not across the loop, so the user-dependent map can
            // change between rows.
            synchronized (executor.userDependedLock) {
                shouldDeletePSI = !executor.userDependedItems.containsKey(subscribeItem.contentId);
            }
            if(shouldDeletePSI){
                if (executor.databaseManager.deletePurchasedSubscriptionInfo2(db, subscribeItem.contentId)) {
                    count++;
                }
            }
        }

        for (MGOnlineContentsListItem item : (List<MGOnlineContentsListItem>)items) {
            UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem dependedItem;
            synchronized (executor.userDependedLock) {
                dependedItem = executor.userDependedItems.get(item.contentsId);
            }
            // An item with no record, or with either date null, writes nothing here, and its
            // stored row survives only if the first loop found its ID in the map.
            boolean isNotCancelled = (dependedItem != null &&
                    dependedItem.subscribeOriginalPurchaseDate != null &&
                    dependedItem.subscribeExpiresDate != null);
            if (isNotCancelled) {
                // PurchasedSubscriptionInfoに、自動更新定期購読についての情報をセットする
                if (executor.databaseManager.setPurchasedSubscriptionInfo2(db, new PurchasedSubscriptionInfo(item.contentsId,
                        dependedItem.subscribeOriginalPurchaseDate,
                        dependedItem.subscribeExpiresDate,
                        false))) {
                    count++;
                }
            }
        }
        // count stays 0 only when no delete or write reported success, and only then is the
        // transaction left unmarked.
        if (count > 0) {
            db.setTransactionSuccessful();
        }
        return count;
    }
}
