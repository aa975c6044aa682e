package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import helper.text.string.builder.PathUtils2;
import com.talbeza.android.sh_hanadan.news.RSSTextView;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * MGDatabaseのデータの読み書きを提供するクラス
 */
public class MGDatabaseManager {

    /**
     * The order is relied on by index in getLastReadContents2; reordering these names changes what
     * each cursor.get call reads.
     */
    public static final String[] CONTENT_LIST_COLUMNS = {"WORK_ID", "CONTENT_KIND", "CONTENT_ID", "IS_LAST_PAGE", "NEXT_CONTENT_ID"};
    public volatile MGDatabaseHelper databaseHelper;
    /**
     * The same format writes the rental dates and parses the subscription dates, so the stored
     * text must follow it.
     */
    public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
    public volatile MGContentsManager contentsManager = null;
    public volatile int accessCount = 0;
    public final ReentrantLock lock = new ReentrantLock();
    public final Context context;
    public final Handler handler;
    public final MGContentListDatabaseManager contentListDatabaseManager;

    /**
     * 本棚のコンテンツ管理データ
     */
    public static class ShelfContentsInfo {
        public final String contentId; // コンテンツID
        /**
         * Stored as LAST_OPEN_DATE; both dates must be non-null for saveShelfContents and
         * syncShelfContents.
         */
        public final Date addedDate; // 最終閲覧日
        public final boolean finishReading; // 読了済みフラグ
        public final boolean changed; // 本棚情報変更フラグ
        public final Date downloadDate; // ダウンロード日

        public ShelfContentsInfo(String contentId, Date addedDate, boolean finishReading, boolean changed, Date downloadDate) {
            this.contentId = contentId;
            this.addedDate = addedDate;
            this.finishReading = finishReading;
            this.changed = changed;
            this.downloadDate = downloadDate;
        }
    }

    /**
     * 作品の途中ページ情報
     */
    public static class ResumePageData {
        /**
         * getResumePageData uses -1 for a value that is missing.
         */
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

    /**
     * 最後に読んだコンテンツを取得する
     * @return LastReadContentInfo クエリに一致したコンテンツがない場合もしくはカーソルを取得できない場合にはnullを返す
     */
    public LastReadContentInfo getLastReadContents2(String workId, int currentDownloadableCatagoryId) {
        if (workId == null) {
            Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() contentId is null.");
            return null;
        }
        // Stored WORK_ID values have the "MAINICHI_" prefix removed (see saveLastReadContent), so
        // the key must be stripped the same way here or no row will match.
        workId = workId.replace("MAINICHI_", "");

        acquireDatabase();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.beginTransaction();
            try {

                cursor = db.query(true, "LAST_READ_CONTENTS",
                        CONTENT_LIST_COLUMNS,
                        "WORK_ID=? and CONTENT_KIND=?",
                        new String[]{workId, String.valueOf(currentDownloadableCatagoryId)},
                        null, null, null, null);
                if (cursor == null) {
                    Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() cursor is null.");
                    return null;
                }
                LastReadContentInfo info = null;
                // Cursor indices follow CONTENT_LIST_COLUMNS, so column 0 is WORK_ID and it is
                // passed as the first constructor argument. Only the first row is read, and no row
                // gives null.
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    String contentId = cursor.getString(0);
                    int contentKind = cursor.getInt(1);
                    String cid = cursor.getString(2);
                    boolean lastPage = cursor.getLong(3) == 1;
                    String nextContentId = cursor.getString(4);
                    info = new LastReadContentInfo(contentId, contentKind, cid, lastPage, nextContentId);
                }
                return info;
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
                // The read transaction is ended without being marked successful; nothing was
                // written, so nothing is lost.
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * 本棚情報を上書き保存する
     * @return true 成功 false 失敗
     */
    public boolean saveShelfContents(List<ShelfContentsInfo> shelfContentsList) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {

                // The delete and the inserts share one transaction, so if an insert throws, the
                // old rows are restored rather than leaving an empty table.
                db.delete("SHELF_CONTENT_INFO", null, null);

                for (ShelfContentsInfo contents : shelfContentsList) {
                    ContentValues values = new ContentValues();
                    values.put("CID", contents.contentId);
                    // Dates are stored as epoch millis, and syncShelfContents compares
                    // LAST_OPEN_DATE in the same form. A null downloadDate or addedDate throws
                    // NullPointerException, which is not caught here; the transaction then ends
                    // unmarked and rolls back.
                    values.put("DOWNLOAD_DATE", contents.downloadDate.getTime());
                    values.put("LAST_OPEN_DATE", contents.addedDate.getTime());
                    values.put("FINISH_READING", contents.finishReading ? 1 : 0);
                    values.put("CHANGED", contents.changed ? 1 : 0);
                    // SQLiteDatabase.insert reports a failed row by returning -1 rather than
                    // throwing, so a true result does not prove every row was written.
                    db.insert("SHELF_CONTENT_INFO", null, values);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    /**
     * 1番目のダウンロード可能コンテンツのContentIdを取得する
     * @return 1番目のContentId
     */
    public String getFirstDownloadableContentId() {
        ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> list = new ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo>();
        parseCurrentDownloadableEpisodes(list);
        // Returns null when there are no current downloadable episodes.
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0).contentId;
    }

    /**
     * BOOKMARK_PAGEテーブルの内容が指定されたブックマークのリストと異なる場合、テーブルをリストの内容で置き換える
     * @param db データベース
     * @param bookMarkList ブックマークデータのリスト
     * @return 置き換えた場合はtrue
     */
    public boolean replaceBookmarks(SQLiteDatabase db, List<BookMarkListItem> bookMarkList) {
        boolean result = true;

        /* BookMark DB を更新するか判定します */
        Cursor cursor = db.rawQuery("SELECT BID FROM BOOKMARK_PAGE", null);
        try {
            // If the row count differs from the list size the table is always rewritten; only when
            // the counts match is each item checked for an exact row, and the first item without
            // one triggers the rewrite.
            cursor.moveToFirst();
            int bookMarkCount = cursor.getCount();
            result = bookMarkCount != bookMarkList.size();
        }
        finally {
            cursor.close();
        }
        if (result == false) {
            for (BookMarkListItem item : bookMarkList) {
                List<String> args = new ArrayList<String>();
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT BID FROM BOOKMARK_PAGE");
                sb.append(" WHERE BID=?");
                args.add(PathUtils2.newBuilder(item.contentId).append(String.valueOf(item.bookmarkDate)).toString());
                sb.append(" AND CID=?");
                args.add(String.valueOf(item.contentId));
                sb.append(" AND PAGE=?");
                args.add(String.valueOf(item.page));
                sb.append(" AND EX1=?");
                args.add(String.valueOf(item.ex1));
                sb.append(" AND EX2=?");
                args.add(String.valueOf(item.ex2));
                sb.append(" AND EX3=?");
                args.add(String.valueOf(item.ex3));
                sb.append(" AND BOOKMARK_DESCRIPTION");
                // A null description must be matched with IS NULL, because "= NULL" never matches
                // in SQL; the args list therefore skips this placeholder, so args must stay in the
                // same order as the appended conditions.
                if (item.description == null) {
                    sb.append(" IS NULL");
                } else {
                    sb.append("=?");
                    args.add(item.description);
                }
                sb.append(" AND BOOKMARK_DATE=?");
                args.add(String.valueOf(item.bookmarkDate));
                sb.append(" AND PAGEREF");
                if (item.pageRef == null) {
                    sb.append(" IS NULL");
                } else {
                    sb.append("=?");
                    args.add(item.pageRef);
                }
                sb.append(";");
                Cursor cursor1 = db.rawQuery(sb.toString(), args.toArray(new String[0]));
                try {
                    cursor1.moveToFirst();
                    if (cursor1.getCount() != 0) {
                        continue;
                    }
                    result = true;
                    break;
                }
                finally {
                    cursor1.close();
                }
            }
        }
        if (result == false) {
            return false;
        }
        // This method opens no transaction itself, so the delete and the inserts below are atomic
        // only if the caller's db is already inside one.
        db.delete("BOOKMARK_PAGE", null, null);
        if (!bookMarkList.isEmpty()) {
            for (int i = 0; i < bookMarkList.size(); ++i) {
                saveBookMark(db, bookMarkList.get(i));
            }
        }

        return result;
    }

    /**
     * 指定されたcontentIdに対応するppvRentalRightIdを返す
     * @param contentId コンテンツID
     * @return ppvRentalRightId。存在しない場合は-1を返す
     */
    public int getPpvRentalRightId(String contentId) {
        int ret = -1;
        acquireDatabase();
        try {
            Cursor cursor = getReadableDatabase().query(
                    "RENTAL_OF_CONTENTS_LIST_USING_COIN",
                    null, null, null, null, null, null, null);
            if (cursor == null) {
                return -1;
            }
            try {
                // The whole table is scanned and CID is compared in Java. The first row with a
                // matching CID and a non-null id wins, and a matching row with a null id is
                // skipped. A null contentId never matches, so the result is -1.
                while (cursor.moveToNext()) {
                    int cidColumnIndex = cursor.getColumnIndex("CID");
                    if (cursor.isNull(cidColumnIndex)) {
                        continue;
                    }
                    String cid = cursor.getString(cidColumnIndex);
                    if (!cid.equals(contentId)) {
                        continue;
                    }
                    // 該当するcontentIdが見つかった
                    int rentalRightIdColumnIndex = cursor.getColumnIndex("PPV_RENTAL_RIGHTS_ID");
                    if (!cursor.isNull(rentalRightIdColumnIndex)) {
                        ret = cursor.getInt(rentalRightIdColumnIndex);
                        break;
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        finally {
            releaseDatabase();
        }
        return ret;
    }

    /**
     * 最後に読んだコンテンツを保存する(トランザクション付き)
     * @param info LastReadContentInfo
     */
    public void saveLastReadContentWithTransaction(LastReadContentInfo info) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                saveLastReadContent(db, info);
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

    /**
     * 指定したコンテンツIDに対応するレジュームデータを取得する
     * @param db データベース
     * @param contentId コンテンツID
     * @return 取得に成功した場合はResumePageDataのオブジェクト
     */
    public final ResumePageData getResumePageData(SQLiteDatabase db, String contentId) {
        String sql = "SELECT PAGE,EX1,EX2,EX3,PAGEREF FROM RESUME_PAGE WHERE CID=?";
        // String.valueOf on a null contentId gives the text "null", which is then looked up as an
        // ordinary CID.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(contentId)});
        cursor.moveToFirst();

        int extra3;
        int extra2;
        int extra1;
        int page;
        String pageRef = "";
        // A missing row or a null column gives -1 for the numeric fields and "" for pageRef; only
        // the first matching row is used.
        if (cursor.getCount() > 0) {
            page = !cursor.isNull(0) ? cursor.getInt(0) : -1;
            extra1 = !cursor.isNull(1) ? cursor.getInt(1) : -1;
            extra2 = !cursor.isNull(2) ? cursor.getInt(2) : -1;
            extra3 = !cursor.isNull(3) ? cursor.getInt(3) : -1;
            if (!cursor.isNull(4)) {
                pageRef = cursor.getString(4);
            }
        } else {
            page = -1;
            extra1 = -1;
            extra2 = -1;
            extra3 = -1;
        }
        cursor.close();

        return new ResumePageData(page, extra1, extra2, extra3, pageRef);
    }

    /**
     * 本棚情報の同期処理を行う
     * @param shelfContentsList 本棚情報
     * @return 保存済みの本棚情報と一致しないものがあった場合にtrue
     */
    public boolean syncShelfContents(List<ShelfContentsInfo> shelfContentsList) {
        boolean result = true;
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                try {
                    // 一致しなかったコンテンツのカーソル
                    Cursor unmatchedCursor = null;
                    try {
                        String sql = new String("SELECT CID FROM SHELF_CONTENT_INFO WHERE CID = ? AND LAST_OPEN_DATE = ? AND FINISH_READING = ?");
                        // A row counts as matching only when CID, LAST_OPEN_DATE (epoch millis as
                        // text) and FINISH_READING all agree; CHANGED and DOWNLOAD_DATE are not
                        // compared, so a change in only those fields does not cause a rewrite.
                        for (ShelfContentsInfo info : shelfContentsList) {
                            String lo_date = Long.toString(info.addedDate.getTime());
                            String finishReading = Integer.toString(info.finishReading ? 1 : 0);
                            String whereArgs[] = {info.contentId, lo_date, finishReading};
                            Cursor cursor = db.rawQuery(sql, whereArgs);
                            try {
                                if (cursor.getCount() == 0) {
                                    unmatchedCursor = cursor;
                                    break;
                                }
                            } catch (SQLException ex) {
                                ex.printStackTrace();
                            } catch (Throwable t) {
                                // Closes the cursor on unexpected errors before rethrowing; an
                                // SQLException is logged and the cursor is closed after the try.
                                cursor.close();
                                throw t;
                            }
                            cursor.close();
                        }
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        result = false;
                        return result;
                    }
                    // An empty list leaves unmatchedCursor null, so nothing is saved and an empty
                    // list never clears SHELF_CONTENT_INFO.
                    if (unmatchedCursor == null) {
                        // すべて一致したので保存しない
                        result = false;
                    } else {
                        unmatchedCursor.close();
                    }
                    if (result) {
                        // saveShelfContents begins its own transaction on the same connection,
                        // which nests inside this one; result still reports only that a mismatch
                        // was found, not whether the rewrite succeeded.
                        saveShelfContents(shelfContentsList);
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return result;
    }

    /**
     * 指定したコンテンツIDに対応するレジュームデータを取得する
     * @param contentId コンテンツID
     * @return 取得に成功した場合はResumePageDataのオブジェクトを、失敗した場合は既定値のResumePageDataを返す
     */
    public ResumePageData getResumePage(String contentId) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return getResumePageData(db, contentId);
        } catch(SQLException e) {
            e.printStackTrace();
            // An SQL error returns page 1 with zero extras, which differs from the -1 values
            // getResumePageData gives for a missing row, so callers can tell the two cases apart.
            return new ResumePageData(1, 0, 0, 0, "");
        } finally {
            releaseDatabase();
        }
    }

    /**
     * RSS_LISTテーブルの内容を引数に渡されたリストに追加する
     * @param list RssItemのリスト
     * @return 読み込みしたデータ数
     */
    public int loadRssList(ArrayList<RSSTextView.RssItem> list) {
        // A null list returns 0 without touching the database.
        if (list == null) return 0;

        int count = 0;
        acquireDatabase();

        try{
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM RSS_LIST;", null);
            // Columns are read by position 1 to 7 and column 0 is skipped, so this depends on the
            // RSS_LIST column order; null columns leave the RssItem's default values in place.
            if (cursor.moveToFirst()) {
                do {
                    RSSTextView.RssItem data = new RSSTextView.RssItem();
                    if (!cursor.isNull(1)) {
                        data.firstText = cursor.getString(1);
                    }
                    if (!cursor.isNull(2)) {
                        data.secondText = cursor.getString(2);
                    }
                    if (!cursor.isNull(3)) {
                        data.link = cursor.getString(3);
                    }
                    if (!cursor.isNull(4)) {
                        data.thumbnailUrl = cursor.getString(4);
                    }
                    if (!cursor.isNull(5)) {
                        data.date = cursor.getString(5);
                    }
                    if (!cursor.isNull(6)) {
                        data.guid = cursor.getString(6);
                    }
                    if (!cursor.isNull(7)) {
                        data.type = cursor.getString(7);
                    }
                    list.add(data);
                    ++count;
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        finally {
            releaseDatabase();
        }
        return count;
    }

    /**
     * 購入済みの定期購読情報を取得する
     * @param db データベース
     * @return PurchasedSubscriptionInfoのリスト。日付の解析に失敗した場合はそれまでに読み込んだ分を返す
     */
    public List<PurchasedSubscriptionInfo> getPurchasedSubscriptions(SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<PurchasedSubscriptionInfo> list = new ArrayList<PurchasedSubscriptionInfo>();
        try {
            cursor = db.rawQuery("SELECT * FROM PURCHASED_SUBSCRIPTION_INFO", null);
            while(cursor.moveToNext()) {
                int contractIdColumnIndex = cursor.getColumnIndex("CID");
                int startDateColumnIndex = cursor.getColumnIndex("START_DATE");
                int expireDateColumnIndex = cursor.getColumnIndex("EXPIRE_DATE");
                int isHoldAccountColumnIndex = cursor.getColumnIndex("IS_HOLD_ACCOUNT");

                String contractId = cursor.getString(contractIdColumnIndex);
                String startDateString = cursor.getString(startDateColumnIndex);
                String expireDateString = cursor.getString(expireDateColumnIndex);
                int isHoldAccount = cursor.getInt(isHoldAccountColumnIndex);

                Date startDate, expireDate;
                // The first date that fails to parse ends the scan, and only the rows read before
                // it are returned; the rows after it are dropped even if they are valid.
                try {
                    startDate = dateFormat.parse(startDateString);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGDatabaseManager:getPurchasedSubscriptionInfo() Subscription start date parse error:" + e);
                    return list;
                }
                try {
                    expireDate = dateFormat.parse(expireDateString);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "MGDatabaseManager:getPurchasedSubscriptionInfo() Subscription expire date parse error:" + e);
                    return list;
                }
                // Only a stored 1 counts as a hold account; any other value gives false.
                list.add(new PurchasedSubscriptionInfo(contractId, startDate, expireDate, isHoldAccount == 1 ? true : false));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public void saveContentsInfo(ContentsInfo contentsInfo) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                saveContentsInfo(db, contentsInfo);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
    }

    // コンテンツ一覧の情報を更新する（処理はMGContentListDatabaseManagerに委譲する）
    public boolean updateContentList(SQLiteDatabase db, String id, boolean flag, Date date, int number, String value1,
            String value2, String value3, String value4, String value5, boolean flag1, boolean flag2) {
        return contentListDatabaseManager.updateContentList(id, flag, date, number, value1, value2, value3, value4,
                value5, flag1, flag2);
    }

    // 読み込み用のSQLiteDatabaseを得る
    public final SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    /**
     * 最後に読んだコンテンツを保存する
     * @param db データベース
     * @param info LastReadContentInfo
     */
    public final void saveLastReadContent(SQLiteDatabase db, LastReadContentInfo info) {
        String workId = info.workId.replace("MAINICHI_", "");
        ContentValues values = new ContentValues();
        values.put("WORK_ID", workId);
        values.put("CONTENT_KIND", info.contentKind);
        values.put("CONTENT_ID", info.contentId);
        // The boolean is stored as 1 or 0, which getLastReadContents2 reads back with getLong(3)
        // == 1.
        values.put("IS_LAST_PAGE", info.isLastPage);
        values.put("NEXT_CONTENT_ID", info.nextContentId);

        // replace performs INSERT OR REPLACE, so a row that conflicts on a unique constraint is
        // overwritten instead of causing the save to fail.
        db.replace("LAST_READ_CONTENTS", null, values);
    }

    /**
     * PPVレンタル権の存在有無を返す
     * @param contentId コンテンツID
     * @return PpvRentalRight レンタル状況。レンタル権が存在しない場合はnullを返す
     */
    public PpvRentalRight getPpvRentalRight(String contentId) {
        acquireDatabase();
        try {
            Cursor cursor = getReadableDatabase().query(
                    "RENTAL_OF_CONTENTS_LIST_USING_COIN",
                    null, null, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            PpvRentalRight ppvRentalRight = null;
            int rentalRightId = -1;
            String rentalStartDate = null;
            String rentalStopDate = null;
            try {
                // Unlike getPpvRentalRightId, the loop does not stop, so the last matching row
                // wins; a null column in a later match keeps the value from an earlier one. The
                // dates are returned as stored strings in dateFormat's format.
                while (cursor.moveToNext()) {
                    int cidColumnIndex = cursor.getColumnIndex("CID");
                    if (cursor.isNull(cidColumnIndex)) {
                        continue;
                    }
                    String cid = cursor.getString(cidColumnIndex);
                    if (!cid.equals(contentId)) {
                        continue;
                    }
                    int rentalRightIdColumnIndex = cursor.getColumnIndex("PPV_RENTAL_RIGHTS_ID");
                    if (!cursor.isNull(rentalRightIdColumnIndex)) {
                        rentalRightId = cursor.getInt(rentalRightIdColumnIndex);
                    }
                    int rentalStartDateColumnIndex = cursor.getColumnIndex("RENTAL_START_DATE");
                    if (!cursor.isNull(rentalStartDateColumnIndex)) {
                        rentalStartDate = cursor.getString(rentalStartDateColumnIndex);
                    }
                    int rentalStopDateColumnIndex = cursor.getColumnIndex("RENTAL_STOP_DATE");
                    if (!cursor.isNull(rentalStopDateColumnIndex)) {
                        rentalStopDate = cursor.getString(rentalStopDateColumnIndex);
                    }
                    // 該当するcontentIdが見つかった
                    ppvRentalRight = new PpvRentalRight(rentalRightId, cid, null, rentalStartDate, rentalStopDate, -1);
                }
            }
            finally {
                cursor.close();
            }

            return ppvRentalRight;
        } finally {
            releaseDatabase();
        }

    }

    // 書き込みトランザクション用のSQLiteDatabaseを得る
    public SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    // 本棚に本一覧を保存する
    public boolean addBookshelfContents(String uuid, List<String> contentIds) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            // All rows go in one transaction; an SQLException rolls back every row inserted so far
            // and the method returns false.
            try {
                for (String cid : contentIds) {
                    insertBookshelfContent(db, uuid, cid);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            return false;
        } finally {
            releaseDatabase();
        }
    }

    // 本棚情報を1つ保存する
    public final void insertBookshelfContent(SQLiteDatabase db, String uuid, String cid) {
        ContentValues values = new ContentValues();
        values.put("UUID", uuid);
        values.put("CID", cid);

        db.insert("BOOKSHELF_CONTENT_LIST", null, values);
    }

    // 指定したテーブルのデータベースファイルへのコピー
    public final void copyTableToNewDb(SQLiteDatabase mainDb, String tableName) {

        if (!tableExists(mainDb, tableName)) {
            // 存在しないテーブルは何もしない
            return;
        }

        // コピー
        mainDb.execSQL("INSERT OR IGNORE INTO new_db." + tableName + " select * from " + tableName);
    }

    // 指定したテーブルのデータをすべて削除する
    public void clearDailyEpisodeTableData(String tableName) {
        acquireDatabase();
        try {
            // A failure is only logged; callers cannot tell whether the rows were removed.
            getWritableDatabase().delete(tableName, null, null);
        } catch (SQLException e) {
            Log.w("PUBLIS", "MGDatabaseManager:clearDailyEpisodeTableData() failed. target: " + tableName);
            e.printStackTrace();
        } finally {
            releaseDatabase();
        }
    }

    public String getWorkIdToken() {
        return (String) queryScalar("WORK_ID_TOKEN", "DAILY_EPISODE_SETTING", null, null, true);
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.talbeza.android.sh_hanadan.MGDatabaseManager", Context.MODE_PRIVATE);
    }

    // 本棚の情報から、指定したcontentIdの指定した日付カラムの値を返す（値がない場合は時刻0）
    public final Date getShelfContentDate(String contentId, String columnName) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // columnName is placed into the SQL text, so it must be a column holding epoch millis.
            // A missing row or a null value gives time 0, never null.
            String sql = "SELECT " + columnName + " FROM SHELF_CONTENT_INFO WHERE CID=?";
            Date date = null;
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(contentId)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                date = new Date(cursor.getLong(0));
            }
            cursor.close();
            return date == null ? new Date(0L) : date;
        } finally {
            releaseDatabase();
        }
    }

    // 本棚の変更フラグを取得する
    public boolean isBookshelfInfoChanged(String uuid) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql =
                "SELECT CHANGED " +
                    "FROM BOOKSHELF_INFO_CHANGED " +
                    "WHERE UUID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uuid)});
            try {
                cursor.moveToFirst();
                if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                    // Only a stored 1 counts as changed; a missing row, null or any other value
                    // gives false.
                    if (cursor.getInt(0) == 1) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
            return false;
        } finally {
            releaseDatabase();
        }
    }

    // コンテンツ一覧テーブルを指定したコンテンツIDで照会する
    public boolean hasContentListEntries(SQLiteDatabase db, List<String> contentIds) {

    	final MGContentListDatabaseManager contentListDatabaseManager = this.contentListDatabaseManager;
    	return contentListDatabaseManager.queryContentListEntries(db,
    			contentListDatabaseManager.getContentListTableName(), contentListDatabaseManager.getContentListKeyColumn(),
    			contentIds, true);
    }

    // 本棚の情報から、指定したcontentIdのfinishReadingを返す
    public boolean isFinishReading(String contentId) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
            String sql =
                "SELECT FINISH_READING " +
                "FROM SHELF_CONTENT_INFO " +
                "WHERE CID=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(contentId)});
            cursor.moveToFirst();
            boolean finished = false;
            if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                // Only a stored 1 counts as finished; a missing row or null gives false.
                if (cursor.getInt(0) == 1) {
                    finished = true;
                }
            }
            cursor.close();
            return finished;
        } finally {
            releaseDatabase();
        }
    }

    /**
     * 指定したcontentIdに該当するPPVレンタル権を登録する
     * @param contentId コンテンツID
     * @param workId 作品ID
     * @param ppvRentalRightId ppvレンタルID
     * @param rentalStartDate 有効期限（開始）
     * @param rentalStopDate 有効期限（終了）
     * @return contentIdがnullの場合はfalse、それ以外はtrue
     */
    public boolean insertPpvRentalRight(String contentId, String workId, int ppvRentalRightId, Date rentalStartDate, Date rentalStopDate) {
        acquireDatabase();
        if (contentId == null){
            return false;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", contentId);
                values.put("WORK_ID", workId);
                values.put("PPV_RENTAL_RIGHTS_ID", ppvRentalRightId);
                // The dates are written as text in dateFormat, the form getPpvRentalRight returns
                // unparsed; a null date makes format throw before the insert.
                values.put("RENTAL_START_DATE", dateFormat.format(rentalStartDate));
                values.put("RENTAL_STOP_DATE", dateFormat.format(rentalStopDate));
                db.insert("RENTAL_OF_CONTENTS_LIST_USING_COIN", null, values);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return true;
    }
}
