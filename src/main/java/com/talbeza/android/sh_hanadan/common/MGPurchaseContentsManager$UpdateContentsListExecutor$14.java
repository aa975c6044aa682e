/*
 * Brings one slice [startIndex, endIndex) of the shared item snapshot in line with the
 * user-dependent ownership records, both in memory and in the contents-list table, within a single
 * write transaction. Items with purchase info are left alone. An item with no record, or an
 * auto-renewable one whose expiry has passed, is reset to unpurchased. Any other item whose
 * purchase fields differ from its record is overwritten from it. The return value is the number of
 * rows rewritten.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.List;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$14 implements MGDatabaseManager.WriteTransactinableRunner {

    /** 親クラスのインスタンス */
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    /** 処理対象アイテム範囲の開始位置(含む) */
    public final int startIndex;
    /** 処理対象アイテム範囲の終了位置(含まない) */
    public final int endIndex;

    public final List items;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$14(MGPurchaseContentsManager.UpdateContentsListExecutor executor, int startIndex,int endIndex
    , List items
    ) {
        this.executor = executor;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.items = items;
    }
    @Override
    public int execute(SQLiteDatabase db) {
        int changed = 0;
        for (int i = startIndex; i < endIndex; i++) {

            MGOnlineContentsListItem item = (MGOnlineContentsListItem)items.get(i);
            // ユーザー依存情報をCIDで検索する。なければnull
            UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem dependedItem;
            synchronized (executor.userDependedLock) {
                dependedItem = executor.userDependedItems.get(item.contentsId);
            }
            // Items for which MGContentsManager.hasPurchaseInfo is true are skipped before either
            // branch, so neither revocation nor update touches them, even though their record was
            // already looked up.
            if (MGContentsManager.hasPurchaseInfo(item.contentsId)) {
                continue;
            }

            if (dependedItem == null
                    || (item.isAutoRenewable() &&
                    MGPurchaseContentsManager.isExpired(executor.contentsManager, dependedItem.subscribeExpiresDate))) {
                //dependedItemが存在しないか、自動更新なのに有効期限が切れている場合
                if (!item.purchased && item.lastDate == null) {
                    continue;
                }
                // Got after this owned list was asked for (a free content's licence during the update): the next list has it.
                if (dependedItem == null && item.lastDate != null && item.lastDate.getTime() > executor.userDependedRequestedAt) {
                    continue;
                }
                ///「取り消し/返却」処理 ここから ///
                item.purchased = false;
                item.lastDate = null;
                item.setParentId("PARENT_ID_NONE");
                item.applyContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                item.trialItem = false;
                item.oneTimeFreeItem = false;
                // db保存
                executor.databaseManager.updateContentList(db, item.contentsId,
                        false,
                        item.getLastDate(),
                        item.getPages(),
                        item.getSubCode(),
                        item.getNumberThreadSafe(),
                        item.getAuthorName(),
                        item.getVolume(), item.getParentIdSafe(), item.isTrial(), item.oneTimeFreeItem);
                changed++;
                ///「取り消し/返却」処理 ここまで///

            } else {
                //dependedItemがあって有効期限切れでない場合
                if (!item.purchased || item.lastDate == null
                        || !item.lastDate.equals(dependedItem.contentPurchasedDate)
                        || !item.getParentIdText().equals(dependedItem.parentId)
                        || item.trialItem != dependedItem.purchasedInExternalStore
                        || item.getSubCodeText() == null || !item.getSubCodeText().equals(dependedItem.contentPrice)
                        || item.getNumber() == null || !item.getNumber().equals(dependedItem.coinPrice)) {
                    //所有情報に差分がある場合、dependedItemの内容を反映する
                    item.purchased = true;
                    // For an issued record the in-memory price fields keep their values, while the
                    // table below still receives the record's prices.
                    if (!dependedItem.issued) {
                        //issuedでない場合のみ価格情報を上書きする
                        item.pages = dependedItem.currencyType;
                        item.setSubCode(dependedItem.contentPrice);
                        item.setNumber(dependedItem.coinPrice);
                    }
                    item.lastDate = dependedItem.contentPurchasedDate;
                    item.setParentId(dependedItem.parentId);
                    item.trialItem = dependedItem.purchasedInExternalStore;
                    item.oneTimeFreeItem = dependedItem.issued;
                    // The record's currency type, price, coin price, reading reward and PPV coin
                    // price fill the same parameter slots that the reset branch fills from pages,
                    // sub-code, number, author name and volume.
                    executor.databaseManager.updateContentList(db, item.contentsId,
                            true, // purchased状態なのでtrue
                            dependedItem.contentPurchasedDate,
                            dependedItem.currencyType,
                            dependedItem.contentPrice,
                            dependedItem.coinPrice,
                            dependedItem.rewardCoinOfReading,
                            dependedItem.priceInCoinForPpv,
                            dependedItem.parentId,
                            dependedItem.purchasedInExternalStore,
                            dependedItem.issued);
                    changed++;
                }
            }
        }
        // changed is 0 only when updateContentList was never called, so leaving the transaction
        // unmarked drops no write.
        if (changed > 0) {
            db.setTransactionSuccessful();
        }
        return changed;
    }
}
