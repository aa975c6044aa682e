package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MGDatabaseManager {

    public volatile MGDatabaseHelper databaseHelper;
    public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
    public volatile MGContentsManager contentsManager = null;
    public final ReentrantLock databaseLock = new ReentrantLock();
    public final MGContentListDatabaseManager contentListDatabaseManager;

    /**
     * オフラインコンテンツリストの各アイテムの情報をデーターベースに書き出す
     * @return 書き出した場合はtrue、リストが空の場合はfalse。データーベースの更新に失敗した場合は例外を発生させる
     */
    public boolean saveContentsList(SQLiteDatabase db, List<MGOnlineContentsListItemForDBStore> list) {
        final int onceInsertCount = 20;
        final String tableName = contentListDatabaseManager.getContentListTableName();

        final int listSize = list.size();
        // An empty list returns false before any query runs, so no tables are read or written.
        if (listSize < 1) {
            return false;
        }

        // With fewer than 20 items execCount is 0 and every row goes through the remainder
        // statement.
        final int execCount = listSize / onceInsertCount; // 分割数
        final int remainder = listSize % onceInsertCount; // 余り
        final int onceInsertCount2 = execCount * onceInsertCount;
        final ArrayList<SLIM_CONFIG.TagGroupType> validTagGroupList = new ArrayList<>();
        // Only tag groups whose tag table has at least one row are passed to the per-row insert. A
        // group with an empty table is left out for every row of this call.
        for (SLIM_CONFIG.TagGroupType group : SLIM_CONFIG.TAG_GROUPS) { // 有効なタググループ抽出
            long cnt = DatabaseUtils.queryNumEntries(db, contentListDatabaseManager.getTagTableName(group));
            if (cnt > 0) {
                validTagGroupList.add(group);
            }
        }
        final HashMap<String, Boolean> subContentsList = new HashMap<>();
        // The CIDs of the sub, previous and next content tables are loaded once into maps used as
        // sets for lookup during the per-row insert. Rows with a NULL CID are skipped, and
        // duplicate CIDs collapse to one key.
        final Cursor subContentsCursor = db.rawQuery("SELECT CID FROM SUB_CONTENTS_INFO", null);
        if (subContentsCursor != null) {
            while (subContentsCursor.moveToNext()) {
                if (!subContentsCursor.isNull(0)) {
                    subContentsList.put(subContentsCursor.getString(0), Boolean.TRUE);
                }
            }
            subContentsCursor.close();
        }
        final Cursor previousContentsCursor = db.rawQuery("SELECT CID FROM PREVIOUS_CONTENTS_INFO", null);
        HashMap<String, Boolean> previousContentsList = new HashMap<>();
        if (previousContentsCursor != null) {
            while (previousContentsCursor.moveToNext()) {
                if (!previousContentsCursor.isNull(0)) {
                    previousContentsList.put(previousContentsCursor.getString(0), Boolean.TRUE);
                }
            }
            previousContentsCursor.close();
        }
        final Cursor nextContentsCursor = db.rawQuery("SELECT CID FROM NEXT_CONTENTS_INFO", null);
        HashMap<String, Boolean> nextContentsList = new HashMap<>();
        if (nextContentsCursor != null) {
            while (nextContentsCursor.moveToNext()) {
                if (!nextContentsCursor.isNull(0)) {
                    nextContentsList.put(nextContentsCursor.getString(0), Boolean.TRUE);
                }
            }
            nextContentsCursor.close();
        }
        if (onceInsertCount2 > 0) {
            final String sql = contentListDatabaseManager.buildInsertStatement(tableName, onceInsertCount);
            final SQLiteStatement stmt = db.compileStatement(sql);
            try {
                int paramsOffset = 0;
                // Rows are bound into one multi-row INSERT of 20 rows and executed after every
                // 20th row, when i % 20 is 19. For 47 items that is two executes of 20 rows (i =
                // 19 and 39), and the last 7 go through the remainder statement. Because
                // onceInsertCount2 is always a multiple of 20, the loop ends right after an
                // execute and no partial bindings are left.
                for (int i = 0; i < onceInsertCount2; i++) {
                    MGOnlineContentsListItemForDBStore row = list.get(i);
                    paramsOffset = contentListDatabaseManager.bindContentsListItem(stmt, row, paramsOffset);
                    SLIM_CONFIG.TagGroupType[] validTagGroups = validTagGroupList.toArray(new SLIM_CONFIG.TagGroupType[0]);
                    // Each row is also handled individually here, in addition to being bound into
                    // the batch statement above.
                    contentListDatabaseManager.insertContentsListItem(db, row, validTagGroups, previousContentsList, nextContentsList, subContentsList);
                    if (i % onceInsertCount == onceInsertCount - 1) {
                        stmt.execute();
                        stmt.clearBindings();
                        // The next batch binds from the first placeholder again, so the offset
                        // must return to zero together with clearBindings.
                        paramsOffset = 0;
                    }
                }
            } finally {
                stmt.close();
            }
        }
        if (remainder >= 1) {
            // This equals onceInsertCount2, so the remainder starts exactly where the full batches
            // stopped. For 47 items it covers indexes 40 to 46.
            final int from = execCount * onceInsertCount;
            final int to = from + remainder;
            final List<MGOnlineContentsListItemForDBStore> remainingList = list.subList(from, to);

            // The statement is sized to the remainder, not to 20, so the placeholder count matches
            // the rows bound (7 in the example above).
            final String sql = contentListDatabaseManager.buildInsertStatement(tableName, remainingList.size());
            final SQLiteStatement stmt = db.compileStatement(sql);

            try {
                int paramsOffset = 0;
                for (MGOnlineContentsListItemForDBStore row: remainingList) {
                    paramsOffset = contentListDatabaseManager.bindContentsListItem(stmt, row, paramsOffset);
                    SLIM_CONFIG.TagGroupType[] validTagGroups = validTagGroupList.toArray(new SLIM_CONFIG.TagGroupType[0]);
                    contentListDatabaseManager.insertContentsListItem(db, row, validTagGroups, previousContentsList, nextContentsList, subContentsList);
                }
                stmt.execute();
                stmt.clearBindings();
            } finally {
                stmt.close();
            }
        }
        return true;
    }

    public class MGDatabaseHelper extends SQLiteOpenHelper {
        public final Context context;

        public boolean migrationDone = false;

        public MGDatabaseHelper(Context context) {
            // Raising the version number makes SQLiteOpenHelper run its upgrade callback on
            // existing databases. Changing the file name opens a new, empty database instead.
            super(context, "publis_database.db", null, 1282);
            this.context = context;
        }

        /**
         * 系列毎のライブラリのソート項目を巻順に更新する。
         */
        public final void updateEachSeriesSort(SQLiteDatabase db) {
            // 系列毎のライブラリのソート項目を調査
            String query = "SELECT SORT_TYPE FROM BOOKSHELF_INFO" +
                    " WHERE SHELF_TYPE='" + Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF) + "'";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor == null) {
                // 何らかの理由で、カーソルが取得できなかった場合

                // 更新をしない
                return;
            }

            try {
                // Only the first matching row is checked. If it is already in serial-volume order,
                // nothing is updated. A NULL sort type counts as not yet updated.
                if ( (!cursor.moveToFirst() || cursor.getCount() == 0)  // カーソルが空（＝系列毎のライブラリが無い）ならば
                        || (!cursor.isNull(0)   // ソートタイプがnullで無く、
                        && cursor.getInt(0) == Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIAL_VOLUME)) ) { // ソートタイプがシリーズ順（＝既に更新済み）ならば、

                    // 更新をしない
                    return;
                }
            } finally {
                // The cursor is closed in the finally block before the update runs, including on
                // both early returns.
                cursor.close();
            }

            // 更新をする
            int shelfTypeNum = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF);

            ContentValues cv = new ContentValues();
            cv.put("SORT_TYPE", Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIAL_VOLUME));
            db.update("BOOKSHELF_INFO", cv, "SHELF_TYPE='" + shelfTypeNum + "'", null);
        }

        /**
         * 系列名毎のライブラリのソートタイプ更新
         */
        public final void updateSeriesSort(SQLiteDatabase db) {
            int shelfTypeNum = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF);
            ContentValues cv = new ContentValues();
            cv.put("SORT_TYPE", Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA));
            String whereClause = "SHELF_TYPE=?";
            String whereArgs[] = {String.valueOf(shelfTypeNum)};
            // This runs without any check. Re-running it sets the same value again, and it changes
            // nothing if no series shelf exists.
            db.update("BOOKSHELF_INFO", cv, whereClause, whereArgs);
        }

        public final void addSerialColumns(SQLiteDatabase db) {
            // Each column is checked on its own, so a table that was partly migrated only gets the
            // columns it lacks. Running it again does nothing.
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_NAME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_NAME text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_NAME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_NAME text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_NAME_PRONUNCIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_NAME_PRONUNCIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_NAME_PRONUNCIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_NAME_PRONUNCIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_NAME_ABBREVIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_NAME_ABBREVIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_NAME_ABBREVIATION")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_NAME_ABBREVIATION text;");
            }
            if (!hasColumn(db, "CONTENTS_LIST", "SERIAL_VOLUME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST ADD SERIAL_VOLUME integer;");
            }
            if (!hasColumn(db, "CONTENTS_LIST2", "SERIAL_VOLUME")) {
                db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD SERIAL_VOLUME integer;");
            }
        }

        /**
         * 系列毎の本棚の削除
         */
        public final void deleteEachSeriesShelves(SQLiteDatabase db) {
            int shelfTypeNum = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF);

            // 系列毎の本棚を一つ一つ消す
            String whereClause = "SHELF_TYPE = ?";
            String whereArgs[] = {String.valueOf(shelfTypeNum)};
            // For each UUID, the shelf row, its change flag and its content entries are deleted
            // together, so no orphan rows are left in the other two tables.
            Cursor cursorShelv = db.query("BOOKSHELF_INFO", new String[]{"UUID"}, whereClause, whereArgs, null, null, null);
            if ( cursorShelv != null ) {
                try {
                    if (cursorShelv.moveToFirst() && cursorShelv.getCount() != 0) {
                        do {
                            String shelfUuid = cursorShelv.getString(0);
                            // 本棚の情報を削除
                            String whereClause2 = "UUID = ?";
                            String whereArgs2[] = {shelfUuid};
                            db.delete("BOOKSHELF_INFO", whereClause2, whereArgs2);
                            // 本棚の変更情報を削除
                            db.delete("BOOKSHELF_INFO_CHANGED", whereClause2, whereArgs2);
                            // 本棚の入っているコンテンツの情報を削除
                            db.delete("BOOKSHELF_CONTENT_LIST", whereClause2, whereArgs2);
                        } while (cursorShelv.moveToNext());
                    }
                } finally {
                    cursorShelv.close();
                }
            }
        }

        public final void rebuildContentsTable(SQLiteDatabase db, String originalTableName){

            // 廃止したカラムを検出するため対象カラムを指定
            if(!hasColumn(db, originalTableName, "TAGS") && !hasColumn(db, originalTableName, "RATING") &&
                    !hasColumn(db, originalTableName, "SERIES") && !hasColumn(db, originalTableName, "VOLUME") &&
                    !hasColumn(db, originalTableName, "FREEPERIOD_START") && !hasColumn(db, originalTableName, "FREEPERIOD_END")
                ){
                // 廃止したカラムは存在しない
                return;
            }

            // SQLite drops columns here by copying into a new table and renaming it. The creation
            // fails if a table with the TMP_ name already exists.
            String tmpTable = "TMP_" + originalTableName;
            // 元テーブルと同じ仕様の一時テーブル作る(廃止カラムは含めない)
            db.execSQL(String.format("CREATE TABLE " + tmpTable +
                    " (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION" +
                    " text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER" +
                    " text, AUTHOR text, AUTHOR2 text, GENRE text, PREVIEW text, PURCHASED_DAY text," +
                    " LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text, " +
                    "AVAILABLE integer, CONTENT_FORMAT integer, V1PAGE integer, COVER_TIMESTAMP integer" +
                    " default 0, PARENT_ID text, PURCHASED_IN_EXT_STORE integer, " +
                    "ITUNES_PRODUCT_TYPE text, DELIVERED_BY_SUBSCRIPTION integer);"));
            // 一時テーブルに元のテーブルのデータをコピー(廃止カラムのデータは省く)
            db.execSQL(String.format("INSERT INTO " + tmpTable + " SELECT CID, NAME, NAME2, COVER_URL, " +
                    "DESCRIPTION, DESCRIPTION2, PRICE, " +
                            "CURRENCY, PURCHASED, CVER, AUTHOR, AUTHOR2, GENRE, PREVIEW, PURCHASED_DAY, " +
                            "LOOKINSIDE, SORTCODE, DELIVER_START, PID, AVAILABLE, " +
                            "CONTENT_FORMAT, V1PAGE, COVER_TIMESTAMP, PARENT_ID, " +
                            "PURCHASED_IN_EXT_STORE, ITUNES_PRODUCT_TYPE, DELIVERED_BY_SUBSCRIPTION" +
                            " FROM %s;"
                    , originalTableName));

            // 元テーブル削除
            db.execSQL(String.format("DROP TABLE %s;", originalTableName));
            // 一時テーブルと元のテーブルの名前を入れ替え(一時テーブルの名前は元のテーブル名に)
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("ALTER TABLE ").append(tmpTable).append(" RENAME TO ").append(originalTableName).append(";");
            db.execSQL(stringBuilder.toString());
        }

        public final void rebuildDownloadList(SQLiteDatabase db){
            // DOWNLOAD_LIST テーブルにDB保存を廃止したカラムが残っているか確認
            if(!hasColumn(db, "DOWNLOAD_LIST", "NAME") && !hasColumn(db, "DOWNLOAD_LIST", "DESCRIPTION")
                && !hasColumn(db, "DOWNLOAD_LIST", "COVER_FNAME") && !hasColumn(db, "DOWNLOAD_LIST", "COVER_SUFFIX")
                && !hasColumn(db, "DOWNLOAD_LIST", "TEXT_FNAME") && !hasColumn(db, "DOWNLOAD_LIST", "COPYRIGHT")
                && !hasColumn(db, "DOWNLOAD_LIST", "ISSUER_NAME") && !hasColumn(db, "DOWNLOAD_LIST", "ISSUER_URL")
                && !hasColumn(db, "DOWNLOAD_LIST", "LAST_UPDATE")){
                // 廃止したカラムも存在しない
                return;
            }

            String tableName = "DOWNLOAD_LIST";
            String tmpTable = "TMP_" + tableName;
            // 元テーブルと同じ仕様の一時テーブル作る(廃止カラムは含めない)
            db.execSQL("CREATE TABLE " + tmpTable + " (CID text primary key, "
                            + "NAME " + "text, " + "FORMAT " + "integer, PAGE_NUM integer, "
                            + "SCROLL_MODE integer, IMG_FNAME text, IMG_SUFFIX text, TEXT_SUFFIX text, "
                            + "COVER_TYPE integer, M_IMG_W integer, M_IMG_H integer, L_IMG_W integer, "
                            + "L_IMG_H integer, CVER text, LANGUAGE text, "
                            + "INDEXVIEW text, JSON_SUFFIX text, DAILYPAGE text, DAILYINDEX text, "
                            + "ORIENTATION integer, LOOKINSIDE integer, PERMISSION_HEAD integer, "
                            + "PERMISSION_TAIL integer, DOWNLOADED_DATE text);"
            );
            // 一時テーブルに元のテーブルのデータをコピー(廃止カラムのデータは省く)
            db.execSQL(String.format("INSERT INTO " + tmpTable + " SELECT CID, NAME, FORMAT, "
                            + "PAGE_NUM, SCROLL_MODE, IMG_FNAME, IMG_SUFFIX, TEXT_SUFFIX, COVER_TYPE, "
                            + "M_IMG_W, M_IMG_H, L_IMG_W, L_IMG_H, CVER, "
                            + "LANGUAGE, INDEXVIEW, JSON_SUFFIX, DAILYPAGE, DAILYINDEX, "
                            + "ORIENTATION, LOOKINSIDE, PERMISSION_HEAD, PERMISSION_TAIL, DOWNLOADED_DATE"
                    +" FROM %s;", tableName)
            );
            // 元テーブル削除
            db.execSQL("DROP TABLE " + tableName + ";");
            // 一時テーブルと元のテーブルの名前を入れ替え(一時テーブルの名前は元のテーブル名に)
            db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO " + tableName + ";");
        }

        public final void rebuildLastModified(SQLiteDatabase db){
            // 廃止したカラムを検出するため対象カラムを指定
            String targetColumn = "JARLMD";

            // LAST_MODIFIED テーブルに廃止したカラムが残っているか確認
            if (!hasColumn(db, "LAST_MODIFIED", targetColumn)){
                // 廃止したカラムは存在しない
                return;
            }
            String tableName = "LAST_MODIFIED";
            String tmpTable = "TMP_" + tableName;
            // 元テーブルと同じ仕様の一時テーブル作る(廃止カラムは含めない)
            db.execSQL("CREATE TABLE " + tmpTable + " (CID text primary key, "
                            + "DAILYLMD " + "text, " + "RSSLMD " + "text);"
            );
            // 一時テーブルに元のテーブルのデータをコピー(廃止カラム JARLMD のデータは省く)
            db.execSQL(String.format("INSERT INTO " + tmpTable + " SELECT CID, DAILYLMD, RSSLMD"
                            +" FROM %s;", tableName)
            );
            // 元テーブル削除
            db.execSQL("DROP TABLE " + tableName + ";");
            // 一時テーブルと元のテーブルの名前を入れ替え(一時テーブルの名前は元のテーブル名に)
            db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO " + tableName + ";");
        }

        public final boolean hasColumn(SQLiteDatabase db, String tableName, String columnName){
            boolean found = false;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
            try{
                cursor.moveToFirst();
                do {
                    if (cursor.getString(1).equals(columnName)) {
                        found = true;
                        break;
                    }
                }while(cursor.moveToNext());
            }finally{
                cursor.close();
            }
            return found;
        }

        public final void convertBookmarkPages(SQLiteDatabase db, int colorMode, ContentsInfo currentContentsInfo, String cid){
            ArrayList<BookMarkListItem> list = new ArrayList<>();
            // 対象コンテンツのしおりを取得
            queryBookMarks(db, list, cid);
            // The conversion runs in two steps. Colour modes 14 to 16 first turn nativePage into a
            // unified page (pageFormat 0). Then every item with pageFormat 0 is mapped to the
            // current page count and saved with pageFormat -1. Once saved as -1, an item is not
            // converted again on a later call.
            int page;
            for(BookMarkListItem item : list){
                // When there is no contents info, every bookmark of this CID is deleted and none
                // is converted.
                if(currentContentsInfo == null){
                    // コンテンツ情報が無い場合はしおりを削除する
                    deleteBookMark(db, item);
                    continue;
                }
                switch (colorMode){
                    case 14:
                    case 15:
                    case 16:
                        MGContentsManager contentsManager = MGDatabaseManager.this.contentsManager;
                        int nativePage = item.nativePage;
                        // This reads the contents info held by contentsManager, not the
                        // currentContentsInfo argument. It throws if that is null, even when the
                        // argument is set.
                        ContentsInfo contentsInfo = contentsManager.getCurrentContentsInfo();
                        if(contentsInfo == null){
                            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
                        }
                        int pageCount, index;
                        // For look-inside content the page count comes from the look-inside count,
                        // and nativePage is shifted down by one before the conversion.
                        if(contentsInfo.isLookInside){
                            pageCount = contentsManager.getLookInsidePageCount();
                            nativePage--;
                        }else{
                            pageCount = contentsInfo.pageCount;
                        }
                        if(nativePage < 0){
                            index = 0;
                        }else{
                            // The index is counted from the end: pageCount - nativePage - 1. With
                            // 10 pages and nativePage 3 it is 6. In look-inside with 5 pages,
                            // nativePage 3 becomes 2 and gives 2. If nativePage is above
                            // pageCount, the index is pageCount - 1. A negative nativePage gives
                            // 0.
                            if(nativePage <= pageCount){
                                pageCount -= nativePage;
                            }
                            index = pageCount - 1;
                        }
                        item.page = index;
                        item.pageFormat = 0;
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        // 特に変換は行わない
                        break;
                    // The continue skips the save below, so bookmarks of other modes are left as
                    // stored.
                    default:
                        // 対象外のしおりは何もしない
                        continue;
                }
                // Items in modes 17 to 29 reach this point unchanged, and only those already in
                // pageFormat 0 are converted and saved.
                int format = item.pageFormat;
                if (format == 0) {    // Unified
                    // 総ページ数に応じて unified page を変換
                    page = item.page;
                    page = MGContentsManager.convertPageIndex(page, currentContentsInfo.pageCount);
                    item.page = page;
                    item.pageFormat = -1;
                    item.pageSubIndex = -1;
                    saveBookMark(db, item);
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All tables are created in one transaction. If any statement throws, endTransaction
            // without setTransactionSuccessful rolls back every table created so far.
            db.beginTransaction();
            String sql;
            try {
                sql = "CREATE TABLE DOWNLOAD_LIST (CID text primary key, " +
                        "NAME text, " +
                        "FORMAT integer, PAGE_NUM integer, " +
                        "SCROLL_MODE integer, IMG_FNAME text, IMG_SUFFIX text, TEXT_SUFFIX text, " +
                        "COVER_TYPE integer, M_IMG_W integer, M_IMG_H integer, L_IMG_W integer, " +
                        "L_IMG_H integer, CVER text, LANGUAGE text, " +
                        "INDEXVIEW text, JSON_SUFFIX text, " +
                    "DAILYPAGE text, DAILYINDEX text, " +
                    "ORIENTATION integer, LOOKINSIDE integer, PERMISSION_HEAD integer, " +
                    "PERMISSION_TAIL integer, DOWNLOADED_DATE text);";
                db.execSQL(sql);
                sql = "CREATE TABLE RESUME_PAGE (CID text primary key, " +
                        "PAGE integer, EX1 integer, EX2 integer, " +
                        "EX3 integer, PAGEREF text);";
                db.execSQL(sql);
                sql = "CREATE TABLE LAST_MODIFIED (CID text primary key, " +
                        "DAILYLMD text, " +
                        "RSSLMD text);";
                db.execSQL(sql);
                sql = "CREATE TABLE BOOKMARK_PAGE (BID text primary key, " +
                        "CID text, PAGE integer, EX1 integer, " +
                        "EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, " +
                        "BOOKMARK_DATE text, PAGEREF text);";
                db.execSQL(sql);
                sql = "CREATE TABLE BOOKMARK_NUMBER (CID text primary key, NUMBER integer);";
                db.execSQL(sql);
                sql = "CREATE TABLE DOWNLOAD_ALERT (" +
                        "CTYPE text primary key, " + "ALERTED " + "integer );";
                db.execSQL(sql);
                sql = "CREATE TABLE RSS_LIST (CID integer primary key autoincrement, " +
                        "TITLE text, DESCRIPTION text, URL text, PUBDATE text, AUTHOR text, GUID text, CATEGORY text);";
                db.execSQL(sql);
                sql = "CREATE TABLE READ_RSS_GUID_LIST (" +
                        "CID integer primary key autoincrement, " +
                        "GUID text);";
                db.execSQL(sql);

                // 本棚毎の情報を管理するテーブル
                sql = "CREATE TABLE BOOKSHELF_INFO (" +
                        "UUID text primary key not null, " +
                        "NAME text not null, " + // 本棚の名前
                        "DESCRIPTION text, " + // 本棚についての説明
                        "SORT_TYPE integer default 0, " + // 本棚がどのようにソートされるか
                        "SHELF_TYPE integer" + // 本棚の種類
                        ");";
                db.execSQL(sql);

                // 本棚が変更されたかを管理するテーブル
                sql = "CREATE TABLE BOOKSHELF_INFO_CHANGED (" +
                        "UUID text primary key not null, " +
                        "CHANGED integer default 1);";
                // 新規作成時には、常に変更済み状態
                db.execSQL(sql);

                // その本棚にどのコンテンツが含まれるか
                sql = "CREATE TABLE BOOKSHELF_CONTENT_LIST (" +
                        "ID integer primary key autoincrement, " +
                        "UUID text not null, " +
                        "CID text not null" +
                        ");";
                db.execSQL(sql);

                // 本棚上のコンテンツ毎の情報を管理するテーブル
                sql = "CREATE TABLE SHELF_CONTENT_INFO (" +
                        "CID text primary key, " +
                        "DOWNLOAD_DATE long, " + // ダウンロードした時刻
                        "LAST_OPEN_DATE long, " + // 最後にオープンした時刻
                        "FINISH_READING integer default 0, " + // 最後まで読んだかどうか
                        "CHANGED integer default 1" +
                        ");";
                // 新規作成時には、常に変更済み状態
                db.execSQL(sql);

                // ダウンロードしたコンテンツの表紙データが最新のものかどうかを保持するテーブル
                sql = "CREATE TABLE DOWNLOADED_COVER_TIMESTAMP (" +
                        "CID text primary key, " +
                        "COVER_TIMESTAMP integer, " +
                        "CUSTOM_IMAGE_TIMESTAMP integer, " +
                        "CUSTOM_IMAGE2_TIMESTAMP integer" +
                        ");";
                db.execSQL(sql);

                // 定期購読の情報を作品IDごとに管理するテーブル
                sql = "CREATE TABLE PURCHASED_SUBSCRIPTION_INFO (" +
                        "CID text primary key, " +  // 作品ID
                        "START_DATE text, " +   // 定期購読開始日
                        "EXPIRE_DATE text, " +  // 定期購読終了日
                        "IS_HOLD_ACCOUNT text" +    // ホールドアカウントフラグ
                        ");";
                db.execSQL(sql);

                // 最後に読んだコンテンツ
                sql = "CREATE TABLE IF NOT EXISTS LAST_READ_CONTENTS (" +
                        "WORK_ID text not null ," +
                        "CONTENT_KIND text not null ," +
                        "CONTENT_ID text not null ," +
                        "IS_LAST_PAGE bool not null ," +
                        "NEXT_CONTENT_ID text ," +
                        "primary key (WORK_ID,CONTENT_KIND));";
                db.execSQL(sql);

                // 読了済みリスト
                sql = "CREATE TABLE ALREADY_READ_CONTENTS_LIST (" +
                        "CID text primary key, " +
                        "READING_COMPLETED integer, " +
                        "WORK_ID text);";
                db.execSQL(sql);

                // コインでレンタルしたコンテンツ
                sql = "CREATE TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN (" +
                        "CID text primary key, " +
                        "WORK_ID text, " +
                        "PPV_RENTAL_RIGHTS_ID integer, " +
                        "RENTAL_START_DATE text, " +
                        "RENTAL_STOP_DATE text);";
                db.execSQL(sql);

                // 日刊連載の設定
                sql = "CREATE TABLE DAILY_EPISODE_SETTING (" +
                        "WORK_ID_TOKEN text primary key, " +
                        "START_DATE text, " +
                        "START_EPISODE integer, " +
                        "CURRENT_DOWNLOADABLE_EPISODE text, " +
                        "DELIVERY_STATE text);";
                db.execSQL(sql);

                // 日刊連載のシリーズ
                sql = "CREATE TABLE DAILY_EPISODE_SERIES (" +
                        "INDIVIDUAL_SEQUENTIAL_DELIVERY_ID text primary key, " +
                        "WORK_ID_TOKEN text, " +
                        "TITLE text, " +
                        "LATEST_SERIES_EPISODE integer, " +
                        "COVER_URL text);";
                db.execSQL(sql);

                // Leaving this out would roll back the whole schema when endTransaction runs.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

}
