package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.util.DateUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class MGDatabaseManager {
    public static final String[] CONTENT_LIST_COLUMNS =
            { "WORK_ID", "CONTENT_KIND", "CONTENT_ID", "IS_LAST_PAGE", "NEXT_CONTENT_ID" };
    public volatile MGDatabaseHelper databaseHelper;
    public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
    public volatile MGContentsManager contentsManager = null;
    public final ReentrantLock lock = new ReentrantLock();
    public final MGContentListDatabaseManager contentListDatabaseManager;

    public class MGDatabaseHelper extends SQLiteOpenHelper {
        public final Context context;
        /** データのマイグレーションを１回のみとするため、実行ずみか否かを記録するフラグ */
        public boolean migrationDone = false;

        /**
         * リジューム情報DB(RESUME_PAGE)の1コンテンツに対する更新を行う。
         * @param currentDb この時点のDB
         * @param oldVersion 変換前のDBバージョン
         * @param contentsInfo 対象の書籍コンテンツ情報
         * @param rpd 対象の書籍コンテンツIDに対するリジュームレコード
         * @param contentId 対象の書籍コンテンツID
         */
        public final void updateResumePageData(SQLiteDatabase currentDb, int oldVersion,
                                               ContentsInfo contentsInfo, ResumePageData rpd, String contentId) {
            // Records whose content info cannot be read are deleted, not converted.
            if (contentsInfo == null) {
                deleteResumePage(currentDb, contentId);
                return;
            }
            // A look-inside record is dropped when its content no longer offers look-inside.
            if (contentId.endsWith("_lookinside") && !contentsInfo.hasLookInside) {
                deleteResumePage(currentDb, contentId);
                return;
            }
            int working_page = rpd.page;
            int working_position = rpd.extra1;
            String doc = rpd.pageRef;
            // 旧バージョンのレコードは位置が未設定のため、ページから位置を算出する
            switch (oldVersion) {
                case 14:
                case 15:
                case 16:
                    working_position = -1;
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
                    if (working_position == -1) {
                        // After conversion the position carries the location and the page is
                        // cleared to -1; the other versions keep page and position as stored.
                        working_position = MGContentsManager.convertPageIndex(working_page, contentsInfo.pageInfo);
                        working_page = -1;
                    }
                    break;
                default: break;
            }
            // extra2 and extra3 are always rewritten as -1, while the page reference is carried
            // over unchanged.
            saveResumePageData(currentDb, contentId,
                    new ResumePageData(working_page, working_position, -1, -1, doc));
        }

        public final void migrateAppData(SQLiteDatabase db) {
            android.database.Cursor c = db.rawQuery("SELECT * FROM APPDATA", null);
            try {
                c.moveToFirst();
                // An empty APPDATA table is left in place and nothing is written to preferences.
                if (c.getCount() <= 0) {
                    return;
                }
                SharedPreferences.Editor editor = getPreferences().edit();
                // 保持しているデータを SharedPreferences に保存し、APPDATA を削除する
                do {
                    String key = null;
                    String value = null;
                    if (!c.isNull(0)) {
                        key = new String(c.getString(0));
                    }
                    if (!c.isNull(1)) {
                        value = new String(c.getString(1));
                    }
                    // Rows with a null key or value are skipped.
                    if (key != null && value != null) {
                        editor.putString(key, value);
                    }
                } while (c.moveToNext());
                c.close();
                // The table is deleted before the preferences are committed; if the commit fails,
                // the values are lost.
                db.delete("APPDATA", null, null);
                editor.commit();
            } finally {
                c.close();
            }
        }

        /**
         * RESUME_PAGE / BOOKMARK_PAGE に PAGEREF 列を追加し、各コンテンツのリジューム情報を変換する。
         * @param db 現在のDB
         * @param oldVersion 旧版DBバージョン
         */
        public final void migrateResumePages(SQLiteDatabase db, int oldVersion) {
            // The flag makes this run once per helper instance, even if it is called again during
            // the same upgrade.
            if (migrationDone) {
                return;
            }
            migrationDone = true;
            // The column is added only when absent, so this step can run against a table that
            // already has it.
            if (!hasColumn(db, "RESUME_PAGE", "PAGEREF")) {
                db.execSQL("ALTER TABLE RESUME_PAGE ADD PAGEREF text;");
            }
            if (!hasColumn(db, "BOOKMARK_PAGE", "PAGEREF")) {
                db.execSQL("ALTER TABLE BOOKMARK_PAGE ADD PAGEREF text;");
            }
            List<String> contentIds = new ArrayList<>();
            Cursor cursor = db.rawQuery(new String("SELECT CID FROM RESUME_PAGE"), null);
            try {
                // An empty RESUME_PAGE table ends the migration before any bookmarks are read.
                if (cursor.getCount() <= 0) {
                    contentIds = null;
                } else {
                    cursor.moveToFirst();
                    do {
                        if (!cursor.isNull(0)) {
                            contentIds.add(cursor.getString(0));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            if (contentIds == null) {
                return;
            }
            List<String> bookmarks = getBookMarkContentIds(db);
            try {
                for (String contentId : contentIds) {
                    ResumePageData rpd = getResumePageData(db, contentId);
                    boolean nullOrEmptyData = false;
                    // Only records with extra3 of -1 and a null or empty page reference are
                    // converted; every other record is left as it is.
                    if (rpd.extra3 == -1) {
                        nullOrEmptyData = rpd.pageRef == null || rpd.pageRef.length() == 0;
                    }
                    // 変換済みのレコードはスキップする
                    if (!nullOrEmptyData) {
                        continue;
                    }
                    // Look-inside records share the content info of their base content, so the
                    // suffix is stripped before the lookup.
                    ContentsInfo contentsInfo = readContentsInfo(db, contentId.replaceAll("_lookinside", ""));
                    // The current content info is set for the duration of each conversion and
                    // reset to null in the finally block, even if a conversion throws.
                    contentsManager.setCurrentContentsInfo(contentsInfo);
                    updateResumePageData(db, oldVersion, contentsInfo, rpd, contentId);
                    // Bookmark pages are converted only for contents that also have a resume
                    // record.
                    if (bookmarks.contains(contentId)) {
                        convertBookmarkPages(db, oldVersion, contentsInfo, contentId);
                    }
                }
            }
            finally {
                contentsManager.setCurrentContentsInfo(null);
            }
        }

        public final void migrateBookshelfType(SQLiteDatabase db) {
            // 先頭の本棚がすでにALL_SHELFであればマイグレーション不要
            String firstShelfUuid;
            Cursor c = db.rawQuery("SELECT UUID, SHELF_TYPE FROM BOOKSHELF_INFO", null);
            try {
                // Only the first row returned is checked; if it is already ALL_SHELF, no shelf is
                // changed.
                if (!c.moveToFirst()) {
                    // empty db
                    return;
                }
                if (c.getCount() == 0) {
                    return;
                }
                if (!c.isNull(1)) {
                    if (c.getInt(1) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.ALL_SHELF)) {
                        return;
                    }
                }
                firstShelfUuid = c.getString(0);
            }
            finally {
                c.close();
            }

            String whereClause = "UUID = ?";
            String[] whereArgs = new String[] { firstShelfUuid };

            // 先頭の本棚をALL_SHELFにする
            ContentValues values = new ContentValues();
            int allShelfType = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.ALL_SHELF);
            values.put("SHELF_TYPE", allShelfType);
            // The first shelf becomes ALL_SHELF and every other shelf becomes MY_SHELF, so exactly
            // one ALL_SHELF remains.
            db.update("BOOKSHELF_INFO", values, whereClause, whereArgs);

            // それ以外の本棚をMY_SHELFにする
            int myShelfType = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.MY_SHELF);
            // The same values object is reused and only SHELF_TYPE is overwritten.
            values.put("SHELF_TYPE", myShelfType);
            whereClause = "UUID <> ?";
            db.update("BOOKSHELF_INFO", values, whereClause, whereArgs);
        }

        /**
         * 全巻コレクション本棚が無ければ、先頭の本棚の次に作成する
         * @param db このヘルパーが管理するDBのクライアント
         */
        public final void migrateBookshelfSeries(SQLiteDatabase db) {
            // The UUID is created up front so the same value is used for both the shelf row and
            // its changed-flag row.
            String newUuid = UUID.randomUUID().toString();

            Cursor c = db.rawQuery("SELECT * FROM BOOKSHELF_INFO", null);
            try {
                if (!c.moveToFirst()) {
                    // empty db
                    return;
                }
                if (c.getCount() == 0) {
                    return;
                }
                do {
                    // Column 4 holds the shelf type; an existing series or each-series shelf makes
                    // this a no-op.
                    if (c.getInt(4) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF)) {
                        return; // already has SERIES SHELF
                    }
                    if (c.getInt(4) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF)) {
                        return; // already has EACH_SERIES SHELF
                    }
                } while (c.moveToNext());

                // All rows are deleted and reinserted so the new series shelf sits second, right
                // after the first existing shelf.
                db.delete("BOOKSHELF_INFO", null, null);

                c.moveToFirst();
                ContentValues values = new ContentValues();
                MGDatabaseManager.this.putBookshelfValues(values, c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
                db.insert("BOOKSHELF_INFO", null, values);

                MGDatabaseManager.this.putBookshelfValues(values, newUuid,
                        context.getString(R.string.preset_shelf_title_series),
                        context.getString(R.string.preset_shelf_desc_series),
                        Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA),
                        Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF)
                );
                db.insert("BOOKSHELF_INFO", null, values);

                while (c.moveToNext()) {
                    MGDatabaseManager.this.putBookshelfValues(values, c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
                    db.insert("BOOKSHELF_INFO", null, values);
                }
            } finally {
                c.close();
            }

            // 新しい本棚の変更フラグを登録する
            ContentValues values = new ContentValues();
            // The new shelf is registered with CHANGED set to 0.
            values.put("UUID", newUuid);
            values.put("CHANGED", 0);
            db.insert("BOOKSHELF_INFO_CHANGED", null, values);
        }
    }

    public static class TimeStamps {
        public final long coverTimestamp;
        public final long customImageTimestamp;
        public final long accessTime;

        /**
         * デフォルトコンストラクタ
         */
        public TimeStamps() {
            // All timestamps default to 0.
            this.coverTimestamp = 0;
            this.customImageTimestamp = 0;
            this.accessTime = 0;
        }

        /**
         * 各フィールドに引数の値を設定して、インスタンスを生成します。
         */
        public TimeStamps(long coverTimestamp, long customImageTimestamp, long accessTime) {
            this.coverTimestamp = coverTimestamp;
            this.customImageTimestamp = customImageTimestamp;
            this.accessTime = accessTime;
        }
    }

    public static class ShelfContentsInfo {
        public final String contentId;
        public final Date addedDate;
        public final boolean finishReading;
        public final boolean changed;
        public final Date downloadDate;

        public ShelfContentsInfo(String contentId, Date addedDate, boolean finishReading, boolean changed, Date downloadDate) {
            this.contentId = contentId;
            this.addedDate = addedDate;
            this.finishReading = finishReading;
            this.changed = changed;
            this.downloadDate = downloadDate;
        }
    }

    /** リジューム位置を表すイミュータブルな格納型 */
    static public class ResumePageData {
        public final int page;
        public final int extra1;
        public final int extra2;
        public final int extra3;
        public final String pageRef;

        public ResumePageData(int page, int extra1, int extra2, int extra3, String pageRef) {
            this.page = page;
            this.extra1 = extra1;
            this.extra2 = extra2;
            this.extra3 = extra3;
            this.pageRef = pageRef;
        }
    }

    public interface WriteTransactinableRunner {
        int execute(SQLiteDatabase database);
    }
}
