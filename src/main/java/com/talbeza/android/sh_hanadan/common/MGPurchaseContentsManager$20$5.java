/*
 * Reverts local purchases that the server list no longer covers, inside one contents-list write
 * transaction. Each item of the given list is looked up in the shared item cache. A cached item is
 * reset to not purchased, written back and counted when it is purchased or has a last date, and is
 * either absent from the depended map or is auto-renewable and expired or unlisted. The count is
 * returned to the caller, which uses it to choose the sync result.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$20$5 implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager$20 owner;
    public final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependedItems;
    public final boolean updateLocal;
    /**
     * Filled with reverted items only when updateLocal is true; the caller merges it into the set
     * of items it saves.
     */
    public final Map<String, MGOnlineContentsListItem> updatedItems;

    public MGPurchaseContentsManager$20$5(MGPurchaseContentsManager$20 owner, Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependMoment, boolean update, final Map<String, MGOnlineContentsListItem> target) {
        this.owner = owner;
        this.dependedItems = dependMoment;
        this.updateLocal = update;
        this.updatedItems = target;
    }

    @Override
    public int run(final List<MGOnlineContentsListItem> contentsItems) {
        return owner.manager.databaseManager2.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
            @Override
            public int execute(SQLiteDatabase db) {
                // 一覧に含まれなくなった購入済みコンテンツを未購入状態に戻す
                int updateCount = 0;
                for (MGOnlineContentsListItem contentsItem : contentsItems) {
                    MGOnlineContentsListItem previousItem = MGContentsManager.itemCache.get(contentsItem.contentsId);

                    // Items missing from the cache are skipped. Listed items are kept unless they
                    // are auto-renewable; those fall through to the expiry check, so an
                    // auto-renewable item listed with a past expiry is reverted.
                    if (null == previousItem || dependedItems.containsKey(previousItem.contentsId) && !previousItem.isAutoRenewable()) {
                        continue;
                    }

                    // 有効期限内の自動更新コンテンツはそのまま
                    if (previousItem.isAutoRenewable()) {
                        UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem dependedItem = dependedItems.get(previousItem.contentsId);
                        if (dependedItem != null
                                && !MGPurchaseContentsManager.isExpired(owner.manager, dependedItem.subscribeExpiresDate)) {
                            continue;
                        }
                    }

                    // Items already unpurchased with no last date need no write and are not
                    // counted, so an unchanged list gives 0.
                    if (!previousItem.purchased && previousItem.lastDate == null) {
                        continue;
                    }
                    // The item loses its purchase, date, parent, trial and one-time-free state,
                    // and the reset fields are written to its contents-list row by id.
                    previousItem.purchased = false;
                    previousItem.lastDate = null;
                    previousItem.setParentId("PARENT_ID_NONE");
                    previousItem.applyContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                    previousItem.trialItem = false;
                    previousItem.oneTimeFreeItem = false;
                    owner.manager.databaseManager2.updateContentList(db, previousItem.contentsId, previousItem.isPurchasedFlag(), previousItem.getLastDate(),
                            previousItem.getPages(),
                            previousItem.getSubCode(), previousItem.getNumberThreadSafe(), previousItem.getAuthorName(), previousItem.getVolume(), previousItem.getParentIdSafe(),
                            previousItem.isTrial(), previousItem.oneTimeFreeItem);
                    ++updateCount;
                    if (updateLocal) {
                        updatedItems.put(previousItem.contentsId, previousItem);
                    }
                }
                // The transaction is marked successful only when at least one row was written.
                if (updateCount > 0) {
                    db.setTransactionSuccessful();
                }
                return updateCount;
            }
        });
    }
}
