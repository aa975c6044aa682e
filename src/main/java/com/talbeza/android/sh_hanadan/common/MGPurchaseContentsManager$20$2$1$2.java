/*
 * Applies each received purchase entry to its cached list item and to the content-list table
 * inside one write transaction. For every entry whose content is in MGContentsManager.itemCache,
 * expired auto-renewable subscriptions and entries identical to what the item already holds are
 * skipped. Otherwise the item's fields are updated in memory and the same values are written
 * through updateContentList. The count of written entries is returned and also decides whether the
 * transaction is marked successful. When outer.updateLocal is set, each updated item is also
 * collected in parent.changedItems.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.Date;
import java.util.Iterator;

public class MGPurchaseContentsManager$20$2$1$2 implements MGDatabaseManager.WriteTransactinableRunner {

    public final MGPurchaseContentsManager$20$2$1 parent;

    public MGPurchaseContentsManager$20$2$1$2(MGPurchaseContentsManager$20$2$1 parent) {
        this.parent = parent;
    }

    @Override
    public int execute(SQLiteDatabase db) {
        int retentionCount = 0;
        Iterator<String> iterator = parent.items.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem purchasedContent = parent.items.get(key);
            // A null entry returns -1 without marking the transaction successful, discarding any
            // rows already written in this run.
            if (purchasedContent == null) {
                return -1;
            }
            final MGOnlineContentsListItem item = MGContentsManager.itemCache.get(purchasedContent.contentId);
            if (item != null) {
                if (item.isAutoRenewable()) {
                    // 更新時の expires の日付を取得
                    final Date dateExpir = purchasedContent.subscribeExpiresDate;
                    // Only auto-renewable items are checked for expiry; any other item always goes
                    // on to the change test below.
                    if (MGPurchaseContentsManager.isExpired(parent.outer.owner.manager, dateExpir)) {
                        // 期限切れのため、DB には追加しない
                        continue;
                    }
                }
                // An entry counts as unchanged only when the item is already purchased, has a
                // non-null lastDate equal to the entry's purchase date, the same parent id, and
                // trialItem equal to purchasedInExternalStore. A non-purchased item or a null
                // lastDate is always written.
                if (item.purchased && item.lastDate != null && item.lastDate.equals(purchasedContent.contentPurchasedDate)
                        && item.getParentIdText().equals(purchasedContent.parentId)
                        && item.trialItem == purchasedContent.purchasedInExternalStore) {
                    continue;	// 変化ないのでスキップ
                }

                item.purchased = true;
                // Price fields are copied to the item only for non-issued entries, while the
                // database call below still receives the entry's own values in every case.
                if(!purchasedContent.issued) {
                    item.pages = purchasedContent.currencyType;
                    item.setSubCode(purchasedContent.contentPrice);
                    item.setNumber(purchasedContent.coinPrice);
                }
                item.lastDate = purchasedContent.contentPurchasedDate;
                item.setParentId(purchasedContent.parentId);
                item.trialItem = purchasedContent.purchasedInExternalStore ;
                item.oneTimeFreeItem = purchasedContent.issued;

                parent.outer.owner.manager.databaseManager2.updateContentList(db, item.contentsId, true, purchasedContent.contentPurchasedDate, purchasedContent.currencyType, purchasedContent.contentPrice, purchasedContent.coinPrice, purchasedContent.rewardCoinOfReading, purchasedContent.priceInCoinForPpv, purchasedContent.parentId, purchasedContent.purchasedInExternalStore, purchasedContent.issued);
                retentionCount++;

                if (parent.outer.updateLocal) {
                    final String curContentsId = item.contentsId;
                    parent.changedItems.put(curContentsId, item);
                }
            }
        }
        // Example: three entries where one is expired and one is unchanged gives retentionCount 1,
        // so the transaction commits and 1 is returned; with 0, nothing is marked successful.
        if (retentionCount > 0) {
            db.setTransactionSuccessful();
        }
        return retentionCount;
    }
}
