/*
 * Removes items of the given list from the cache and the contents-list table inside one write
 * transaction. It copies the content IDs of the executor's user-dependent and pending items, then
 * walks the list. The run aborts with -1 when an item has no total-map entry. Items that have
 * purchase info or a copied ID are kept. All other items are removed from the cache's total map
 * and their IDs queued. Queued IDs are then deleted from the table in chunks of up to 100, and the
 * number queued is returned.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$16 implements MGContentsManager.ContentsListOperationRunner {

    /** 親クラスのインスタンス */
    public final MGPurchaseContentsManager.UpdateContentsListExecutor  executor;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$16(MGPurchaseContentsManager.UpdateContentsListExecutor executor
    ) {
        this.executor = executor;
    }
    @Override
    public int run(List<MGOnlineContentsListItem> list) {
        return executor.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {

            @Override
            public int execute(SQLiteDatabase db) {
                List<String> deleteList = new ArrayList<>();

                //内部IDリスト
                ArrayList<String> localIds = new ArrayList<>();
                synchronized (executor.userDependedLock) {
                    localIds.addAll(executor.userDependedItems.keySet());
                }
                synchronized (executor.pendingItemsLock) {
                    localIds.addAll(executor.pendingItems.keySet());
                }

                for (MGOnlineContentsListItem removedItem : list) {
                    OnlineContentsItemCache itemCache = MGContentsManager.itemCache;
                    MGOnlineContentsListItem storeListItem = itemCache.getTotalItem(removedItem.contentsId);
                    if (storeListItem == null) {
                        // Returns before any table delete and without marking the transaction
                        // successful, while items handled earlier in the loop are already out of
                        // the total map.
                        return -1; //失敗
                    }

                    if (MGContentsManager.hasPurchaseInfo(storeListItem.contentsId)) {
                        continue;
                    } else if (localIds.contains(storeListItem.contentsId)) {
                        continue;
                    }

                    final String contentsId = storeListItem.contentsId;
                    //メモリから削除
                    new OnlineContentsItemCache.CacheOperator() {
                        @Override
                        public void apply(Map<String, MGOnlineContentsListItem> totalMap, Map<String, MGOnlineContentsListItem> savedtMap) {
                            totalMap.remove(contentsId);
                        }
                    }.apply(itemCache.totalItems, itemCache.savedItems);
                    //メモリと一緒にDBからも削除する
                    deleteList.add(storeListItem.contentsId);
                }

                int size = deleteList.size();
                if (size > 0) {
                    MGContentListDatabaseManager contentListDatabaseManager = executor.databaseManager.contentListDatabaseManager;
                    if (db != null) {
                        if (deleteList.size() != 0) {
                            // 100件ずつIN句で削除する
                            int total = deleteList.size();
                            int end;
                            // With 230 IDs the chunks are [0,100), [100,200) and [200,230); 100
                            // keeps each statement's bind arguments well under SQLite's
                            // host-parameter limit.
                            for (int start = 0; start < total; start = end) {
                                end = start + 100;
                                List<String> subList = deleteList.subList(start, end > total ? total : end);
                                StringBuilder builder = new StringBuilder();
                                int count = subList.size();
                                builder.append("CID in(");
                                for (int j = 0; j < count; j++) {
                                    builder.append("?,");
                                }
                                // Swaps the trailing comma for a closing parenthesis, so three IDs
                                // give "CID in(?,?,?)".
                                builder.replace(builder.length() - 1, builder.length(), ")");
                                db.delete(contentListDatabaseManager.getWritableTableName(), builder.toString(),
                                        subList.toArray(new String[0]));
                            }
                        }
                    } else {
                        Log.e("PUBLIS", "MGContentListDatabaseManage::deleteContentsListItem() Bad condition");
                    }
                    db.setTransactionSuccessful();
                }
                // The count of queued IDs, not of rows db.delete reported; when nothing was queued
                // it is 0 and the transaction is not marked successful.
                return size;
            }
        });
    }
}
