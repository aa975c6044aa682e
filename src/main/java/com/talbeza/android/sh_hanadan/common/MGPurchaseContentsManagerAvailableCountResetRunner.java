/*
 * Clears the available count of cache items that are not pending. Under the pending-items lock it
 * collects each total-map item whose ID is not a pending key and whose availableCount is nonzero.
 * Then, in write transactions of at most 100 items, it sets availableCount to 0 in memory and the
 * V1PAGE column to 0 in the table row with that CID. The result is the number of candidates
 * processed.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * listItemMapに無く、availableCountが0でないコンテンツのV1PAGEを0に戻す
 */
public class MGPurchaseContentsManagerAvailableCountResetRunner implements MGContentsManager.ContentsListOperationRunner {
    /** 親クラスのインスタンス */
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

    public MGPurchaseContentsManagerAvailableCountResetRunner(MGPurchaseContentsManager.UpdateContentsListExecutor executor
    ) {
        this.executor = executor;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> list) {
        // Candidates are collected first so that the database work runs after the pending-items
        // lock is released.
        final List<MGOnlineContentsListItem> candidates = new ArrayList<MGOnlineContentsListItem>();
        OnlineContentsItemCache itemCache = MGContentsManager.itemCache;
        new OnlineContentsItemCache.CacheOperator() {
            @Override
            public void apply(Map<String, MGOnlineContentsListItem> totalMap, Map<String, MGOnlineContentsListItem> savedtMap) {
                // Holding the lock across the whole scan keeps pendingItems fixed while candidates
                // are chosen.
                synchronized (executor.pendingItemsLock) {
                    for (MGOnlineContentsListItem item : totalMap.values()) {
                        //listItemMapにあるアイテムは処理しない
                        if (executor.pendingItems.containsKey(item.contentsId)) {
                            continue;
                        }
                        //availableCountが0のアイテムは処理しない
                        if (item.availableCount == 0) {
                            continue;
                        }
                        //候補として保持
                        candidates.add(item);
                    }
                }
            }
        }.apply(itemCache.totalItems, itemCache.savedItems);

        int deleteCount = 0;
        int size = candidates.size();
        final int max = 100;
        for (int offset = 0; offset < size; offset += max) {
            // 100件以下になるように調整
            final int batchStart = offset;
            // With 250 candidates the batches cover [0,100), [100,200) and [200,250).
            final int batchEnd = Math.min(offset + max, size);
            deleteCount += executor.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner(){
                @Override
                public int execute(SQLiteDatabase db) {
                    for (int i = batchStart; i < batchEnd; i++) {
                        MGOnlineContentsListItem item = candidates.get(i);
                        item.availableCount = 0;
                        MGContentListDatabaseManager contentListDatabaseManager = executor.databaseManager.contentListDatabaseManager;
                        ContentValues values = new ContentValues();
                        values.put("V1PAGE", Integer.valueOf(0));
                        db.update(contentListDatabaseManager.getWritableTableName(), values, "CID = ?", new String[]{item.contentsId});
                    }
                    db.setTransactionSuccessful();
                    // Counts the items attempted, not the rows db.update reported changed, so a
                    // CID with no row still adds 1.
                    return batchEnd - batchStart;//ここでの成功数は、batchごとの処理済件数
                }
            });
        }

        return deleteCount;
    }
}
