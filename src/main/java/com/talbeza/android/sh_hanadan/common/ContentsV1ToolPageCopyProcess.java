/*
 * Copies one page's rows from the readable content table into the writable one and collects their
 * ids, while also merging received items with cached purchase state. processList and
 * processContents follow the anonymous process in ContentsV1Tool.addV1Contents, except that
 * processList carries over only purchased, lastDate, trialItem and oneTimeFreeItem. processPage
 * fills the contentsIds list given at construction.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ページ単位の作品IDを取得し、読み取り用テーブルから書き込み用テーブルへ作品データをコピーする処理
 */
public class ContentsV1ToolPageCopyProcess implements ContentsV1Tool.ContentsAdditionProcess {
    /**
     * The contentsIds field collects the ids found by processPage, and processList appends the
     * ids of the page's received contents to its contentsIds parameter (the same list).
     */
    public final ContentsV1Tool contentsV1Tool;
    public final ArrayList contentsIds;

    public ContentsV1ToolPageCopyProcess(ContentsV1Tool contentsV1Tool, ArrayList contentsIds) {
        this.contentsV1Tool = contentsV1Tool;
        this.contentsIds = contentsIds;
    }

    @Override
    public boolean processList(boolean updateDb, int pageNum, boolean isNextWriteMode1, List<MGOnlineContentsListItem> items, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds) {
        // Uses the same four-cache lookup order and moveTo calls as addV1Contents, but copies no
        // sub code, number or pages. The store record therefore keeps the category, thumbnailUrl
        // and count values set by parseContents.
        for (MGOnlineContentsListItem mgOnlineContentsListItem : items) {
            contentsIds.add(mgOnlineContentsListItem.contentsId);
            MGOnlineContentsListItem itemCache = contentsV1Tool.itemCache.getTotalItem(mgOnlineContentsListItem.contentsId);
            if (itemCache == null) {
                itemCache = contentsV1Tool.itemCache.getFirstContent(mgOnlineContentsListItem.contentsId);
                if (itemCache != null) {
                    contentsV1Tool.contentsManager.moveToBackupCache(mgOnlineContentsListItem.contentsId);
                }
            }
            if (itemCache == null) {
                itemCache = contentsV1Tool.itemCache.getRecentItem(mgOnlineContentsListItem.contentsId);
                if (itemCache != null) {
                    contentsV1Tool.contentsManager.moveToTotalCache(mgOnlineContentsListItem.contentsId);
                }
            }
            if (itemCache == null) {
                itemCache = contentsV1Tool.itemCache.getLatestContent(mgOnlineContentsListItem.contentsId);
                if (itemCache != null) {
                    contentsV1Tool.contentsManager.moveToItemCache(mgOnlineContentsListItem.contentsId);
                }
            }
            MGContentsManager.removeItem(mgOnlineContentsListItem.contentsId);

            if (itemCache != null) {
                mgOnlineContentsListItem.purchased = itemCache.purchased;
                mgOnlineContentsListItem.lastDate = itemCache.lastDate;
                mgOnlineContentsListItem.trialItem = itemCache.trialItem;
                mgOnlineContentsListItem.oneTimeFreeItem = itemCache.oneTimeFreeItem;
            }
            contentsV1Tool.contentsManager.addItemToCache(updateDb, mgOnlineContentsListItem);

            MGOnlineContentsListItemForDBStore dbItem = dbItems.get(mgOnlineContentsListItem.contentsId);
            // The same placeholder fields as in parseContents carry the cached state: isNew is
            // owned, updatedAt is lastDate, bookmarked is trial, locked is limited.
            dbItem.isNew = mgOnlineContentsListItem.purchased;
            dbItem.updatedAt = mgOnlineContentsListItem.lastDate;
            dbItem.isBookmarked = mgOnlineContentsListItem.trialItem;
            dbItem.isLocked = mgOnlineContentsListItem.oneTimeFreeItem;
        }
        return true;
    }

    @Override
    public boolean processPage(SQLiteDatabase database, int pageNum, boolean updateDb) {
        // With updateDb set, the writable table is emptied before the copy, so afterwards it holds
        // only this page's copied rows. Without updateDb, existing rows stay in place and may
        // cause copies to be ignored.
        if (updateDb) {
            database.delete(contentsV1Tool.databaseManager.contentListDatabaseManager.getWritableTableName(), null, null);
        }

        //Page毎のアイテム取得
        MGContentListDatabaseManager contentListDatabaseManager = contentsV1Tool.databaseManager.contentListDatabaseManager;
        // Ids are read from readable-table rows whose V1PAGE equals pageNum; for example, pageNum
        // 3 binds "3". A missing CID column is logged and yields no ids.
        ArrayList<String> itemList = new ArrayList<>();
        if (database == null) {
            Log.e("PUBLIS", "MGContentListDatabaseManage::getPageContentsIdList() Bad condition");
        } else {
            Cursor cursor = null;
            try {
                cursor = database.query(contentListDatabaseManager.getReadableTableName(), new String[]{"CID"}, "V1PAGE=?",
                        new String[]{String.valueOf(pageNum)}, null, null, null);
                int columnIndex = cursor.getColumnIndex("CID");
                if (columnIndex == -1) {
                    Log.e("PUBLIS", "MGContentListDatabaseManage::getPageContentsIdList() CID is not found");
                } else {
                    for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
                        itemList.add(cursor.getString(columnIndex));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The ids go into the list held in the field, not into a parameter, so they are visible to
        // whoever holds that list after this call.
        contentsIds.addAll(itemList);

        // 読み取り用テーブルから書き込み用テーブルへコピー
        if (database == null) {
            Log.e("PUBLIS", "MGContentListDatabaseManage::copyOrIgnoreContentItemToWritableFromReadable() Bad condition");
        } else {
            SQLiteStatement statement = null;
            Cursor cursor = null;
            try {
                // The same query runs again to drive the copy. Each CID is bound into an
                // insert-or-ignore of select * from the readable table, so both tables must share
                // one column layout, and a row that would break a constraint in the writable table
                // is silently skipped.
                cursor = database.query(contentListDatabaseManager.getReadableTableName(), new String[]{"CID"}, "V1PAGE=?",
                        new String[]{String.valueOf(pageNum)}, null, null, null);
                statement = database.compileStatement("insert or ignore into " + contentListDatabaseManager.getWritableTableName()
                        + " select * from " + contentListDatabaseManager.getReadableTableName()
                        + " where " + contentListDatabaseManager.getReadableTableName() + ".CID=?;");
                int columnIndex = cursor.getColumnIndex("CID");
                if (columnIndex == -1) {
                    Log.e("PUBLIS", "MGContentListDatabaseManage::copyOrIgnoreContentItemToWritableFromReadable() CID is not found");
                } else {
                    for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
                        String contentsId = cursor.getString(columnIndex);
                        statement.clearBindings();
                        statement.bindString(1, contentsId);
                        // A failing row is logged, and the loop moves on to the next id.
                        try {
                            statement.execute();
                        } catch (SQLException exception) {
                            exception.printStackTrace();
                            Log.e("PUBLIS", "MGContentListDatabaseManage::copyOrIgnoreContentItemToWritableFromReadable() SQLException " + exception);
                        }
                    }
                }
            } catch (SQLException exception) {
                exception.printStackTrace();
                Log.e("PUBLIS", "MGContentListDatabaseManage::copyOrIgnoreContentItemToWritableFromReadable() SQLException " + exception);
            } finally {
                if (statement != null) {
                    statement.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Marked successful even when a query or copy failed and was only logged, so the caller's
        // transaction keeps whatever was done, including the clear.
        database.setTransactionSuccessful();
        return true;
    }

    @Override
    public boolean processContents(SQLiteDatabase database, boolean updateDb, boolean mayHaveExpiredCache, boolean isNextWriteMode1, Map<String, MGOnlineContentsListItemForDBStore> itemsToStore, ArrayList<String> contentsIds) {
        // Clears the writable table only for the first batch of an import with mayHaveExpiredCache
        // set, then saves every record from itemsToStore. This is the same sequence as the
        // contents step in addV1Contents.
        if (mayHaveExpiredCache && isNextWriteMode1) {
            database.delete(contentsV1Tool.databaseManager.contentListDatabaseManager.getWritableTableName(), null, null);
        }
        ArrayList<MGOnlineContentsListItemForDBStore> storeItems = new ArrayList<>(itemsToStore.values());
        contentsV1Tool.databaseManager.saveContentsList(database, storeItems);
        database.setTransactionSuccessful();
        return true;
    }
}
