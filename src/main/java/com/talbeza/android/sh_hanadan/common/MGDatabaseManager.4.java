package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import app.shared.text.util.PathUtils2;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class MGDatabaseManager {
    public static final String TAG = "PUBLIS";
    private static final String TABLE_SQLITE_MASTER = "sqlite_master";
    private static final String TABLE_BOOKMARK_PAGE = "BOOKMARK_PAGE";
    private static final String TABLE_BOOKMARK_NUMBER = "BOOKMARK_NUMBER";
    private static final String TABLE_BOOKSHELF_INFO = "BOOKSHELF_INFO";
    private static final String TABLE_BOOKSHELF_INFO_CHANGED = "BOOKSHELF_INFO_CHANGED";
    private static final String TABLE_RESUME_PAGE = "RESUME_PAGE";

    /**
     * Callback run inside an already open write transaction; it must mark the transaction
     * successful itself to commit.
     */
    public interface WriteTransactinableRunner {
        int execute(SQLiteDatabase db);
    }

    public ArrayList<String> getAlreadyReadContentIds() {
        acquireDatabase();
        try {
            ArrayList<String> alreadyReadContentIds = new ArrayList<>();
            SQLiteDatabase db = this.getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("CID");
            builder.append(" FROM ");
            builder.append("ALREADY_READ_CONTENTS_LIST");
            builder.append(";");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(builder.toString(), null);
                if (cursor.moveToFirst()) {
                    do {
                        alreadyReadContentIds.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return alreadyReadContentIds;
        } finally {
            releaseDatabase();
        }
    }

    public ArrayList<String> findAlreadyReadContentIds(String cid) {
        acquireDatabase();
        try {
            ArrayList<String> alreadyReadContentIds = new ArrayList<>();
            SQLiteDatabase db = this.getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("CID");
            builder.append(" FROM ");
            builder.append("ALREADY_READ_CONTENTS_LIST");
            builder.append(" WHERE ");
            builder.append("CID= ?");
            builder.append(";");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(builder.toString(), new String[]{cid});
                // An empty result means this cid has not been marked as read.
                if (cursor.moveToFirst()) {
                    do {
                        alreadyReadContentIds.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return alreadyReadContentIds;
        } finally {
            releaseDatabase();
        }
    }

    // 一括追加.
    public boolean saveBookMarkNumbers(List<Pair<String,Integer>> pairs) {
        // All pairs are written in one transaction. saveBookMarkNumber handles its own
        // SQLException and returns false instead of throwing.
        acquireDatabase();
        try {
            boolean result = false;
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Pair<String, Integer> pair : pairs) {
                    saveBookMarkNumber(db, pair.first, pair.second);
                }
                db.setTransactionSuccessful();
                result = true;
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    public final boolean saveBookMarkNumber(SQLiteDatabase db, final String cid, final int number) {
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            values.put("CID", cid);
            values.put("NUMBER", number);
            // String.valueOf on a null String yields "null", so a null cid matches rows keyed by
            // the literal text "null".
            String whereArgs[] = {String.valueOf(cid)};

            // Update-then-insert upsert keyed by CID. When the same CID appears twice in one
            // batch, the later number wins.
            if (db.update(TABLE_BOOKMARK_NUMBER, values, "CID=?", whereArgs) == 0) {
                db.insert(TABLE_BOOKMARK_NUMBER, "", values);
            }
            result = true;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns 0 when no row exists for cid or its NUMBER is null, so 0 cannot be told apart from a
     * stored 0.
     */
    public int getBookMarkNumber(String cid){
        acquireDatabase();
        try {
            int number = 0;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor;


            cursor = db.rawQuery("SELECT NUMBER FROM " + TABLE_BOOKMARK_NUMBER+ " WHERE CID=?", new String[]{String.valueOf(cid)});
            cursor.moveToFirst();

            if ((cursor.getCount() > 0) && (!cursor.isNull(0))) {
                number = cursor.getInt(0);
            }
            cursor.close();
            return number;
        }
        finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the number of bookmarks appended, or 0 when the query throws SQLException.
     */
    public int loadBookMarks(List<BookMarkListItem> bookMarks, String cid){
        acquireDatabase();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            return queryBookMarks(db, bookMarks, cid);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            releaseDatabase();
        }
        return 0;
    }
    
    
    public ArrayList<String> getBookshelfInfoChangedUuids() {
        ArrayList<String> uuids = new ArrayList<String>();
        acquireDatabase();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor;
    
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            builder.append("UUID");
            builder.append(" FROM ");
            builder.append(TABLE_BOOKSHELF_INFO_CHANGED);
            builder.append(" ");
    
    
            cursor = db.rawQuery(builder.toString(), null);
            try {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    do {
                        uuids.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                return uuids;
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase();
        }
    }
    
   
    public boolean savePreferenceString(String key, String value) {
        boolean result = false;
        SharedPreferences.Editor edt = getPreferences().edit();
        // A null value removes the key, so getPreferenceString returns null for it afterwards.
        if (value == null) {
            edt.remove(key);
        } else {
            edt.putString(key, value);
        }
        result = edt.commit();
        return result;
    }

    public String getPreferenceString(String key) {
        String value = getPreferences().getString(key, null);
        return value;
    }

    // 1つのストリングセットを保存.
    public boolean savePreferenceStringSet(String key, Set<String> val) {
        boolean result = false;
        SharedPreferences.Editor edt =  getPreferences().edit();
        edt.putStringSet(key, val);
        result = edt.commit();
        return result;
    }

    // キーに指定文字列を含む設定をすべて削除.
    public boolean removePreferencesContaining(String part) {
        SharedPreferences preferences = getPreferences();
        Set<String> keys = preferences.getAll().keySet();
        SharedPreferences.Editor edt = preferences.edit();
        for (String key : keys) {
            // contains is a substring match, so an empty part matches and removes every key.
            // Removals are queued in the editor and applied in the single commit.
            if (!key.contains(part)) {
                continue;
            }
            edt.remove(key);
        }
        return edt.commit();
    }

   
    
    public boolean markAlreadyRead(String cid, String workId) {
        boolean result = false;

        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                {
                    ContentValues values = new ContentValues();
                    values.put("CID", cid);
                    values.put("WORK_ID", workId);
                    String whereArgs[] = {String.valueOf(cid)};

                    // Upsert keyed by CID. An SQLException is swallowed and reported only as a
                    // false result.
                    if (db.update("ALREADY_READ_CONTENTS_LIST", values, "CID=?", whereArgs) == 0) {
                        db.insert("ALREADY_READ_CONTENTS_LIST", null, values);
                    }
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }


    public boolean markBookshelfInfoChanged(String uuid) {
        boolean result = false;

        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                {
                    ContentValues values = new ContentValues();
                    values.put("UUID", uuid);
                    // CHANGED = 1 flags the shelf. getBookshelfInfoChangedUuids lists the flagged
                    // UUIDs, and deleteBookshelfInfoChanged clears them all.
                    values.put("CHANGED", 1);
                    String whereArgs[] = {String.valueOf(uuid)};

                    if (db.update(TABLE_BOOKSHELF_INFO_CHANGED, values, "UUID=?", whereArgs) == 0) {
                        db.insert(TABLE_BOOKSHELF_INFO_CHANGED, null, values);
                    }
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }






    /**
     * Replaces the whole table: all rows are deleted before the inserts. There is no transaction
     * here, so the caller should run this inside one (for example via runInTransaction) so a
     * failure midway cannot leave the table empty. An empty list leaves it empty.
     */
    public final boolean saveBookshelfInfo(SQLiteDatabase db, ArrayList<Bookshelf> shelfs) {
        boolean result = false;

        try {
            db.delete(TABLE_BOOKSHELF_INFO, null, null);
            for (Bookshelf shelf : shelfs) {
                ContentValues values = new ContentValues();

                putBookshelfValues(values,
                                   shelf.getUuid(), 
                                   shelf.title, 
                                   shelf.category, 
                                   Bookshelf.SortType.indexOf(shelf.sortType), 
                                   Bookshelf.ShelfType.indexOf(shelf.shelfType));
                db.insert(TABLE_BOOKSHELF_INFO, null, values);
            }
            result = true;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean saveBookshelf(Bookshelf shelf) {
        boolean result = false;

        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                {
                    ContentValues values = new ContentValues();
                    putBookshelfValues(values,
                                       shelf.getUuid(), 
                                       shelf.title, 
                                       shelf.category, 
                                       Bookshelf.SortType.indexOf(shelf.sortType), 
                                       Bookshelf.ShelfType.indexOf(shelf.shelfType));
                    String whereArgs[] = {String.valueOf(shelf.getUuid())};

                    if (db.update(TABLE_BOOKSHELF_INFO, values, "UUID=?", whereArgs) == 0) {
                        db.insert(TABLE_BOOKSHELF_INFO, null, values);
                    }
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    public final ArrayList<Bookshelf> loadBookshelves(SQLiteDatabase db) {
        ArrayList<Bookshelf> shelfs = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BOOKSHELF_INFO, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Rows with a null UUID, NAME or DESCRIPTION are skipped. SELECT * is read by
                    // position, so columns 0 to 4 must stay in the order UUID, NAME, DESCRIPTION,
                    // SORT_TYPE, SHELF_TYPE.
                    if (!cursor.isNull(0) && !cursor.isNull(1) && !cursor.isNull(2)) {
                        String uuid = cursor.getString(0);
                        String title = cursor.getString(1);
                        String category = cursor.getString(2);
                        int sortIndex = cursor.getInt(3);
                        Bookshelf.SortType[] sortTypes = Bookshelf.SortType.values();
                        // Only indices 0 through 6 are used to index SortType.values(); anything
                        // else, including a negative stored value, becomes NONE instead of
                        // throwing.
                        Bookshelf.SortType sortType = sortIndex >= 0 && 7 > sortIndex ? sortTypes[sortIndex] : Bookshelf.SortType.NONE;
                        Bookshelf.ShelfType shelfType = Bookshelf.ShelfType.fromIndex(cursor.getInt(4));
                        shelfs.add(new Bookshelf(uuid, title, category, sortType, shelfType, BookshelfDB.getInstance()));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return shelfs;
    }



    /**
     * Matches only objects of type 'table' whose name equals tableName exactly, as SQLite compares
     * text byte for byte by default.
     */
    public final boolean tableExists(SQLiteDatabase db, String tableName) {
        final String columns[] = new String[] { "name" };
        final String where = "type=? AND name=?";
        final String[] selectionArgs = new String[] { "table", tableName };

        Cursor cursor = db.query(TABLE_SQLITE_MASTER, columns, where, selectionArgs, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public final void dropTagGroupTables(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select name from " + TABLE_SQLITE_MASTER + " where type='table' order by name;", null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                if (cursor.isNull(0)) {
                    continue;
                }
                String tableName = cursor.getString(0);
                // Drops every table whose name begins with the case-sensitive prefix TAG_GROUP_.
                if (tableName.startsWith("TAG_GROUP_")) {
                    db.execSQL("DROP TABLE " + tableName + ";");
                }
            }
        } finally {
            cursor.close();
        }
    }

    public final boolean deleteBookMark(SQLiteDatabase db, BookMarkListItem book_mark) {
        boolean result = false;
        // This key must match the BID built in saveBookMark: a followed by the decimal h. For
        // example, a = "c1" and h = 42 give "c142".
        String whereArgs[] = {book_mark.a + book_mark.h};

        if (db.delete(TABLE_BOOKMARK_PAGE, "BID = ?", whereArgs) > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Upsert keyed by BID. Returns true only when a new row was inserted; updating an existing
     * bookmark returns false.
     */
    public final boolean saveBookMark(SQLiteDatabase db, BookMarkListItem book_mark) {
        boolean result = false;
        String bid = PathUtils2.builderOf(book_mark.a).append( String.valueOf(book_mark.h)).toString();
        {
            ContentValues values = new ContentValues();
            values.put("BID", bid);
            values.put("CID", book_mark.a);
            values.put("PAGE", book_mark.b);
            values.put("EX1", book_mark.d);
            values.put("EX2", book_mark.e);
            values.put("EX3", book_mark.f);
            values.put("BOOKMARK_DESCRIPTION", book_mark.g);
            values.put("BOOKMARK_DATE", book_mark.h);
            values.put("PAGEREF", book_mark.c);
            String whereArgs[] = {bid};

            // update reports affected rows, so 0 means no row has this BID yet and an insert is
            // needed.
            if (db.update(TABLE_BOOKMARK_PAGE, values, "BID=?", whereArgs) == 0) {
                db.insert(TABLE_BOOKMARK_PAGE, "", values);
                result = true;
            }
        }

        return result;
    }

    /**
     * Appends to bookMarks without clearing it. A null cid selects bookmarks of every content.
     * Returns the number of rows read.
     */
    public final int queryBookMarks(SQLiteDatabase db, List<BookMarkListItem> bookMarks, String cid) {
        int count = 0;
        Cursor cursor;
        String query = "SELECT CID,PAGE,EX1,EX2,EX3,BOOKMARK_DESCRIPTION,BOOKMARK_DATE,PAGEREF FROM " + TABLE_BOOKMARK_PAGE;
        String[] selectionArgs = null;
        if (cid != null) {
            query += " WHERE CID=?";
            selectionArgs = new String[]{cid};
        }
        query += ";";
        cursor = db.rawQuery(query, selectionArgs);

        try {
            cursor.moveToFirst();
            count = cursor.getCount();
            if (count <= 0) {
                return 0;
            }
            do {
                BookMarkListItem item = new BookMarkListItem();
                // A null column leaves the corresponding item field at its default value.
                if (!cursor.isNull(0)) {
                    item.a = cursor.getString(0);
                }
                if (!cursor.isNull(1)) {
                    item.b = cursor.getInt(1);
                }
                if (!cursor.isNull(2)) {
                    item.d = cursor.getInt(2);
                }
                if (!cursor.isNull(3)) {
                    item.e = cursor.getInt(3);
                }
                if (!cursor.isNull(4)) {
                    item.f = cursor.getInt(4);
                }
                if (!cursor.isNull(5)) {
                    item.g = cursor.getString(5);
                }
                if (!cursor.isNull(6)) {
                    item.h = cursor.getLong(6);
                }
                if (!cursor.isNull(7)) {
                    item.c = cursor.getString(7);
                }
                bookMarks.add(item);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns each non-null CID once, in first-seen order. The list lookup makes this quadratic in
     * the row count.
     */
    public final List<String> getBookMarkContentIds(SQLiteDatabase db) {
        List<String> cids = new ArrayList<String>();
        Cursor cursor;
        String query = "SELECT CID FROM " + TABLE_BOOKMARK_PAGE;
        query += ";";
        cursor = db.rawQuery(query, null);
        try {
            if (cursor.getCount() <= 0) {
                return cids;
            }
            cursor.moveToFirst();
            do {
                if (!cursor.isNull(0)) {
                    String cid = cursor.getString(0);
                    if (!cids.contains(cid)) {
                        cids.add(cid);
                    }
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return cids;
    }

    /**
     * mode 1 saves every item; any other value deletes them. An empty list returns false without
     * opening the database. The broad catch also rolls back on non-SQL failures such as a null
     * item.
     */
    public boolean updateBookMarkList(final int mode, final ArrayList<BookMarkListItem> book_mark_list) {
        boolean result = false;
        if (book_mark_list.isEmpty()) {
            return result;
        }

        acquireDatabase();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                if (mode == 1) {
                    for (int c = 0; c < book_mark_list.size(); c++) {
                        saveBookMark(db, book_mark_list.get(c));
                    }
                } else {
                    for (int c = 0; c < book_mark_list.size(); c++) {
                        deleteBookMark(db, book_mark_list.get(c));
                    }
                }
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e(TAG, "MGDatabaseManager:setBookMarkPageSafe error" + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "MGDatabaseManager:addBookMarkInfo error" + e.toString());
            } finally {
                db.endTransaction();
            }
        }
        finally {
            releaseDatabase();
        }

        return result;
    }

    public boolean deletePurchasedSubscriptionInfo2(final SQLiteDatabase db, final String cid) {
        boolean result = false;
        // A null db or cid only logs and returns false. Otherwise returns true only if at least
        // one row was deleted.
        if (db != null && cid != null) {
            String whereClauses[] = {"CID=?"};
            String selectionArgs[] = {cid};
            if (db.delete("PURCHASED_SUBSCRIPTION_INFO", whereClauses[0], selectionArgs) >= 1) {
                result = true;
            }
        }
        else {
            Log.e(TAG, "MGDatabaseManager:deletePurchasedSubscriptionInfo() Bad condition");
        }
        return result;
    }


    public void deleteResumePage(SQLiteDatabase db, final String cid) {
        String whereArgs[] = {String.valueOf(cid)};
        db.delete(TABLE_RESUME_PAGE, "CID=?", whereArgs);
    }

    public boolean clearShelfContentChanged() {
        boolean result = false;
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CHANGED", 0);
                String whereArgs1[] = {"CHANGED='1'"};

                // The array holds a where clause, not arguments, so it is passed with null args.
                // Matching rows get CHANGED reset to 0.
                if (db.update("SHELF_CONTENT_INFO", values, whereArgs1[0], null) == 0) {
                    db.insert("SHELF_CONTENT_INFO", null, values);
                }

                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }

    public boolean hasContentsTables() {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // True if any one of the listed tables exists. The checks stop at the first match.
            if (tableExists(db, "CONTENTS_LIST") ||
                tableExists(db, "CONTENTS_LIST2") ||
                tableExists(db, "SUB_CONTENTS_INFO") ||
                tableExists(db, "PREVIOUS_CONTENTS_INFO") ||
                tableExists(db, "NEXT_CONTENTS_INFO")) {
                return true;
            }
            return false;
        } finally {
            releaseDatabase();
        }
    }

    public void deleteDownloadList(final String cid) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String whereArgs[] = {String.valueOf(cid)};
                // Commits only when a row was deleted. Otherwise the transaction ends unmarked and
                // nothing changes.
                if (db.delete("DOWNLOAD_LIST", "CID=?", whereArgs) > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /* ====  ====  ====  ====  ====  コンテンツリスト  ====  ====  ====  ==== */

    public void deleteContentsListItem(String cid) {
        // Deletes cid from both content-list tables in one transaction, so it cannot remain in
        // only one of them. SQLException is not caught here: it propagates after rollback.
        MGContentListDatabaseManager manager = this.contentListDatabaseManager;
        if (cid == null) {
            Log.e(TAG, "MGContentListDatabaseManage::deleteContentsListItemBothContentsListTable() Bad condition");
            return;
        }
        manager.acquireDatabase();
        try {
            SQLiteDatabase db = manager.getWritableDatabase();
            db.beginTransaction();
            try {
                String args[] = {cid};
                db.delete(manager.getContentsListTableName(), "CID=?", args);
                db.delete(manager.getSecondContentsListTableName(), "CID=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            manager.releaseDatabase();
        }
    }

    public void deleteBookshelfContentList(String uuid, List<String> cids) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Each cid is removed only from the shelf given by uuid. An empty cids list
                // commits an empty transaction.
                for (String cid : cids) {
                    String args[] = {uuid, cid};
                    db.delete("BOOKSHELF_CONTENT_LIST", "UUID= ? AND CID = ?", args);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    public void deleteBookshelfContents(String uuid) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String args[] = {String.valueOf(uuid)};
                // Commits only when the shelf had at least one row. Otherwise the transaction ends
                // unmarked.
                if (db.delete("BOOKSHELF_CONTENT_LIST", "UUID=?", args) > 0) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    public void deleteBookshelfInfoChanged() {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                db.delete(TABLE_BOOKSHELF_INFO_CHANGED, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }


    /* ====  ====  ====  ====  ====  ユーティリティ  ====  ====  ====  ==== */
    // 書き込み用データベースのトランザクション内で runner を実行する. 確定は runner が行う.
    public int runInTransaction(WriteTransactinableRunner runner) {
        // The runner owns the outcome: unless it calls setTransactionSuccessful on db,
        // endTransaction rolls everything back. Its return value is passed through, and any
        // exception it throws propagates after rollback and release.
        acquireDatabase();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            return runner.execute(db);
        } finally {
            db.endTransaction();
            releaseDatabase();
        }
    }

    // ContentsListDatabaseManager版の対
    public int runInContentListTransaction(WriteTransactinableRunner runner) {
        // Same contract as runInTransaction, but against the content-list manager's database and
        // its own reference count.
        MGContentListDatabaseManager manager = this.contentListDatabaseManager;
        manager.acquireDatabase();
        SQLiteDatabase db = manager.getWritableDatabase();
        db.beginTransaction();
        try {
            return runner.execute(db);
        } finally {
            db.endTransaction();
            manager.releaseDatabase();
        }
    }

    // トランザクション内で1行を挿入する.
    public final boolean insertRow(String table, ContentValues values) {
        acquireDatabase();
        try {
            boolean result = false;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.insert(table, null, values);
                db.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
            return result;
        } finally {
            releaseDatabase();
        }
    }


    /**
     * Column mapping: title goes to NAME and category to DESCRIPTION. The sort and shelf types are
     * stored as enum indices.
     */
    public final void putBookshelfValues(ContentValues values, String uuid, String title, String category, int sortType, int shelfType) {
        values.put("UUID", uuid);
        values.put("NAME", title);
        values.put("DESCRIPTION", category);
        values.put("SORT_TYPE", sortType);
        values.put("SHELF_TYPE", shelfType);
    }


    public final Context appContext;
    public final Handler handler;
    public volatile int activeCount = 0;

    // 使用中でなければデータベースを閉じる.
    public final Runnable closeIfIdle = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler after the delay. activeCount is checked again under the lock
            // because acquireDatabase may have run after the close was posted. Closing also drops
            // the helper, so the next acquire builds a fresh one.
            lock.lock();
            try {
                if (databaseHelper != null && activeCount == 0) {
                    databaseHelper.close();
                    databaseHelper = null;
                }
            } finally {
                lock.unlock();
            }
        }
    };
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Reference-counted open: each call must be paired with exactly one releaseDatabase, normally
     * in a finally block. The helper is created lazily, only when no caller holds it and a
     * previous idle close has dropped it.
     */
    public final void acquireDatabase() {
        lock.lock();
        try {
            // Cancels a pending idle close so the helper cannot be closed underneath the caller
            // that is about to use it.
            handler.removeCallbacks(closeIfIdle);
            if (activeCount == 0 && databaseHelper == null) {
                databaseHelper = new MGDatabaseHelper(appContext);
            }
            ++activeCount;
        } finally {
            lock.unlock();
        }
    }
    public final void releaseDatabase() {
        lock.lock();
        try {
            // The decrement and check happen under the lock, so activeCount (volatile for readers)
            // is never changed concurrently by acquire and release.
            --activeCount;
            if (activeCount == 0) {
                // The old callback is removed first so only one close is ever pending. The 5 *
                // 1000 ms (5 s) delay keeps the helper open across back-to-back calls instead of
                // reopening it each time.
                handler.removeCallbacks(closeIfIdle);
                handler.postDelayed(closeIfIdle, 5 * 1000);
            }
        } finally {
            lock.unlock();
        }
    }

    public volatile MGDatabaseHelper databaseHelper;
    public volatile MGContentsManager contentsManager = null;

    public final MGContentListDatabaseManager contentListDatabaseManager;

}
