/*
 * Stores the online content list from the store in its own SQLite database and turns rows back
 * into MGOnlineContentsListItem objects. Callers open the database by reference count with
 * acquireDatabase/releaseDatabase, or with lockWrite/unlockWrite, which also makes writers take
 * turns. After the last release, a handler thread closes the helper five seconds later. Item
 * values go in through ContentValues or a multi-row INSERT built by buildInsertStatement, in the
 * positional order of COLUMNS. Tag groups and the sub, previous and next content IDs sit in side
 * tables keyed by CID, and they are read back with sorted cursors walked in step with the main
 * rows.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * コンテンツ一覧(ストアから取得したオンラインコンテンツ)のDBを管理するクラス
 *
 * The list is kept twice, in CONTENTS_LIST and CONTENTS_LIST2. readTarget names the table the app
 * reads; a list update writes the other one and then switches readTarget (stored in the
 * preferences as CONTENT_LIST_READ_TARGET), so readers never see a half-written list. The tag
 * groups, sub contents and previous/next contents of each content are in side tables keyed by CID.
 */
public class MGContentListDatabaseManager {
    /**
     * This database file is separate from the main database, and onUpgrade moves the old copies of
     * these tables out of the main database into it.
     */
    public static final String DATABASE_NAME = "publis_contents_list.db";

    /** CONTENTS_LIST と CONTENTS_LIST2 の列 (bindContentsListItem が値を入れる順) */
    public static final String[] COLUMNS = {
            "CID", "PID", "NAME", "NAME2", "PARENT_ID", "COVER_URL", "FILE_SIZE", "DESCRIPTION", "DESCRIPTION2",
            "SUB_CODE", "PAGES", "NUMBER", "AUTHOR", "VOLUME", "CVER", "SORT_SUBTITLE", "SORTCODE", "EXTRA_ID",
            "PREVIEW", "SORT_ORDER", "DELIVER_START", "ITUNES_PRODUCT_TYPE", "HIDDEN", "AVAILABLE",
            "RENEWABLE_COUNT", "AVAILABLE_COUNT", "CATEGORIES", "ONE_TIME_FREE", "TRIAL", "SEARCH_KEYS",
            "CREATORS", "THUMBNAIL_URL", "CUSTOM_COVER_URL", "PREVIEW_DOWNLOAD_URL", "LIMITS", "SHUHO_MAGAZINE",
            "ENQUETE_URL", "HAS_SOUND", "CUSTOM_IMAGE_URL", "CUSTOM_IMAGE2_URL", "CUSTOM_IMAGE_TIMESTAMP",
    };

    /**
     * Both list tables are created from this one definition, so they have the same columns in the
     * same order; copyContentItems relies on that for its SELECT *. CID is the primary key, so
     * each REPLACE insert replaces the row with the same CID. The purchase columns after
     * CUSTOM_IMAGE_TIMESTAMP are not in COLUMNS; only updateContentList sets most of them, and
     * PURCHASED and PURCHASED_DAY are written beside COLUMNS.
     */
    public static final String CONTENTS_LIST_COLUMNS_SQL = "(CID text primary key, PID text, NAME text, NAME2 text, "
            + "SUBTITLE text, COVER_URL text, FILE_SIZE integer, DESCRIPTION text, DESCRIPTION2 text, SUB_CODE text, "
            + "PAGES integer, NUMBER text, AUTHOR text, VOLUME text, CVER text, SORT_SUBTITLE text, SORTCODE text, "
            + "EXTRA_ID text, PREVIEW text, SORT_ORDER integer, DELIVER_START text, ITUNES_PRODUCT_TYPE text, "
            + "HIDDEN integer, AVAILABLE integer, RENEWABLE_COUNT integer, AVAILABLE_COUNT integer, CATEGORIES text, "
            + "ONE_TIME_FREE integer, TRIAL integer, SEARCH_KEYS text, CREATORS text, THUMBNAIL_URL text, "
            + "CUSTOM_COVER_URL text, PREVIEW_DOWNLOAD_URL text, LIMITS integer, SHUHO_MAGAZINE integer, "
            + "ENQUETE_URL text, HAS_SOUND integer, CUSTOM_IMAGE_URL text, CUSTOM_IMAGE2_URL text, "
            + "CUSTOM_IMAGE_TIMESTAMP text, PURCHASED integer, PURCHASED_DAY text, CURRENCY integer, PRICE text, "
            + "COIN_PRICE text, READING_BONUS_COIN text, PPV_PRICE text, PARENT_ID text, "
            + "PURCHASED_IN_EXT_STORE integer, DELIVERED_BY_SUBSCRIPTION integer default 0, V1PAGE integer, "
            + "COVER_TIMESTAMP integer default 0, EXTRA_VALUE text);";

    /**
     * Kept so that a new helper can be built each time acquireDatabase reopens the database after
     * an idle close.
     */
    public final Context context;
    /**
     * Passed to SQLiteOpenHelper; a higher value than the file's version runs onUpgrade, which
     * only creates tables that are missing and does not change the columns of existing ones.
     */
    public final int databaseVersion;
    /** 読み込み先テーブル名を保存する SharedPreferences の名前 */
    public final String preferenceName;
    /**
     * Runs on its own HandlerThread, started in the constructor, and is used only to post the
     * delayed closeIfIdle.
     */
    public final Handler handler;

    /**
     * Read by onUpgrade, which dereferences it, and handed to each item built by
     * createContentsListItem, so it has to be set before either is used.
     */
    public volatile MGDatabaseManager databaseManager;
    public volatile MGPurchaseContentsManager purchaseContentsManager;
    /** 読み込み先のテーブル ("CONTENTS_LIST" か "CONTENTS_LIST2") */
    public volatile String readTarget = "CONTENTS_LIST";
    /** readTarget を切り替える間に持つロック */
    public final ReentrantLock targetLock = new ReentrantLock();
    /** コンテンツ一覧の書き込みを一つずつにするロック */
    public final ReentrantLock writeLock = new ReentrantLock();
    /** カスタムイメージのタイムスタンプの書式 */
    public final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Guards activeCount and databaseHelper together, so an open and a close cannot interleave; it
     * is a separate lock from writeLock.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Number of acquireDatabase calls not yet matched by releaseDatabase.
     */
    public volatile int activeCount = 0;
    /**
     * Null while the database is closed. getWritableDatabase and getReadableDatabase dereference
     * it, so they may only be called while a reference is held.
     */
    public volatile ContentListDatabaseHelper databaseHelper;

    // 利用中でなければDBヘルパーを閉じる
    public final Runnable closeIfIdle = new Runnable() {
        @Override
        public void run() {
            lock.lock();
            try {
                // Checked again under the lock because an acquire may have run after this task was
                // posted; if so, the helper stays open.
                if (databaseHelper != null && activeCount == 0) {
                    databaseHelper.close();
                    databaseHelper = null;
                }
            } finally {
                lock.unlock();
            }
        }
    };

    public MGContentListDatabaseManager(Context context, int databaseVersion, String preferenceName) {
        this.context = context;
        this.databaseVersion = databaseVersion;
        this.preferenceName = preferenceName;
        // Each manager starts its own looper thread for the delayed close; the thread is not
        // stopped in this code.
        HandlerThread dbThread = new HandlerThread("ContentListDbHandler");
        dbThread.start();
        this.handler = new Handler(dbThread.getLooper());
    }

    /**
     * コンテンツ一覧DBのヘルパー
     */
    public class ContentListDatabaseHelper extends SQLiteOpenHelper {
        public ContentListDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creation and upgrade both only create missing tables (IF NOT EXISTS), so existing
            // rows are kept across versions.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTables(db);
        }
    }

    /**
     * コンテンツ一覧の各テーブルを(なければ)作る
     */
    public final void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS_LIST " + CONTENTS_LIST_COLUMNS_SQL);
        db.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS_LIST2 " + CONTENTS_LIST_COLUMNS_SQL);
        // One tag table is created for each TagGroupType value, named by getTagGroupTableName,
        // e.g. TAG_GROUP_ followed by the enum name.
        for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.TagGroupType.values()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + getTagGroupTableName(type)
                    + " (ID integer primary key autoincrement, CID text, NAME text, SORT_CODE integer);");
        }
        // CID is not unique in the side tables: a content has one row per sub, previous or next
        // content ID, ordered only by the autoincrement ID.
        db.execSQL("CREATE TABLE IF NOT EXISTS SUB_CONTENTS_INFO (ID integer primary key autoincrement, CID text, SUB_CONTENT_ID text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS PREVIOUS_CONTENTS_INFO (ID integer primary key autoincrement, CID text, PREVIOUS_CONTENT_ID text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS NEXT_CONTENTS_INFO (ID integer primary key autoincrement, CID text, NEXT_CONTENT_ID text);");
    }

    /**
     * 旧版(バージョン1120未満)のメインDBにあったコンテンツ一覧を、このDBへ移す。
     * メインDBの onUpgrade から、そのトランザクションの中で呼ばれる。
     */
    public void onUpgrade(SQLiteDatabase mainDb, int oldVersion) {
        // Read into a local variable once, so every step below uses the same manager even if the
        // field changes.
        MGDatabaseManager manager = databaseManager;
        // Opens this database under the write lock; without it databaseHelper could be null and no
        // list write could run in between.
        lockWrite();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // This transaction covers only this database. The DROP TABLE statements on mainDb
            // depend on the caller's transaction on the main database.
            db.beginTransaction();
            try {
                String[] tables = {"CONTENTS_LIST", "CONTENTS_LIST2", "SUB_CONTENTS_INFO", "PREVIOUS_CONTENTS_INFO", "NEXT_CONTENTS_INFO"};
                for (String table : tables) {
                    // A table the old main database never had is skipped, so any old version can
                    // be upgraded.
                    if (!manager.tableExists(mainDb, table)) {
                        continue;
                    }
                    // Only the columns that both tables have are copied; the old tables lack some.
                    Cursor newColumns = db.rawQuery("PRAGMA table_info(" + table + ");", null);
                    ArrayList<String> known = new ArrayList<>();
                    try {
                        while (newColumns.moveToNext()) {
                            known.add(newColumns.getString(1));
                        }
                    } finally {
                        newColumns.close();
                    }
                    Cursor rows = mainDb.rawQuery("SELECT * FROM " + table, null);
                    try {
                        while (rows.moveToNext()) {
                            ContentValues values = new ContentValues();
                            for (int i = 0; i < rows.getColumnCount(); i++) {
                                String name = rows.getColumnName(i);
                                // Null values are left out, so the new table's defaults apply,
                                // e.g. DELIVERED_BY_SUBSCRIPTION and COVER_TIMESTAMP become 0.
                                if (!known.contains(name) || rows.isNull(i)) {
                                    continue;
                                }
                                // Every value is moved as text; SQLite's integer affinity turns
                                // numeric text back into integers in integer columns.
                                values.put(name, rows.getString(i));
                            }
                            // A row whose primary key is already in this database is skipped
                            // rather than overwritten, so rows already moved win over old copies.
                            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    } finally {
                        rows.close();
                    }
                    // The old table is dropped right after its rows are copied, so a later upgrade
                    // finds nothing to copy again.
                    mainDb.execSQL("DROP TABLE " + table + ";");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            unlockWrite();
        }
        // Runs after the write lock is released, because it touches only the main database.
        manager.dropTagGroupTables(mainDb);
    }

    /* ====  ====  ====  ====  ====  DBの開閉とロック  ====  ====  ====  ==== */

    /**
     * 参照数つきでDBを開く。releaseDatabase と対で呼ぶ。
     */
    public final void acquireDatabase() {
        lock.lock();
        try {
            // A pending idle close is cancelled first, so the helper cannot be closed while this
            // new reference uses it.
            handler.removeCallbacks(closeIfIdle);
            // The helper is built lazily on the first acquire after a close; opening the database
            // itself waits until getWritableDatabase or getReadableDatabase is called.
            if (activeCount == 0 && databaseHelper == null) {
                databaseHelper = new ContentListDatabaseHelper(context);
            }
            ++activeCount;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Must pair with an earlier acquireDatabase. When the count reaches zero, the close is posted
     * for 5 * 1000 = 5000 ms later, and an acquire in that window cancels it, so a burst of short
     * calls reuses one open helper.
     */
    public final void releaseDatabase() {
        lock.lock();
        try {
            --activeCount;
            if (activeCount == 0) {
                // Removing first leaves at most one pending close on the handler.
                handler.removeCallbacks(closeIfIdle);
                handler.postDelayed(closeIfIdle, 5 * 1000);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 書き込みロックを取ってDBを開く。unlockWrite と対で呼ぶ。
     */
    public final void lockWrite() {
        // The write lock is taken before the reference and given up after it in unlockWrite, so a
        // writer never waits for writeLock while holding a database reference.
        writeLock.lock();
        acquireDatabase();
    }

    public final void unlockWrite() {
        releaseDatabase();
        writeLock.unlock();
    }

    /**
     * Valid only between acquireDatabase and releaseDatabase, or lockWrite and unlockWrite, while
     * databaseHelper is not null.
     */
    public SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    /* ====  ====  ====  ====  ====  テーブル名  ====  ====  ====  ==== */

    /** 読み込み先のコンテンツ一覧テーブル */
    public String getReadableTableName() {
        return readTarget;
    }

    /** 更新時に書き込むコンテンツ一覧テーブル (読み込み先でない方) */
    public String getWritableTableName() {
        // Always the table that readTarget does not name: with readTarget "CONTENTS_LIST" this
        // returns "CONTENTS_LIST2", and with any other value it returns "CONTENTS_LIST".
        return "CONTENTS_LIST".equals(readTarget) ? "CONTENTS_LIST2" : "CONTENTS_LIST";
    }

    public String getContentListKeyColumn() {
        return "CID";
    }

    public String getTagGroupTableName(SLIM_CONFIG.TagGroupType type) {
        return "TAG_GROUP_" + type.name();
    }

    /* ====  ====  ====  ====  ====  読み込み  ====  ====  ====  ==== */

    /**
     * table の sId の行の column を読むカーソルを返す。行がなければ null。
     */
    public Cursor queryColumn(String table, String sId, String column) {
        // Only sId is bound; table and column are put into the SQL as given. The caller must close
        // a cursor that is returned; an empty result is closed here and turned into null.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + column + " FROM " + table + " WHERE CID=?", new String[]{sId});
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * table に keyColumn が ids のものが(requireAll なら全部、でなければ一つでも)あるか。
     */
    public boolean queryContentListEntries(SQLiteDatabase db, String table, String keyColumn, List<String> ids, boolean requireAll) {
        // Runs one query for each ID. With an empty list, requireAll gives true (0 == 0) and the
        // other mode gives false.
        int found = 0;
        for (String id : ids) {
            Cursor cursor = db.rawQuery("SELECT " + keyColumn + " FROM " + table + " WHERE " + keyColumn + "=?", new String[]{id});
            try {
                if (cursor.getCount() > 0) {
                    found++;
                }
            } finally {
                cursor.close();
            }
        }
        return requireAll ? found == ids.size() : found > 0;
    }

    /**
     * Walks a cursor sorted by CID in String.compareTo order, with CID in column 1 and the value
     * in column 2, forward from its current position. It collects rows for contentsId and stops on
     * the first larger CID, leaving the cursor there for the next, larger ID. E.g. with CIDs a, a,
     * b, c, a call for "a" returns two values and stops on b; then "b" returns one and stops on c.
     * Rows with smaller or null CIDs are passed over.
     */
    public final ArrayList<String> readColumn2(Cursor cursor, String contentsId) {
        ArrayList<String> values = new ArrayList<>();
        // A cursor that has not moved yet is put on its first row; an empty cursor gives an empty
        // list.
        if (cursor.isBeforeFirst() && !cursor.moveToFirst()) {
            return values;
        }
        while (!cursor.isAfterLast()) {
            String cid = cursor.isNull(1) ? null : cursor.getString(1);
            if (cid != null && cid.compareTo(contentsId) > 0) {
                break;
            }
            if (contentsId.equals(cid) && !cursor.isNull(2)) {
                values.add(cursor.getString(2));
            }
            cursor.moveToNext();
        }
        return values;
    }

    /** タググループテーブル (ID, CID, NAME, SORT_CODE) から contentsId のタグを読む */
    public ArrayList<MGOnlineContentsListItem.TagGroupInfo> readTagGroupInfo(Cursor cursor, String contentsId) {
        ArrayList<MGOnlineContentsListItem.TagGroupInfo> infos = new ArrayList<>();
        if (cursor.isBeforeFirst() && !cursor.moveToFirst()) {
            return infos;
        }
        while (!cursor.isAfterLast()) {
            String cid = cursor.isNull(1) ? null : cursor.getString(1);
            if (cid != null && cid.compareTo(contentsId) > 0) {
                break;
            }
            if (contentsId.equals(cid) && !cursor.isNull(2)) {
                infos.add(new MGOnlineContentsListItem.TagGroupInfo(cursor.getString(2), cursor.isNull(3) ? 0 : cursor.getInt(3)));
            }
            cursor.moveToNext();
        }
        return infos;
    }

    /**
     * The side tables hold (ID, CID, value), so readColumn2's column positions fit the sub,
     * previous and next content tables alike.
     */
    public ArrayList<String> readSubContentsInfo(Cursor cursor, String contentsId) {
        return readColumn2(cursor, contentsId);
    }

    public ArrayList<String> readPreviousContentsInfo(Cursor cursor, String contentsId) {
        return readColumn2(cursor, contentsId);
    }

    public ArrayList<String> readNextContentsInfo(Cursor cursor, String contentsId) {
        return readColumn2(cursor, contentsId);
    }

    /**
     * Values are joined with newlines; splitList undoes this, and a null array stays null.
     */
    public static String joinList(String[] values) {
        return values == null ? null : android.text.TextUtils.join("\n", values);
    }

    /**
     * Limit -1 keeps trailing empty strings, so "a\nb\n" becomes [a, b, ""]. A missing or NULL
     * column gives null, not an empty list.
     */
    public static ArrayList<String> splitList(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (String s : c.getString(index).split("\n", -1)) {
            list.add(s);
        }
        return list;
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, so a missing column reads as null
     * instead of throwing.
     */
    public static String str(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? null : c.getString(index);
    }

    /**
     * Missing and NULL columns both read as 0, so flags compared with == 1 read as false.
     */
    public static int num(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? 0 : c.getInt(index);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", the format the write methods use; text that does not parse is
     * logged and read as null.
     */
    public final Date date(Cursor c, String column) {
        String value = str(c, column);
        if (value == null) {
            return null;
        }
        try {
            return timestampFormat.parse(value);
        } catch (ParseException e) {
            Log.e("PUBLIS", "MGContentListDatabaseManage::date() Timestmp format error: " + value);
            return null;
        }
    }

    /**
     * カーソルの現在行とサイドテーブルから読んだ値で MGOnlineContentsListItem を作る。
     * previousContents と nextContents は一覧の前後関係として MGPurchaseContentsManager が持つ。
     */
    public MGOnlineContentsListItem createContentsListItem(Cursor c, ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups,
                                                           MGOnlineContentsListItem.CustomImageInfo customImage,
                                                           ArrayList<String> subContentIds, ArrayList<String> previousContents,
                                                           ArrayList<String> nextContents,
                                                           ReentrantReadWriteLock.ReadLock readLock,
                                                           ReentrantReadWriteLock.WriteLock writeLock) {
        // subContents stays null, not empty, when there are no IDs; each entry carries only its
        // ID, with the other fields null or 0.
        ArrayList<MGOnlineContentsListItem.V2StyleSubContents> subContents = null;
        if (subContentIds != null && !subContentIds.isEmpty()) {
            subContents = new ArrayList<>();
            for (String id : subContentIds) {
                subContents.add(new MGOnlineContentsListItem.V2StyleSubContents(id, null, null, 0, null, 0));
            }
        }
        // FILE_SIZE is read as a long here, while num would cut it to an int.
        int sizeIndex = c.getColumnIndex("FILE_SIZE");
        long size = (sizeIndex < 0 || c.isNull(sizeIndex)) ? 0 : c.getLong(sizeIndex);
        // A NULL PARENT_ID becomes the marker "PARENT_ID_NONE", so the item never gets a null
        // parent.
        String parentId = str(c, "PARENT_ID");
        return new MGOnlineContentsListItem(str(c, "CID"), str(c, "NAME"), str(c, "NAME2"), str(c, "COVER_URL"), size,
                customImage, str(c, "DESCRIPTION"), str(c, "DESCRIPTION2"), str(c, "SUB_CODE"), num(c, "PAGES"),
                str(c, "NUMBER"), str(c, "AUTHOR"), str(c, "VOLUME"), str(c, "CVER"), str(c, "SORT_SUBTITLE"),
                str(c, "SORTCODE"), str(c, "EXTRA_ID"), str(c, "PREVIEW"), num(c, "SORT_ORDER"), date(c, "DELIVER_START"),
                str(c, "PID"), str(c, "ITUNES_PRODUCT_TYPE"), parentId == null ? "PARENT_ID_NONE" : parentId, tagGroups,
                num(c, "HIDDEN") == 1, num(c, "PURCHASED") == 1, date(c, "PURCHASED_DAY"), num(c, "AVAILABLE") == 1,
                num(c, "RENEWABLE_COUNT"), num(c, "AVAILABLE_COUNT"), databaseManager, splitList(c, "CATEGORIES"),
                subContents, num(c, "ONE_TIME_FREE") == 1, num(c, "TRIAL") == 1, splitList(c, "SEARCH_KEYS"),
                splitList(c, "CREATORS"), str(c, "THUMBNAIL_URL"), str(c, "CUSTOM_COVER_URL"),
                str(c, "PREVIEW_DOWNLOAD_URL"), num(c, "LIMITS"), num(c, "SHUHO_MAGAZINE") == 1, str(c, "ENQUETE_URL"),
                num(c, "HAS_SOUND") == 1, readLock, writeLock);
    }

    /* ====  ====  ====  ====  ====  書き込み  ====  ====  ====  ==== */

    /** COLUMNS の順に row の値を並べる */
    public final Object[] columnValues(MGOnlineContentsListItemForDBStore row) {
        // The array has 41 entries, one for each name in COLUMNS and in the same order, because
        // toContentValues indexes COLUMNS by position and bindContentsListItem binds them in turn.
        // Booleans are stored as 1 or 0, dates as timestampFormat text and string arrays through
        // joinList. Any change must keep both lists aligned.
        MGOnlineContentsListItem.CustomImageInfo custom = row.customImage;
        return new Object[]{
                row.contentsIdentifier, row.lookupKey, row.author, row.publisher, row.subtitle, row.name, row.size,
                row.description, row.genre, row.category, row.count, row.thumbnailUrl, row.imageUrl, row.pathName,
                row.label, row.note, row.extra, row.source, row.version, row.pageCount,
                row.publishedAt == null ? null : timestampFormat.format(row.publishedAt), row.title,
                row.enabledFlag ? 1 : 0, row.isFavorite ? 1 : 0, row.width, row.height, joinList(row.keywords),
                row.isLocked ? 1 : 0, row.isBookmarked ? 1 : 0, joinList(row.categories), joinList(row.aliases),
                row.secondaryTitle, row.tertiaryTitle, row.quaternaryTitle, row.rank, row.isHidden ? 1 : 0,
                row.sortKey, row.isSelected ? 1 : 0,
                custom == null ? null : custom.coverUrl, custom == null ? null : custom.previewUrl,
                custom == null || custom.updateDate == null ? null : timestampFormat.format(custom.updateDate),
        };
    }

    /**
     * Integer and Long values keep their numeric type; any other non-null value is stored as its
     * toString().
     */
    public final ContentValues toContentValues(MGOnlineContentsListItemForDBStore row) {
        ContentValues values = new ContentValues();
        Object[] data = columnValues(row);
        for (int i = 0; i < COLUMNS.length; i++) {
            Object v = data[i];
            if (v == null) {
                values.putNull(COLUMNS[i]);
            } else if (v instanceof Integer) {
                values.put(COLUMNS[i], (Integer) v);
            } else if (v instanceof Long) {
                values.put(COLUMNS[i], (Long) v);
            } else {
                values.put(COLUMNS[i], v.toString());
            }
        }
        values.put("PURCHASED", row.isNew ? 1 : 0);
        // With no updatedAt, PURCHASED_DAY is left out; with storeItem's REPLACE, the new row then
        // gets NULL there.
        if (row.updatedAt != null) {
            values.put("PURCHASED_DAY", timestampFormat.format(row.updatedAt));
        }
        return values;
    }

    /**
     * row を table に書き(同じCIDの行は置き換え)、タググループを保存する。
     * @return 書き込めた場合 true
     */
    public boolean storeItem(SQLiteDatabase db, String table, MGOnlineContentsListItemForDBStore row) {
        // insertWithOnConflict returns -1 on failure. REPLACE deletes the old row with this CID,
        // so purchase columns not set in toContentValues fall back to NULL or their defaults. Tag
        // groups are written only after the row was stored, and only for the types in
        // SLIM_CONFIG.TAG_GROUPS.
        if (db.insertWithOnConflict(table, null, toContentValues(row), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            return false;
        }
        insertContentsListItem(db, row, SLIM_CONFIG.TAG_GROUPS, null, null, null);
        return true;
    }

    /**
     * count 行をまとめて書く INSERT 文
     */
    public String buildInsertStatement(String table, int count) {
        // Builds one multi-row statement with COLUMNS.length + 2 = 43 placeholders per row. For
        // count 2 the result is "INSERT OR REPLACE INTO t (CID,...,CUSTOM_IMAGE_TIMESTAMP,
        // PURCHASED, PURCHASED_DAY) VALUES (?,...,?),(?,...,?);". count times 43 must stay within
        // SQLite's limit on bound parameters.
        StringBuilder sb = new StringBuilder("INSERT OR REPLACE INTO ").append(table).append(" (");
        StringBuilder row = new StringBuilder("(");
        for (int i = 0; i < COLUMNS.length; i++) {
            if (i > 0) {
                sb.append(',');
                row.append(',');
            }
            sb.append(COLUMNS[i]);
            row.append('?');
        }
        row.append(')');
        sb.append(", PURCHASED, PURCHASED_DAY) VALUES ");
        // Drops the closing ")" of the COLUMNS placeholders and appends two more for PURCHASED and
        // PURCHASED_DAY.
        String oneRow = row.substring(0, row.length() - 1) + ",?,?)";
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(oneRow);
        }
        return sb.append(';').toString();
    }

    /**
     * buildInsertStatement の文に row の値を offset の次から入れる。
     * @return 次の行の offset
     */
    public int bindContentsListItem(SQLiteStatement stmt, MGOnlineContentsListItemForDBStore row, int offset) {
        // Bind indexes start at 1, and offset is the number already bound. Each row uses 43
        // indexes and the last one is returned: the first row with offset 0 binds 1 to 43 and
        // returns 43, and the second binds 44 to 86.
        Object[] data = columnValues(row);
        for (Object v : data) {
            offset++;
            if (v == null) {
                stmt.bindNull(offset);
            } else if (v instanceof Integer) {
                stmt.bindLong(offset, (Integer) v);
            } else if (v instanceof Long) {
                stmt.bindLong(offset, (Long) v);
            } else {
                stmt.bindString(offset, v.toString());
            }
        }
        // Bound after the COLUMNS values, matching the ", PURCHASED, PURCHASED_DAY" order of
        // buildInsertStatement; the null branch still uses its index, so later rows stay in line.
        stmt.bindLong(++offset, row.isNew ? 1 : 0);
        if (row.updatedAt != null) {
            stmt.bindString(++offset, timestampFormat.format(row.updatedAt));
        } else {
            stmt.bindNull(++offset);
        }
        return offset;
    }

    /**
     * row のタググループを、tagGroups に含まれる種類について保存する。
     * サイドテーブル(サブ・前後コンテンツ)にすでに行のあるCIDは、その行をそのまま残す。
     */
    public void insertContentsListItem(SQLiteDatabase db, MGOnlineContentsListItemForDBStore row,
                                       SLIM_CONFIG.TagGroupType[] tagGroups, HashMap<String, Boolean> previousContents,
                                       HashMap<String, Boolean> nextContents, HashMap<String, Boolean> subContents) {
        // Without tag groups, nothing is deleted, so existing tag rows for this CID stay as they
        // are.
        if (row.tagGroups == null) {
            return;
        }
        String cid = row.contentsIdentifier;
        for (MGOnlineContentsListItem.TagGroup group : row.tagGroups) {
            boolean valid = false;
            // Only the types listed in tagGroups are written; other groups in the row are skipped
            // and their stored rows are left alone.
            for (SLIM_CONFIG.TagGroupType type : tagGroups) {
                if (type == group.type) {
                    valid = true;
                    break;
                }
            }
            if (!valid || group.infos == null) {
                continue;
            }
            String table = getTagGroupTableName(group.type);
            // Delete then insert replaces this CID's tags of one type. A group with an empty list
            // clears them, while null infos keep the old rows.
            db.delete(table, "CID=?", new String[]{cid});
            for (MGOnlineContentsListItem.TagGroupInfo info : group.infos) {
                ContentValues values = new ContentValues();
                values.put("CID", cid);
                values.put("NAME", info.name);
                values.put("SORT_CODE", info.value);
                db.insert(table, null, values);
            }
        }
    }

    /** コンテンツの追加の値(アイテムの setExtraValue の値)を更新する。行を更新した場合 true */
    public boolean updateExtraValue(SQLiteDatabase db, String table, String contentId, String value) {
        ContentValues values = new ContentValues();
        values.put("EXTRA_VALUE", value);
        // Updates by CID alone; false means the table has no row for contentId.
        return db.update(table, values, "CID=?", new String[]{contentId}) > 0;
    }

    /** table に contentId の行があるか */
    public boolean containsContent(String contentId, String table) {
        // Takes its own reference, so it can be called without one; nesting inside a caller's
        // reference only raises the count.
        acquireDatabase();
        try {
            Cursor cursor = getReadableDatabase().rawQuery("SELECT CID FROM " + table + " WHERE CID=?", new String[]{contentId});
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * from テーブルの contentIds の行を to テーブルにコピーする。
     * @param replace to にすでにある行を置き換えるか (false ならそのまま残す)
     */
    public void copyContentItems(SQLiteDatabase db, String from, String to, List<String> contentIds, boolean replace) {
        // SELECT * copies columns by position, so from and to must share the same layout, as the
        // two list tables created from CONTENTS_LIST_COLUMNS_SQL do. An ID missing from the source
        // inserts nothing. The statement is compiled once and bound again for each ID.
        SQLiteStatement statement = db.compileStatement("INSERT OR " + (replace ? "REPLACE" : "IGNORE") + " INTO " + to
                + " SELECT * FROM " + from + " WHERE " + from + ".CID=?;");
        try {
            for (String id : contentIds) {
                statement.bindString(1, id);
                statement.executeInsert();
                statement.clearBindings();
            }
        } finally {
            statement.close();
        }
    }

    /** コンテンツ一覧の全テーブルを作り直す(中身は空になる) */
    public void reset() {
        // Needs the database open, i.e. a held reference. Names are collected and the cursor
        // closed before dropping. Every user table is dropped, except SQLite's internal tables and
        // android_metadata, which Android keeps for the database locale. readTarget is not
        // changed.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata';", null);
        ArrayList<String> tables = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        createTables(db);
    }

    /**
     * 購入情報を両方のコンテンツ一覧テーブルで更新する
     * @return どちらかのテーブルの行を更新した場合 true
     */
    public boolean updateContentList(String id, boolean purchased, Date purchasedDate, int currency, String price,
                                     String coinPrice, String readingBonusCoin, String ppvPrice, String parentId,
                                     boolean purchasedInExtStore, boolean deliveredBySubscription) {
        // A null purchasedDate or parentId is stored as NULL; createContentsListItem then reads a
        // NULL PARENT_ID as "PARENT_ID_NONE".
        ContentValues values = new ContentValues();
        values.put("PURCHASED", purchased ? 1 : 0);
        values.put("PURCHASED_DAY", purchasedDate == null ? null : timestampFormat.format(purchasedDate));
        values.put("CURRENCY", currency);
        values.put("PRICE", price);
        values.put("COIN_PRICE", coinPrice);
        values.put("READING_BONUS_COIN", readingBonusCoin);
        values.put("PPV_PRICE", ppvPrice);
        values.put("PARENT_ID", parentId);
        values.put("PURCHASED_IN_EXT_STORE", purchasedInExtStore ? 1 : 0);
        values.put("DELIVERED_BY_SUBSCRIPTION", deliveredBySubscription ? 1 : 0);
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Both list tables are updated, so purchase state survives the next switch of
            // readTarget. The sum is positive if either table has the CID, e.g. a content present
            // only in the unread table still returns true.
            int count = db.update("CONTENTS_LIST", values, "CID=?", new String[]{id});
            count += db.update("CONTENTS_LIST2", values, "CID=?", new String[]{id});
            return count > 0;
        } finally {
            releaseDatabase();
        }
    }
}
