/*
 * Reconciles the in-memory contents list with the user's ownership data in three steps. It gathers
 * the auto-renewable items from the cache's total map and rewrites their subscription rows in one
 * transaction. It then snapshots every total-map item and syncs ownership in transactions of at
 * most 100 items each. The returned count covers only the ownership batches, not the subscription
 * step.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager.UpdateContentsListExecutor;

import java.util.ArrayList;
import java.util.List;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$10 implements MGContentsManager.ContentsListOperationRunner {
    /** 親クラスのインスタンス */
    public final UpdateContentsListExecutor executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$10(UpdateContentsListExecutor executor
	) {
	this.executor = executor;
    }

    /**
     * @return 処理したItemの件数。0以上
     */
    @Override
    public int run(List<MGOnlineContentsListItem> list) {
        int removeContentsCount = 0;
        OnlineContentsItemCache itemCache = MGContentsManager.itemCache;
        // (1) 自動更新のアイテムを集める
        List<MGOnlineContentsListItem> targetList =  new ArrayList<>();
        new MGPurchaseContentsManager$UpdateContentsListExecutor$11(executor, targetList)
                .apply(itemCache.totalItems, itemCache.savedItems);

        // (2) 自動更新の購読情報をDBに反映する
        executor.databaseManager.runInTransaction(new MGPurchaseContentsManager$UpdateContentsListExecutor$12(executor, targetList));

        //(3) 全アイテムの所有情報を100件ずつ反映する
        {
            List<MGOnlineContentsListItem> itemList = new ArrayList<>();
            // A separate snapshot list, so the batches index a fixed order even if the cache maps
            // change meanwhile.
            new MGPurchaseContentsManager$UpdateContentsListExecutor$13(executor, itemList)
                    .apply(itemCache.totalItems, itemCache.savedItems);

            int itemSize = itemList.size();
            final int max = 100;
            for (int offset = 0; offset < itemSize; offset += max) {
                // 100件以下になるように調整
                final int startIndex = offset;
                // Clamps the last batch: with 250 items the batches are [0,100), [100,200) and
                // [200,250).
                final int endIndex = Math.min(offset + max, itemSize);

                removeContentsCount += executor.databaseManager.runInContentListTransaction(
                        new MGPurchaseContentsManager$UpdateContentsListExecutor$14(executor, startIndex, endIndex, itemList));
            }
        }
	    return removeContentsCount;
	}
}
