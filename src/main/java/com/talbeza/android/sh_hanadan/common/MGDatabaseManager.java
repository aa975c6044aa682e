/*
 * Keeps the app's local SQLite store: downloaded contents, resume pages, bookmarks, bookshelves,
 * RSS items, subscription, rental and daily-episode data. It also keeps a few SharedPreferences
 * values. Every public operation brackets its work with acquireDatabase and releaseDatabase. These
 * open the inner MGDatabaseHelper on demand and count active users under a lock. When the count
 * drops to zero, closeIfIdle is posted to a background HandlerThread and closes the helper five
 * seconds later unless another acquire comes first. Methods that take an SQLiteDatabase argument
 * are helpers: they expect the caller to have acquired the database and, where atomicity matters,
 * to have opened the transaction. Content-list work is handed to MGContentListDatabaseManager,
 * which has its own acquire/release, its own write lock and a pair of readable and writable table
 * names. MGDatabaseHelper builds the current schema in onCreate and, in onUpgrade, walks an older
 * schema forward by falling through one switch.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.talbeza.android.util.DateUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import android.util.Log;
import android.util.Pair;
import com.talbeza.android.sh_hanadan.news.RSSTextView;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import android.content.SharedPreferences;
import com.talbeza.android.util.PathUtils2;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.AccountAuthEventObserver;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.ibunko.DownloadFont;
import java.io.File;
import java.util.HashSet;
import java.util.UUID;

public class MGDatabaseManager {
    /**
     * Context handed to every new MGDatabaseHelper that acquireDatabase creates; it is the same
     * object later stored in the context field.
     */
    public final Context appContext;
    /**
     * Null while the database is closed. It is only assigned under lock, in acquireDatabase and
     * closeIfIdle, and volatile so the unlocked getReadableDatabase and getWritableDatabase see
     * the latest helper. Those accessors dereference it directly, so call them only while holding
     * a count from acquireDatabase.
     */
    public volatile MGDatabaseHelper databaseHelper;
    /**
     * Bound to the dedicated "DbMgrHandler" thread; its only use in this class is the delayed
     * posting and cancelling of closeIfIdle.
     */
    public final Handler handler;
    /**
     * Guards the paired update of activeCount and databaseHelper, so a close can never interleave
     * with an acquire that is about to use the helper.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Number of acquireDatabase calls not yet matched by releaseDatabase. Nesting is allowed:
     * getContentsInfo acquires and then calls loadContentsList, which acquires again, so the count
     * goes 1, 2, 1, 0 and the helper stays open throughout.
     */
    public volatile int activeCount = 0;

    // 利用中でなければDBヘルパーを閉じる
    public final Runnable closeIfIdle = new Runnable() {
        @Override
        public void run() {
            MGDatabaseManager manager = MGDatabaseManager.this;
            manager.lock.lock();
            try {
                // Closes only when nobody holds the database; setting the field to null makes the
                // next acquireDatabase build a fresh helper.
                if (manager.databaseHelper != null && manager.activeCount == 0) {
                    manager.databaseHelper.close();
                    manager.databaseHelper = null;
                }
            } finally {
                manager.lock.unlock();
            }
        }
    };

    /**
     * Starts one background thread per manager for the delayed close, and creates the content-list
     * manager with the same schema number 1282 that MGDatabaseHelper passes to SQLiteOpenHelper.
     */
    public MGDatabaseManager(Context context) {
        this.appContext = context;
        this.context = context;
        // THREAD_PRIORITY_FOREGROUND is the Linux process priority; the setPriority(10) on the
        // next line is the separate Java thread priority, 10 being Thread.MAX_PRIORITY.
        HandlerThread dbThread = new HandlerThread("DbMgrHandler", Process.THREAD_PRIORITY_FOREGROUND);
        dbThread.setPriority(10);
        dbThread.start();
        this.handler = new Handler(dbThread.getLooper());

        // The name string given here is the same one getPreferences uses as its SharedPreferences
        // file name.
        contentListDatabaseManager = new MGContentListDatabaseManager(context, 1282, "com.talbeza.android.sh_hanadan.MGDatabaseManager");
    }

    /**
     * Shared formatter for the text date columns: DOWNLOADED_DATE, START_DATE, EXPIRE_DATE,
     * RENTAL_START_DATE and RENTAL_STOP_DATE are written and parsed with it, so changing its
     * pattern changes how existing rows are read.
     */
    public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;

    /**
     * Projection for LAST_READ_CONTENTS. getLastReadContents reads the result by position 0 to 4,
     * so the order here must match those reads.
     */
    public static final String[] CONTENT_LIST_COLUMNS = {
            "WORK_ID",
            "CONTENT_KIND",
            "CONTENT_ID",
            "IS_LAST_PAGE",
            "NEXT_CONTENT_ID"
    };

    public final MGContentListDatabaseManager contentListDatabaseManager;

    /**
     * Assigned from outside this class. During an upgrade, migrateResumePages and
     * convertBookmarkPages dereference it, so it must be set before the helper first opens an old
     * database.
     */
    public volatile MGContentsManager contentsManager = null;

    /**
     * ダウンロード済みコンテンツリストを読み込み、Map<>形式にする.
     * @param downloadedContentsList
     * @return 読み込んだ件数
     */
    public int loadDownloadedContents(Map<String, MGDownloadedContentsListItem> downloadedContentsList) {
        int status = 0;
        acquireDatabase();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The read runs inside a transaction that is marked successful only after the whole
            // cursor has been walked.
            db.beginTransaction();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT CID,LOOKINSIDE,CVER FROM DOWNLOAD_LIST;", null);
                if (c.moveToFirst()) {
                    // Fixed positions that follow the order of the SELECT list (CID, LOOKINSIDE,
                    // CVER), not the table's column order.
                    int cidColumn = 0;
                    int lookInsideColumn = 1;
                    int cverColumn = 2;
                    do {
                        // A NULL CID is passed on as a null map key, and the row is still counted
                        // in status.
                        String cid = c.isNull(cidColumn) ? (String)null : c.getString(cidColumn);
                        int tmpLookInside = c.isNull(lookInsideColumn) ? 0 : c.getInt(lookInsideColumn);
                        boolean tmpIsLookInside = (0 != tmpLookInside);
                        // A missing version reads as "1.0.0", and a missing LOOKINSIDE as false
                        // (0).
                        String cver = c.isNull(cverColumn) ? (String)"1.0.0" : c.getString(cverColumn);
                        downloadedContentsList.put(cid, new MGDownloadedContentsListItem(cid , tmpIsLookInside, cver));
                        status++;
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (null != c) c.close();
                db.endTransaction();
            }
        } finally {
            releaseDatabase();
        }
        return status;
    }


    /**
     * Writes one DAILY_EPISODE_SERIES row through insertRow, which runs it in its own transaction
     * and returns false only when an SQLException escapes.
     */
    public boolean insertDailyEpisodeSeries(String individualSequentialDeliveryId, String workIdToken, String title, int latestSeriesEpisode, String coverUrl) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("INDIVIDUAL_SEQUENTIAL_DELIVERY_ID", individualSequentialDeliveryId);
        contentValues.put("WORK_ID_TOKEN", workIdToken);
        contentValues.put("TITLE", title);
        contentValues.put("LATEST_SERIES_EPISODE", Integer.valueOf(latestSeriesEpisode));
        contentValues.put("COVER_URL",coverUrl);
        return insertRow("DAILY_EPISODE_SERIES", contentValues);
    }

    /**
     * Reads one column of a content-list row, looking first in the readable table. If that row's
     * value is NULL, or the query gave no cursor, it reads the writable table instead. For
     * example, when the readable table holds NULL for sId "A", the writable table's value is
     * returned. Returns null for a null sId or when both tables give NULL.
     */
    public String queryCoverValue(String sId, String targetColumn){
        String result = null;
        Cursor curLocal = null;

        // Holds the content-list manager's database, not this manager's helper, for the whole
        // lookup.
        contentListDatabaseManager.acquireDatabase();

        try{
            if(sId != null) {
                curLocal = contentListDatabaseManager.queryColumn(contentListDatabaseManager.getReadableTableName(), sId, targetColumn);
                if (curLocal != null) {
                    curLocal.moveToFirst();
                    if (curLocal.isNull(0)) {
                        // 値がnullの場合はもう一方のテーブルから読み直す
                        curLocal.close();
                        curLocal = contentListDatabaseManager.queryColumn(contentListDatabaseManager.getWritableTableName(), sId, targetColumn);
                    }
                } else {
                    curLocal = contentListDatabaseManager.queryColumn(contentListDatabaseManager.getWritableTableName(), sId, targetColumn);
                }
            }

            // By here curLocal is whichever table's cursor was chosen above; it is closed in the
            // inner finally before the outer release.
            if (curLocal != null) {
                curLocal.moveToFirst();
                try {
                    if (!curLocal.isNull(0)) {
                        result = curLocal.getString(0);
                    }
                } finally {
                    curLocal.close();
                }
            }
        } finally {
            contentListDatabaseManager.releaseDatabase();
        }
        return result;
    }

    public boolean insertDailyEpisodeSetting(String workIdToken, String startDate, int startEpisode, String deliveryState, String currentDownloadableEpisode) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("WORK_ID_TOKEN", workIdToken);
        contentValues.put("START_DATE", startDate);
        contentValues.put("START_EPISODE", Integer.valueOf(startEpisode));
        contentValues.put("CURRENT_DOWNLOADABLE_EPISODE", currentDownloadableEpisode);
        contentValues.put("DELIVERY_STATE", deliveryState);
        return insertRow("DAILY_EPISODE_SETTING", contentValues);
    }

    /**
     * Runs "SELECT column FROM table" and returns the first row's first column, as a String when
     * isSelectStr is true and otherwise as a Double from getDouble. Returns null when there are no
     * rows or the value is NULL. Callers in this class use it on the single-row
     * DAILY_EPISODE_SETTING table.
     */
    public final Object queryScalar(String column, String table, String whereClause, String[] whereArgs, boolean isSelectStr) {
        this.acquireDatabase();
        SQLiteDatabase db = this.getReadableDatabase();
        Object ret = null;
        try {
            // The transaction wraps only a SELECT and is ended in finally without being marked
            // successful.
            db.beginTransaction();
            String sql = "SELECT " + column + " FROM " + table;
            Cursor cursor = db.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
                if (cursor.getCount() > 0 && !cursor.isNull(0)) {
                    ret = isSelectStr ? cursor.getString(0) : Double.valueOf(cursor.getDouble(0));
                }
            } catch (Throwable e) {
                if (null != cursor) {
                    cursor.close();
                }

                throw e;
            }

            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            this.releaseDatabase();
        }

        return ret;
    }

    /**
     * DOWNLOAD_LISTに記録する.
     * ヘルパーメソッド
     */
    public final boolean saveContentsInfo(SQLiteDatabase db, ContentsInfo contents) {

        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("CID", contents.contentId);
        values.put("NAME", contents.contentName);
        values.put("FORMAT", Integer.valueOf(contents.contentFormat));
        values.put("PAGE_NUM", Integer.valueOf(contents.pageCount));
        values.put("SCROLL_MODE", Integer.valueOf(contents.bindingType));
        values.put("IMG_FNAME", contents.imagePrefix);
        values.put("IMG_SUFFIX", contents.imageSuffix);
        values.put("TEXT_SUFFIX", contents.textSuffix);
        values.put("COVER_TYPE", Integer.valueOf(contents.coverType));
        values.put("M_IMG_W", Integer.valueOf(contents.mediumImageWidth));
        values.put("M_IMG_H", Integer.valueOf(contents.mediumImageHeight));
        values.put("L_IMG_W", Integer.valueOf(contents.largeImageWidth));
        values.put("L_IMG_H", Integer.valueOf(contents.largeImageHeight));
        values.put("CVER", contents.version);
        int i;
        String str;
        // For example, languageList ["ja","en"] is stored as "MULTI,ja,en", and a single-language
        // content as just "DEFAULT". A language code that itself contains a comma would come back
        // as two entries.
        if (contents.isMultiLanguage) {
            str = "MULTI";
            for (i = 0; i < contents.languageList.size(); ++i) {
                str += "," + contents.languageList.get(i);
            }
        } else {
            str = "DEFAULT";
        }

        values.put("LANGUAGE", str);
        // Index pages are stored as, for example, "ENABLE,3,7" and read back as Integers, so every
        // entry must be numeric text.
        if (contents.hasIndexView) {
            str = "ENABLE";
            for (i = 0; i < contents.indexPageList.size(); ++i) {
                str += "," + contents.indexPageList.get(i);
            }
        } else {
            str = "DISABLE";
        }

        values.put("INDEXVIEW", str);
        values.put("JSON_SUFFIX", contents.jsonSuffix);
        // A daily content whose dailyPageList is empty is stored as the bare "DAILY", which
        // readContentsList reads back as not daily, because it needs at least one entry after the
        // marker.
        if (contents.isDaily) {
            str = "DAILY";
            for (i = 0; i < contents.dailyPageList.size(); ++i) {
                str += "," + contents.dailyPageList.get(i);
            }
        } else {
            str = "NONE";
        }

        values.put("DAILYPAGE", str);
        //DailyIndex保存
        if (!contents.isDaily || contents.dailyIndexPageList == null || contents.dailyIndexPageList.size() <= 0) {
            str = "NONE";
        } else {
            str = "DAILY";

            for (i = 0; i < contents.dailyIndexPageList.size(); ++i) {
                str += "," + contents.dailyIndexPageList.get(i);
            }
        }
        values.put("DAILYINDEX", str);
        values.put("ORIENTATION", Integer.valueOf(contents.screenOrientation));

        // Booleans are stored as 1 or 0; readContentsList and loadDownloadedContents treat any
        // non-zero value as true.
        int liInt = (contents.isLookInside) ? 1 : 0;
        values.put("LOOKINSIDE", liInt);

        values.put("PERMISSION_HEAD", Integer.valueOf(contents.lookInsideStartPage));
        values.put("PERMISSION_TAIL", Integer.valueOf(contents.lookInsideEndPage));
        // createdDate must be non-null, because it is formatted unconditionally with the shared
        // dateFormat.
        values.put("DOWNLOADED_DATE", this.dateFormat.format(contents.createdDate));

        // Update first so an existing row keeps its CID and is overwritten in place; an insert
        // happens only when no row has this CID.
        if (0 == db.update("DOWNLOAD_LIST", values, "CID=?", new String[]{contents.contentId})) {
            ret = (-1 != db.insert("DOWNLOAD_LIST", "", values));
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * DOWNLOAD_LISTから読みだす.
     * ヘルパーメソッド
     */
    public final int readContentsList(SQLiteDatabase db, ArrayList<ContentsInfo> contentsList, String sId) {
        Cursor cursor = null;

        if (sId != null)
            cursor = db.rawQuery("SELECT * FROM DOWNLOAD_LIST WHERE CID=?;", new String[]{sId});
        else
            cursor = db.rawQuery("SELECT * FROM DOWNLOAD_LIST;", null);

        if (cursor.moveToFirst()) {
            do {
                int index;
                String str;
                String[] subStr;
                String[] subStr2;
                String[] subStr3;
                ArrayList<String> languageList = null;
                ArrayList<Integer> indexViewList = null;
                ArrayList<Integer> dailyPageList = null;
                ArrayList<Integer> dailyIndexList = null;
                boolean isMulti = false;
                boolean isEnableIndexView = false;
                boolean isDailyPage = false;

                // Columns are found by name because the query is SELECT *, so the table's physical
                // column order, which the upgrade rebuilds can change, does not matter.
                index = cursor.getColumnIndex("CID");

                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cId = str;

                index = cursor.getColumnIndex("NAME");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cName = str;

                index = cursor.getColumnIndex("FORMAT");
                final int cFormat = (cursor.isNull(index)) ? 0 : cursor.getInt(index);

                index = cursor.getColumnIndex("PAGE_NUM");
                // Integer columns that are NULL read as 0; PERMISSION_HEAD and PERMISSION_TAIL
                // further down read as -1 instead.
                final int cPageNum = (cursor.isNull(index)) ? 0 : (int)cursor.getInt(index);

                index = cursor.getColumnIndex("SCROLL_MODE");
                final int cScrollMode = (cursor.isNull(index)) ? 0 : (int)cursor.getInt(index);

                index = cursor.getColumnIndex("IMG_FNAME");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cImgPrefix = str;

                index = cursor.getColumnIndex("IMG_SUFFIX");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cImgSuffix = str;

                index = cursor.getColumnIndex("TEXT_SUFFIX");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cTextSuffix = str;

                index = cursor.getColumnIndex("COVER_TYPE");
                final int cCoverType = (cursor.isNull(index))?0:(int)cursor.getInt(index);
                index = cursor.getColumnIndex("M_IMG_W");
                final int cMImgW = (cursor.isNull(index))?0:(int)cursor.getInt(index);
                index = cursor.getColumnIndex("M_IMG_H");
                final int cMImgH = (cursor.isNull(index))?0:(int)cursor.getInt(index);
                index = cursor.getColumnIndex("L_IMG_W");
                final int cLImgW = (cursor.isNull(index))?0:(int)cursor.getInt(index);
                index = cursor.getColumnIndex("L_IMG_H");
                final int cLImgH = (cursor.isNull(index))?0:(int)cursor.getInt(index);

                index = cursor.getColumnIndex("CVER");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cVersion = str;

                index = cursor.getColumnIndex("LANGUAGE");
                // Element 0 is the "MULTI" or "DEFAULT" marker written by saveContentsInfo. At
                // least one further element is needed to build a list, so "DEFAULT" leaves
                // languageList null and isMulti false.
                if (!cursor.isNull(index) && (subStr = cursor.getString(index).split(",")) != null) {
                    if (1 < subStr.length) {
                        languageList = new ArrayList<String>();
                        int i = 1;
                        while (i < subStr.length) {
                            String t = subStr[i];
                            languageList.add(t);
                            ++i;
                        }
                        isMulti = true;
                    }
                }
                index = cursor.getColumnIndex("INDEXVIEW");
                if (!cursor.isNull(index) && (subStr2 = cursor.getString(index).split(",")) != null) {
                    if (1 < subStr2.length) {
                        indexViewList = new ArrayList<Integer>();
                        int i = 1;
                        while (i < subStr2.length) {
                            // Integer.valueOf throws NumberFormatException for non-numeric text,
                            // and nothing here catches it, so such a value ends the whole read.
                            int t = Integer.valueOf(subStr2[i]);
                            indexViewList.add(t);
                            ++i;
                        }
                        isEnableIndexView = true;
                    }
                }

                index = cursor.getColumnIndex("JSON_SUFFIX");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String jsonSuffix = str;

                // Daily系
                index = cursor.getColumnIndex("DAILYPAGE");
                // DAILYPAGE is parsed the same way as INDEXVIEW: the entries after the "DAILY"
                // marker become the page list and set isDailyPage.
                if (!cursor.isNull(index) && (subStr3 = cursor.getString(index).split(",")) != null) {
                    if (1 < subStr3.length) {
                        dailyPageList = new ArrayList<Integer>();
                        int i = 1;
                        while (i < subStr3.length) {
                            int t = Integer.valueOf(subStr3[i]);
                            dailyPageList.add(t);
                            ++i;
                        }
                        isDailyPage = true;
                    }
                }
                // Dailyインデックス有無検索
                index = cursor.getColumnIndex("DAILYINDEX");
                // The daily index is parsed only after DAILYPAGE yielded pages, mirroring
                // saveContentsInfo, which writes index entries only for daily contents.
                if (isDailyPage && !cursor.isNull(index) && (subStr3 = cursor.getString(index).split(",")) != null) {
                    if (1 < subStr3.length) {
                        dailyIndexList = new ArrayList<Integer>();
                        int i = 1;
                        while (i < subStr3.length) {
                            int t = Integer.valueOf(subStr3[i]);
                            dailyIndexList.add(t);
                            ++i;
                        }
                    }
                }

                index = cursor.getColumnIndex("ORIENTATION");
                final int orientation = (cursor.isNull(index))?0:(int)cursor.getInt(index);

                index = cursor.getColumnIndex("LOOKINSIDE");
                final boolean lookInside = (0 != ((cursor.isNull(index))?0:(int)cursor.getInt(index)));

                index = cursor.getColumnIndex("PERMISSION_HEAD");
                // -1 marks an unset look-inside range, keeping it apart from a stored page 0.
                final int permissionHead = (cursor.isNull(index))?-1:(int)cursor.getInt(index);
                index = cursor.getColumnIndex("PERMISSION_TAIL");
                final int permissionTail = (cursor.isNull(index))?-1:(int)cursor.getInt(index);

                index = cursor.getColumnIndex("DOWNLOADED_DATE");
                // The epoch (time 0) stands for a missing or unparsable download date; a
                // ParseException is only printed.
                Date dlDate = new Date(0);
                if (!cursor.isNull(index)) {
                    try {
                        dlDate = dateFormat.parse(cursor.getString(index));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                ContentsInfo backInfo = new ContentsInfo(
                        null, cId, cName, cVersion, cFormat,
                        isMulti, languageList, isEnableIndexView,
                        indexViewList, isDailyPage, dailyPageList, dailyIndexList,
                        orientation,  cPageNum,  cScrollMode,
                        cImgPrefix,  cImgSuffix,  cTextSuffix,  jsonSuffix,
                        cCoverType,  cMImgW,  cMImgH,  cLImgW,  cLImgH, dlDate);

                backInfo.isLookInside = (lookInside);
                backInfo.lookInsideStartPage = permissionHead;
                backInfo.lookInsideEndPage = permissionTail;
                // A content rented with coins expires once its rental's stop date has passed (a null stop date never does).
                PpvRentalRight rental = getPpvRentalRight(cId);
                backInfo.isExpired = rental != null && rental.getRentalStopDate() != null && new Date().after(rental.getRentalStopDate());

                contentsList.add(backInfo);
            } while (cursor.moveToNext());
        }
        // The cursor is closed only here, after all rows are converted.
        cursor.close();

        return contentsList.size();
    }

    /**
     * Upserts one DOWNLOADED_COVER_TIMESTAMP row setting only COVER_TIMESTAMP. An update leaves
     * the two custom-image timestamps untouched, and a new row gets whatever defaults the table's
     * creation gave them. An SQLException is swallowed and returns false.
     */
    public boolean saveCoverTimestamp(String cid ,long time) {
        this.acquireDatabase();
        SQLiteDatabase db = null;
        boolean ret = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cid);
                values.put("COVER_TIMESTAMP", time);
                int count = db.update("DOWNLOADED_COVER_TIMESTAMP", values, "CID=?", new String[]{cid});
                if (0 == count) {
                    // The insert's row id is not checked; ret becomes true once the transaction is
                    // marked successful.
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }

                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
        } finally {
            this.releaseDatabase();
        }
        return ret;
    }

    /**
     * DOWNLOAD_LISTから読みだす
     * @param sId  null ならすべて
     * @param contentsList
     * @return 読み込み件数
     */
    public int loadContentsList(ArrayList<ContentsInfo> contentsList, String sId) {
        this.acquireDatabase();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            return readContentsList(db, contentsList, sId);
        } finally {
            this.releaseDatabase();
        }
    }

    /**
     * Same upsert pattern as saveCoverTimestamp, but touches only CUSTOM_IMAGE2_TIMESTAMP, which
     * loadDownloadedCoverTimestamps later returns as TimeStamps.accessTime.
     */
    public boolean saveCustomImage2Timestamp(String cid ,long time) {
        this.acquireDatabase();
        SQLiteDatabase db = null;
        boolean ret = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cid);
                values.put("CUSTOM_IMAGE2_TIMESTAMP", time);
                int count = db.update("DOWNLOADED_COVER_TIMESTAMP", values, new String("CID=?"),new String[]{cid});
                if (0 == count) {
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
            } finally {
                db.endTransaction();
            }
        } finally {
            this.releaseDatabase();
        }
        return ret;
    }

    /**
     * DOWNLOAD_LISTから読みだす.
     * ヘルパーメソッド
     */
    public final ContentsInfo readContentsInfo(SQLiteDatabase db, String sId) {
        if (sId == null || sId.length() == 0)
            return null;

        ArrayList<ContentsInfo> backList = new ArrayList<ContentsInfo>();
        int count = readContentsList(db, backList, sId);
        return count > 0 ? backList.get(0) : null;
    }

    /**
     * Same upsert pattern again, for CUSTOM_IMAGE_TIMESTAMP; unlike the other two timestamp savers
     * it sets ret to false explicitly in the catch.
     */
    public boolean saveCustomImageTimestamp(String cid ,long time) {
        this.acquireDatabase();
        SQLiteDatabase db = null;
        boolean ret = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("CID", cid);
                values.put("CUSTOM_IMAGE_TIMESTAMP", time);
                int count = db.update("DOWNLOADED_COVER_TIMESTAMP", values, new String("CID=?"),new String[]{cid});
                if (0 == count) {
                    db.insert("DOWNLOADED_COVER_TIMESTAMP", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            } catch (SQLException e) {
                ret = false;
            } finally {
                db.endTransaction();
            }
        } finally {
            this.releaseDatabase();
        }
        return ret;
    }

    /**
     * 指定コンテンツを取得
     * @param sId コンテンツID
     */
    public ContentsInfo getContentsInfo( String sId) {

        this.acquireDatabase();
        try {
            ArrayList<ContentsInfo> backList = new ArrayList<ContentsInfo>();
            int count = this.loadContentsList(backList, sId);
            if (count > 0) {
                ContentsInfo info = backList.get(0);
                info.unread = getLastOpenDate(info.contentId).getTime() == 0L;
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.contentId);
                info.status = item != null ? item.getStatus().ordinal() : -1;
                return info;
            }
            return null;
        } finally {
            this.releaseDatabase();
        }
    }

	/**
	 * Immutable triple filled by loadDownloadedCoverTimestamps; the no-argument form stands for
	 * "no timestamps", all zero.
	 */
	public static class TimeStamps {
		public final long coverTimestamp;
		public final long customImageTimestamp;
		public final long accessTime;

		public TimeStamps() {
			this.coverTimestamp = 0;
			this.customImageTimestamp = 0;
			this.accessTime = 0;
		}

		public TimeStamps(final long coverTimestamp, final long customImageTimestamp, final long accessTime) {
			this.coverTimestamp = coverTimestamp;
			this.customImageTimestamp = customImageTimestamp;
			this.accessTime = accessTime;
		}
	}

    /**
     * 作品の途中ページ情報
     */
    public static class ResumePageData {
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
	 * Upserts FINISH_READING for one content and sets CHANGED to 1, so the row counts as locally
	 * modified until clearShelfContentChanged resets it. A newly inserted row leaves the date
	 * columns NULL.
	 */
	public boolean saveFinishReading(final String contentId, final boolean finishReading) {
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result = false;
			try {
				final ContentValues values = new ContentValues();
				values.put("CID", contentId);
				if (finishReading) {
					values.put("FINISH_READING", 1);
				} else {
					values.put("FINISH_READING", 0);
				}
				values.put("CHANGED", 1);

				if (db.update("SHELF_CONTENT_INFO", values, "CID=?", new String[] { String.valueOf(contentId) }) == 0) {
					db.insert("SHELF_CONTENT_INFO", null, values);
				}

				db.setTransactionSuccessful();
				result = true;
			} catch (final SQLException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Parses the JSON array stored in DAILY_EPISODE_SETTING.CURRENT_DOWNLOADABLE_EPISODE and
	 * appends the converted entries to the caller's list. It reads the array as a stream and hands
	 * entries to DailyEpisodeConnectTools.parseDownloadableEpisodes in batches of up to 20; with
	 * 45 entries the batches hold 20, 20 and 5. A missing column value returns without touching
	 * the list. A parse error is logged, and batches converted before it stay in the output.
	 */
	public final void parseCurrentDownloadableEpisodes(final ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> outDownloadableEpisodeList) {
		final String episodeJson = (String) this.queryScalar("CURRENT_DOWNLOADABLE_EPISODE", "DAILY_EPISODE_SETTING", null, null, true);
		if (episodeJson == null) {
			return;
		}
		// The bytes come from the platform default charset, and InputStreamReader decodes with the
		// same default, so the text round-trips unchanged.
		final byte[] dataSrc = episodeJson.getBytes();
		final Gson gson = DailyEpisodeConnectTools.gson;
		if (dataSrc == null) {
			Log.e("PUBLIS",
					"DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() paramError. dataSrc is null.");
		}
		JsonReader reader = null;
		final ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> convertedList = new ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo>();
		try {
			reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));
			reader.beginArray();
			try {
				while (reader.hasNext()) {
					// Entries are read in batches of up to 20 and converted batch by batch
					final ArrayList batch = new ArrayList();
					for (int i = 0; i < 20 && reader.hasNext(); i++) {
						batch.add(gson.fromJson(reader, DailyEpisodeConnectTools.mapType));
					}
					// convertedList is reused across batches, so it is cleared first; only the
					// current batch's results are appended.
					convertedList.clear();
					DailyEpisodeConnectTools.parseDownloadableEpisodes(batch, convertedList);
					outDownloadableEpisodeList.addAll(convertedList);
				}
			} finally {
				// Consumes the closing bracket once every element has been read.
				reader.endArray();
			}
		} catch (final JsonSyntaxException | JsonIOException | IllegalStateException | IOException | ClassCastException e) {
			Log.e("PUBLIS",
					"DailyEpisodeConnectTools::parseCurrentDownloadableEpisode() JsonSyntaxException parse error.");
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() reader close error.");
				}
			}
		}
	}

	/**
	 * Writes one subscription row with replace, so an existing row with the same CID is replaced
	 * wholesale. Null dates are stored as NULL, and holdAccount goes in as a boolean. A null db is
	 * logged and returns false; otherwise the result is whether replace returned a row id other
	 * than -1.
	 */
	public boolean setPurchasedSubscriptionInfo2(final SQLiteDatabase db, final PurchasedSubscriptionInfo data) {
		if (db == null) {
			Log.e("PUBLIS", "MGDatabaseManager:setPurchasedSubscriptionInfo() Bad condition");
			return false;
		} else {
			final long ret;
			final String contentId = data.contentId;
			final Date startDate = data.startDate;
			final Date expireDate = data.expireDate;
			final boolean holdAccount = data.holdAccount;
			final ContentValues values = new ContentValues();
			values.put("CID", contentId);
			values.put("START_DATE", startDate != null ? this.dateFormat.format(startDate) : null);
			values.put("EXPIRE_DATE", expireDate != null ? this.dateFormat.format(expireDate) : null);
			values.put("IS_HOLD_ACCOUNT", holdAccount);
			ret = db.replace("PURCHASED_SUBSCRIPTION_INFO", null, values);
			return (int) ret != -1;
		}
	}

	/**
	 * Returns the contentId of each current downloadable episode, in the order the stored JSON
	 * lists them; an empty list when nothing is stored.
	 */
	public List<String> getCurrentDownloadableContentIds() {
		ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> episodeList = new ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo>();
		this.parseCurrentDownloadableEpisodes(episodeList);

		ArrayList<String> contentIds = new ArrayList<String>();
		for (DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo cdc : episodeList) {
			contentIds.add(cdc.contentId);
		}
		return contentIds;
	}

	/**
	 * Replaces all of READ_RSS_GUID_LIST with the given GUIDs in one transaction. The list is
	 * copied before the database is acquired, so the loop walks a snapshot. An SQLException leaves
	 * the transaction unmarked, so the deletion and the inserts roll back and the old rows
	 * survive.
	 */
	public boolean saveReadRssGuids(final ArrayList<String> guidList) {
		ArrayList<String> deepCopy = new ArrayList<String>(guidList);
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result = true;
			try {
				// Deletes every existing row first, so the table ends up holding exactly the GUIDs
				// inserted below.
				db.delete("READ_RSS_GUID_LIST", null, null);
				Iterator i = deepCopy.iterator();

				while (true) {
					if (!i.hasNext()) {
						db.setTransactionSuccessful();
						break;
					}

					String guid = (String) i.next();
					ContentValues values = new ContentValues();
					values.put("GUID", guid);
					long id = db.insert("READ_RSS_GUID_LIST", (String) null, values);
					if (-1L == id) {
						// Stop at the first failed insert but keep what was written so far
						result = false;
						db.setTransactionSuccessful();
						break;
					}
				}
			} catch (SQLException e) {
				result = false;
			} finally {
				db.endTransaction();
			}

			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Fills the map with the timestamps of each DOWNLOADED_COVER_TIMESTAMP row, keyed by CID. Rows
	 * with a NULL CID, or with all three timestamps NULL, are skipped; a single NULL timestamp
	 * reads as 0. Column 3, CUSTOM_IMAGE2_TIMESTAMP, lands in TimeStamps.accessTime. Returns the
	 * number of rows put into the map.
	 */
	public int loadDownloadedCoverTimestamps(final HashMap<String, TimeStamps> coverUpdatedTimes) {
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = null;
			int count = 0;
			try {
				cursor = db.rawQuery("SELECT CID, COVER_TIMESTAMP, CUSTOM_IMAGE_TIMESTAMP, CUSTOM_IMAGE2_TIMESTAMP FROM DOWNLOADED_COVER_TIMESTAMP", null);
				// moveToFirst succeeding already implies a non-zero count; the extra check changes
				// nothing.
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() != 0) {
					do {
						if (!cursor.isNull(0) && (!cursor.isNull(1) || !cursor.isNull(2) || !cursor.isNull(3))) {
							String cid = cursor.getString(0);
							long coverTimestamp = cursor.isNull(1) ? 0 : cursor.getLong(1);
							long customImageTimestamp = cursor.isNull(2) ? 0 : cursor.getLong(2);
							long accessTime = cursor.isNull(3) ? 0 : cursor.getLong(3);
							coverUpdatedTimes.put(cid, new TimeStamps(coverTimestamp, customImageTimestamp, accessTime));
							++count;
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return count;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Upserts RESUME_PAGE for one CID without opening a transaction, so the caller's transaction,
	 * if any, decides when the write commits.
	 */
	public void saveResumePageData(final SQLiteDatabase db, final String cid, final ResumePageData data) {
		ContentValues values = new ContentValues();
		values.put("CID", cid);
		values.put("PAGE", data.page);
		values.put("EX1", data.extra1);
		values.put("EX2", data.extra2);
		values.put("EX3", data.extra3);
		values.put("PAGEREF", data.pageRef);
		if (db.update("RESUME_PAGE", values, "CID=?", new String[] { String.valueOf(cid) }) == 0) {
			db.insert("RESUME_PAGE", "", values);
		}

	}

	/**
	 * Lists the CIDs whose FINISH_READING is exactly 1; rows with a NULL CID or NULL flag are
	 * skipped, and an empty table gives an empty list.
	 */
	public List<String> getFinishedReadingContentIds() {
		this.acquireDatabase();
		try {
			ArrayList<String> result = new ArrayList<String>();
			SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
			String query = new String("SELECT CID,FINISH_READING FROM SHELF_CONTENT_INFO");
			Cursor cursor = sqliteDatabase.rawQuery(query, null);
			try {
				if (cursor.getCount() <= 0) {
					return result;
				}
				cursor.moveToFirst();
				do {
					if (!cursor.isNull(0) && !cursor.isNull(1)
							&& cursor.getInt(1) == 1) {
						result.add(cursor.getString(0));
					}
				} while (cursor.moveToNext());
				return result;
			} finally {
				cursor.close();
			}
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Saves every (content ID, resume data) pair in one transaction. An SQLException from any pair
	 * rolls back all of them and returns false.
	 */
	public boolean saveResumePageDataList(final List<Pair<String, ResumePageData>> recordList) {
		this.acquireDatabase();
		try {
			boolean result = false;
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				for (final Pair<String, ResumePageData> record : recordList) {
					this.saveResumePageData(db, record.first, record.second);
				}
				db.setTransactionSuccessful();
				result = true;
			} catch (final SQLException ex) {} finally {
				db.endTransaction();
			}
			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Returns the text of one LAST_MODIFIED column for the content, or null when the row or value
	 * is missing. The column name is pasted into the SQL, so it must be an actual column name such
	 * as RSSLMD or DAILYLMD.
	 */
	public final String getLastModifiedValue(final String contentId, final String column) {
		this.acquireDatabase();
		try {
			String lastModified = null;
			final SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
			final String query = "SELECT " + column + " FROM LAST_MODIFIED WHERE CID=?";
			final Cursor cur = sqliteDatabase.rawQuery(query, new String[] { String.valueOf(contentId) });
			cur.moveToFirst();
			if (cur.getCount() > 0 && !cur.isNull(0)) {
				lastModified = cur.getString(0);
			}
			cur.close();
			return lastModified;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Replaces all of RSS_LIST, with the same delete-then-insert, snapshot and rollback behaviour
	 * as saveReadRssGuids. Fields do not match the column names: thumbnailUrl goes into PUBDATE
	 * and date into AUTHOR. loadRssList reads the same positions back into the same fields, so a
	 * save followed by a load round-trips.
	 */
	public boolean saveRssItems(final ArrayList<RSSTextView.RssItem> rssList) {
		ArrayList<RSSTextView.RssItem> deepCopy = new ArrayList<RSSTextView.RssItem>(rssList);
		this.acquireDatabase();
		try {
			final SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result = true;
			try {
				db.delete("RSS_LIST", null, null);
				Iterator i = deepCopy.iterator();

				while (true) {
					if (!i.hasNext()) {
						db.setTransactionSuccessful();
						break;
					}
					RSSTextView.RssItem item = (RSSTextView.RssItem) i.next();
					ContentValues values = new ContentValues();
					values.put("TITLE", item.firstText);
					values.put("DESCRIPTION", item.secondText);
					values.put("URL", item.link);
					values.put("PUBDATE", item.thumbnailUrl);
					values.put("AUTHOR", item.date);
					values.put("GUID", item.guid);
					values.put("CATEGORY", item.type);
					long id = db.insert("RSS_LIST", (String) null, values);
					if (-1L == id) {
						// Stop at the first failed insert but keep what was written so far
						result = false;
						db.setTransactionSuccessful();
						break;
					}
				}
			} catch (SQLException e) {
				result = false;
			} finally {
				db.endTransaction();
			}

			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * A content with no shelf row, or no LAST_OPEN_DATE, yields the epoch rather than null.
	 */
	public Date getLastOpenDate(final String contentId) {
		return this.getShelfContentDate(contentId, "LAST_OPEN_DATE");
	}

	/**
	 * Upserts only RSSLMD for the content; an existing row keeps its DAILYLMD.
	 */
	public boolean saveLastModified(final String contentId, final String rssLastModified) {
		this.acquireDatabase();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			boolean result;
			try {
				ContentValues values = new ContentValues();
				values.put("CID", contentId);
				values.put("RSSLMD", rssLastModified);
				if (db.update("LAST_MODIFIED", values, "CID=?", new String[] { String.valueOf(contentId) }) == 0) {
					db.insert("LAST_MODIFIED", "", values);
				}
				db.setTransactionSuccessful();
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
				result = false;
			} finally {
				db.endTransaction();
			}
			return result;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Maps each shelf CID to its LAST_OPEN_DATE, stored as epoch milliseconds. A NULL date maps to
	 * time 0, and rows with a NULL CID are left out.
	 */
	public Map<String, Date> getLastOpenDates() {
		this.acquireDatabase();
		try {
			Map<String, Date> valueMap = new HashMap<String, Date>();
			SQLiteDatabase sqliteDatabase = this.getReadableDatabase();
			String query = new String("SELECT CID,LAST_OPEN_DATE FROM SHELF_CONTENT_INFO");
			Cursor cursor = sqliteDatabase.rawQuery(query, null);
			try {
				if (cursor.moveToFirst() && cursor.getCount() > 0) {
					do {
						if (!cursor.isNull(0)) {
							Date openDate;
							if (cursor.isNull(1)) {
								openDate = new Date(0L);
							} else {
								long ts = cursor.getLong(1);
								openDate = new Date(ts);
							}
							valueMap.put(cursor.getString(0), openDate);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
			return valueMap;
		} finally {
			this.releaseDatabase();
		}
	}

	/**
	 * Writes date.getTime() into the named SHELF_CONTENT_INFO column and upserts by CID. It opens
	 * no transaction and returns true whenever no exception is thrown. The date must be non-null.
	 */
	public final boolean saveDateColumn(final SQLiteDatabase db, final String cid, final String column, final Date date) {
		ContentValues values = new ContentValues();
		values.put("CID", cid);
		values.put(column, date.getTime());
		// The download date alone does not mark the record as changed
		if (!column.equals("DOWNLOAD_DATE")) {
			values.put("CHANGED", 1);
		}
		if (db.update("SHELF_CONTENT_INFO", values, "CID=?", new String[] { String.valueOf(cid) }) == 0) {
			db.insert("SHELF_CONTENT_INFO", null, values);
		}
		return true;
	}
    public volatile int accessCount = 0;
    /**
     * Same Context as appContext; it is used for getPreferences.
     */
    public final Context context;

    /**
     * 本棚のコンテンツ管理データ
     */
    public static class ShelfContentsInfo {
        public final String contentId; // コンテンツID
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
     * 最後に読んだコンテンツを取得する
     * @return LastReadContentInfo クエリに一致したコンテンツがない場合もしくはカーソルを取得できない場合にはnullを返す
     */
    public LastReadContentInfo getLastReadContents(String workId, int currentDownloadableCatagoryId) {
        if (workId == null) {
            Log.e("PUBLIS", "MGDatabaseManager:getLastReadContents() contentId is null.");
            return null;
        }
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
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    String contentId = cursor.getString(0);
                    int contentKind = cursor.getInt(1);
                    String cid = cursor.getString(2);
                    // IS_LAST_PAGE was stored from a boolean as 1 or 0, so comparing with 1
                    // recovers it.
                    boolean lastPage = cursor.getLong(3) == 1;
                    String nextContentId = cursor.getString(4);
                    info = new LastReadContentInfo(contentId, contentKind, cid, lastPage, nextContentId);
                }
                return info;
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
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

                db.delete("SHELF_CONTENT_INFO", null, null);

                for (ShelfContentsInfo contents : shelfContentsList) {
                    ContentValues values = new ContentValues();
                    values.put("CID", contents.contentId);
                    values.put("DOWNLOAD_DATE", contents.downloadDate.getTime());
                    values.put("LAST_OPEN_DATE", contents.addedDate.getTime());
                    values.put("FINISH_READING", contents.finishReading ? 1 : 0);
                    values.put("CHANGED", contents.changed ? 1 : 0);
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
            cursor.moveToFirst();
            int bookMarkCount = cursor.getCount();
            // At this point result means "needs replacing": it is true as soon as the sizes
            // differ.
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
                // The BID is rebuilt from contentId plus bookmarkDate through PathUtils2, so a
                // matching row must also carry that composite key.
                args.add(PathUtils2.newBuilder(item.contentId).append(String.valueOf(item.bookmarkDate)).toString());
                sb.append(" AND CID=?");
                args.add(String.valueOf(item.contentId));
                sb.append(" AND PAGE=?");
                args.add(String.valueOf(item.page));
                sb.append(" AND EX1=?");
                args.add(String.valueOf(item.extra1));
                sb.append(" AND EX2=?");
                args.add(String.valueOf(item.extra2));
                sb.append(" AND EX3=?");
                args.add(String.valueOf(item.extra3));
                sb.append(" AND BOOKMARK_DESCRIPTION");
                // SQL "= NULL" never matches, so a null description or pageRef must be tested with
                // IS NULL and adds no bound argument.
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
                    // A matching row means this item is unchanged; the first item without one
                    // marks the table as different, and the loop stops.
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
        // Replacement clears the table and saves each item through saveBookMark, which builds the
        // same BID used in the comparison above.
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
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(contentId)});
        cursor.moveToFirst();

        int extra3;
        int extra2;
        int extra1;
        int page;
        String pageRef = "";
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
                        for (ShelfContentsInfo info : shelfContentsList) {
                            // The date and flag are bound as text; SQLite applies the columns'
                            // numeric affinity to the bound values, so "1700000000000" compares
                            // equal to the stored integer.
                            String lo_date = Long.toString(info.addedDate.getTime());
                            String finishReading = Integer.toString(info.finishReading ? 1 : 0);
                            String whereArgs[] = {info.contentId, lo_date, finishReading};
                            Cursor cursor = db.rawQuery(sql, whereArgs);
                            try {
                                if (cursor.getCount() == 0) {
                                    // The unmatched cursor is kept open only as a "mismatch found"
                                    // marker; the break skips the close below, so it is closed
                                    // after the loop.
                                    unmatchedCursor = cursor;
                                    break;
                                }
                            } catch (SQLException ex) {
                                ex.printStackTrace();
                            } catch (Throwable t) {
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
                    if (unmatchedCursor == null) {
                        // すべて一致したので保存しない
                        result = false;
                    } else {
                        unmatchedCursor.close();
                    }
                    if (result) {
                        // saveShelfContents acquires and begins its own transaction; on the same
                        // thread this nests inside the one opened here, so the outer commit
                        // decides the outcome.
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
        if (list == null) return 0;

        int count = 0;
        acquireDatabase();

        try{
            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM RSS_LIST;", null);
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

    /**
     * Writes one DOWNLOAD_LIST row in its own transaction. Any exception from the helper is
     * printed, and the transaction commits only when the helper returns normally.
     */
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
        // The boolean is stored as 1 or 0, which getLastReadContents reads back with getLong(3)
        // == 1.
        values.put("IS_LAST_PAGE", info.isLastPage);
        values.put("NEXT_CONTENT_ID", info.nextContentId);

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
            getWritableDatabase().delete(tableName, null, null);
        } catch (SQLException e) {
            Log.w("PUBLIS", "MGDatabaseManager:clearDailyEpisodeTableData() failed. target: " + tableName);
            e.printStackTrace();
        } finally {
            releaseDatabase();
        }
    }

    /**
     * Returns the token from the first DAILY_EPISODE_SETTING row, or null when the table is empty.
     */
    public String getWorkIdToken() {
        return (String) queryScalar("WORK_ID_TOKEN", "DAILY_EPISODE_SETTING", null, null, true);
    }

    /**
     * The file name matches the name given to the content-list manager in the constructor;
     * MODE_PRIVATE keeps the file inside the app.
     */
    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.talbeza.android.sh_hanadan.MGDatabaseManager", Context.MODE_PRIVATE);
    }

    // 本棚の情報から、指定したcontentIdの指定した日付カラムの値を返す（値がない場合は時刻0）
    public final Date getShelfContentDate(String contentId, String columnName) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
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
    			contentListDatabaseManager.getWritableTableName(), contentListDatabaseManager.getContentListKeyColumn(),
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
    /**
     * Log tag shared by most messages here; several older log calls spell the same literal out.
     */
    public static final String TAG = "PUBLIS";
    private static final String TABLE_SQLITE_MASTER = "sqlite_master";
    private static final String TABLE_BOOKMARK_PAGE = "BOOKMARK_PAGE";
    private static final String TABLE_BOOKMARK_NUMBER = "BOOKMARK_NUMBER";
    private static final String TABLE_BOOKSHELF_INFO = "BOOKSHELF_INFO";
    private static final String TABLE_BOOKSHELF_INFO_CHANGED = "BOOKSHELF_INFO_CHANGED";
    private static final String TABLE_RESUME_PAGE = "RESUME_PAGE";

    /**
     * Callback for runInTransaction and runInContentListTransaction. It receives a database with
     * an open transaction, must call setTransactionSuccessful itself for its writes to persist,
     * and its int result is returned unchanged.
     */
    public interface WriteTransactinableRunner {
        int execute(SQLiteDatabase db);
    }

    /**
     * Returns every CID in ALREADY_READ_CONTENTS_LIST, in the order the query yields them.
     */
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

    /**
     * CID is the primary key, so the list holds the CID once when it has been marked read and is
     * empty otherwise.
     */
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

    /**
     * Upserts BOOKMARK_NUMBER for a CID on the caller's db; returns false only when an
     * SQLException was caught.
     */
    public final boolean saveBookMarkNumber(SQLiteDatabase db, final String cid, final int number) {
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            values.put("CID", cid);
            values.put("NUMBER", number);
            String whereArgs[] = {String.valueOf(cid)};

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
     * Returns the stored number for the CID, or 0 when there is no row or it is NULL.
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
     * Appends the bookmarks for cid, or all of them when cid is null, and returns the row count;
     * an SQLException is printed and returns 0.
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
    
    
    /**
     * Lists every UUID present in BOOKSHELF_INFO_CHANGED, whatever its CHANGED value.
     */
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
    
   
    /**
     * A null value removes the key instead of storing null. commit writes synchronously and
     * returns whether the write succeeded.
     */
    public boolean savePreferenceString(String key, String value) {
        boolean result = false;
        SharedPreferences.Editor edt = getPreferences().edit();
        if (value == null) {
            edt.remove(key);
        } else {
            edt.putString(key, value);
        }
        result = edt.commit();
        return result;
    }

    /**
     * Returns null when the key is absent.
     */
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
            if (!key.contains(part)) {
                continue;
            }
            edt.remove(key);
        }
        return edt.commit();
    }

   
    
    /**
     * Upserts the CID with its WORK_ID; READING_COMPLETED is never set here. Returns false when an
     * SQLException was swallowed.
     */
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


    /**
     * Sets CHANGED = 1 for the shelf, creating its row when missing; getBookshelfInfoChangedUuids
     * and isBookshelfInfoChanged read this table.
     */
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
     * Replaces all of BOOKSHELF_INFO with the given shelves, inserted in list order, on the
     * caller's db. Returns false when an SQLException was caught after the deletion began, so a
     * surrounding transaction must not be committed in that case.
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
    /**
     * Upserts one shelf by UUID in its own transaction, storing title as NAME and category as
     * DESCRIPTION through putBookshelfValues.
     */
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

    /**
     * Builds Bookshelf objects from BOOKSHELF_INFO by position (UUID, NAME, DESCRIPTION,
     * SORT_TYPE, SHELF_TYPE), skipping rows where any of the first three is NULL. Sort indices 0
     * to 6 map to SortType.values(); any other index falls back to SortType.NONE. A NULL SORT_TYPE
     * reads as 0.
     */
    public final ArrayList<Bookshelf> loadBookshelves(SQLiteDatabase db) {
        ArrayList<Bookshelf> shelfs = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BOOKSHELF_INFO, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(0) && !cursor.isNull(1) && !cursor.isNull(2)) {
                        String uuid = cursor.getString(0);
                        String title = cursor.getString(1);
                        String category = cursor.getString(2);
                        int sortIndex = cursor.getInt(3);
                        Bookshelf.SortType[] sortTypes = Bookshelf.SortType.values();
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
     * Checks sqlite_master for an entry of type 'table' with exactly this name; views and indexes
     * do not count.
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

    /**
     * Drops every table whose name starts with "TAG_GROUP_", as listed in sqlite_master; rows with
     * a NULL name are skipped.
     */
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
                if (tableName.startsWith("TAG_GROUP_")) {
                    db.execSQL("DROP TABLE " + tableName + ";");
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes by BID, formed here by appending bookmarkDate to contentId; returns true when at
     * least one row was removed.
     */
    public final boolean deleteBookMark(SQLiteDatabase db, BookMarkListItem book_mark) {
        boolean result = false;
        String whereArgs[] = {book_mark.contentId + book_mark.bookmarkDate};

        if (db.delete(TABLE_BOOKMARK_PAGE, "BID = ?", whereArgs) > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Upserts a bookmark keyed by BID. It returns true only when no row existed and an insert was
     * attempted; updating an existing bookmark returns false.
     */
    public final boolean saveBookMark(SQLiteDatabase db, BookMarkListItem book_mark) {
        boolean result = false;
        String bid = PathUtils2.builderOf(book_mark.contentId).append( String.valueOf(book_mark.bookmarkDate)).toString();
        {
            ContentValues values = new ContentValues();
            values.put("BID", bid);
            values.put("CID", book_mark.contentId);
            values.put("PAGE", book_mark.page);
            values.put("EX1", book_mark.extra1);
            values.put("EX2", book_mark.extra2);
            values.put("EX3", book_mark.extra3);
            values.put("BOOKMARK_DESCRIPTION", book_mark.description);
            values.put("BOOKMARK_DATE", book_mark.bookmarkDate);
            values.put("PAGEREF", book_mark.pageRef);
            String whereArgs[] = {bid};

            if (db.update(TABLE_BOOKMARK_PAGE, values, "BID=?", whereArgs) == 0) {
                db.insert(TABLE_BOOKMARK_PAGE, "", values);
                result = true;
            }
        }

        return result;
    }

    /**
     * Appends the bookmarks for cid, or all of them when cid is null, to the list and returns the
     * number of rows read. BOOKMARK_DATE is read with getLong, and NULL columns leave the item's
     * defaults in place.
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
                if (!cursor.isNull(0)) {
                    item.contentId = cursor.getString(0);
                }
                if (!cursor.isNull(1)) {
                    item.page = cursor.getInt(1);
                    // a bookmark of an old version (14 to 16) holds its viewer's page there, which the upgrade's
                    // conversion (convertBookmarkPages) reads as nativePage
                    item.nativePage = item.page;
                }
                if (!cursor.isNull(2)) {
                    item.extra1 = cursor.getInt(2);
                }
                if (!cursor.isNull(3)) {
                    item.extra2 = cursor.getInt(3);
                }
                if (!cursor.isNull(4)) {
                    item.extra3 = cursor.getInt(4);
                }
                if (!cursor.isNull(5)) {
                    item.description = cursor.getString(5);
                }
                if (!cursor.isNull(6)) {
                    item.bookmarkDate = cursor.getLong(6);
                }
                if (!cursor.isNull(7)) {
                    item.pageRef = cursor.getString(7);
                }
                bookMarks.add(item);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns each distinct non-NULL CID in BOOKMARK_PAGE, in first-seen order; duplicates are
     * filtered with contains.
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
     * Mode 1 saves every bookmark; any other mode deletes them. Everything runs in one
     * transaction, and an exception prints and rolls back. An empty list returns false without
     * touching the database.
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

    /**
     * Deletes the subscription row for cid and returns true when at least one row went; a null db
     * or cid is logged and returns false.
     */
    public boolean deletePurchasedSubscriptionInfo2(final SQLiteDatabase db, final String cid) {
        boolean result = false;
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


    /**
     * Deletes on the caller's db; String.valueOf turns a null cid into the text "null".
     */
    public void deleteResumePage(SQLiteDatabase db, final String cid) {
        String whereArgs[] = {String.valueOf(cid)};
        db.delete(TABLE_RESUME_PAGE, "CID=?", whereArgs);
    }

    /**
     * Resets CHANGED to 0 on every shelf row flagged 1; the text '1' in the clause compares equal
     * to the integer 1 under the column's integer affinity.
     */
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

                db.update("SHELF_CONTENT_INFO", values, whereArgs1[0], null);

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
     * True when at least one of the five content-list tables exists.
     */
    public boolean hasContentsTables() {
        acquireDatabase();
        try {
            SQLiteDatabase db = getReadableDatabase();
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

    /**
     * Commits only when a row was actually deleted; with no match the empty transaction is just
     * ended.
     */
    public void deleteDownloadList(final String cid) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String whereArgs[] = {String.valueOf(cid)};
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
                db.delete(manager.getReadableTableName(), "CID=?", args);
                db.delete(manager.getWritableTableName(), "CID=?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            manager.releaseDatabase();
        }
    }

    /**
     * Deletes each (UUID, CID) membership in one transaction; duplicate rows for the same pair all
     * go.
     */
    public void deleteBookshelfContentList(String uuid, List<String> cids) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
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

    /**
     * Commits only when at least one membership row for the shelf was deleted.
     */
    public void deleteBookshelfContents(String uuid) {
        acquireDatabase();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String args[] = {String.valueOf(uuid)};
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

    /**
     * Clears every change flag in one transaction.
     */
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
     * Maps title to the NAME column and category to DESCRIPTION. Reusing one ContentValues
     * overwrites all five keys, which migrateBookshelfSeries relies on when it inserts several
     * shelves with the same instance.
     */
    public final void putBookshelfValues(ContentValues values, String uuid, String title, String category, int sortType, int shelfType) {
        values.put("UUID", uuid);
        values.put("NAME", title);
        values.put("DESCRIPTION", category);
        values.put("SORT_TYPE", sortType);
        values.put("SHELF_TYPE", shelfType);
    }

    /**
     * Cancels any pending idle close first, so a helper scheduled to close is kept for this
     * caller. A new helper is created only when none exists. Example: release at count 1 schedules
     * a close; an acquire two seconds later removes it and reuses the open helper.
     */
    public final void acquireDatabase() {
        lock.lock();
        try {
            handler.removeCallbacks(closeIfIdle);
            if (activeCount == 0 && databaseHelper == null) {
                databaseHelper = new MGDatabaseHelper(appContext);
            }
            ++activeCount;
        } finally {
            lock.unlock();
        }
    }
    /**
     * When the last user releases, any earlier pending close is removed and a new one is posted,
     * so the helper closes 5000 ms after the most recent release to zero.
     */
    public final void releaseDatabase() {
        lock.lock();
        try {
            --activeCount;
            if (activeCount == 0) {
                handler.removeCallbacks(closeIfIdle);
                handler.postDelayed(closeIfIdle, 5 * 1000);
            }
        } finally {
            lock.unlock();
        }
    }
    public volatile int state = 0;

    /**
     * 本棚の内容を削除した後、指定したコンテンツIDを本棚に登録する。
     */
    public boolean insertContentListEntries(String uuid, ArrayList<String> cids) {
        boolean ret = false;
        acquireDatabase();
        try{
            deleteBookshelfContents(uuid);

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for(String cid : cids) {
                    ContentValues values = new ContentValues();
                    values.put("UUID", uuid);
                    values.put("CID", cid);
                    db.insert("BOOKSHELF_CONTENT_LIST", null, values);
                }
                db.setTransactionSuccessful();
                ret = true;
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            finally {
                db.endTransaction();
            }
        }
        finally {
            releaseDatabase();
        }

        return ret;
    }

    /**
     * 本棚に登録されたコンテンツIDの一覧を取得する。
     */
    public ArrayList<String> getContentIds(String uuid) {
        ArrayList<String> ret;
        acquireDatabase();
        try{
            ret = new ArrayList<String>();
            SQLiteDatabase mDB = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            sb.append("CID");
            sb.append(" FROM ");
            sb.append("BOOKSHELF_CONTENT_LIST");
            sb.append(" WHERE ");
            sb.append("UUID");
            sb.append("=?");
            Cursor cursor = mDB.rawQuery(sb.toString(), new String[] { String.valueOf(uuid) });
            if(cursor.moveToFirst()) {
                do {
                    ret.add(cursor.getString(0));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        finally {
            releaseDatabase();
        }

        return ret;
    }

    /********************************************************************
     * コンテンツリスト管理処理
     ********************************************************************/
    /**
     * オンラインコンテンツをコンテンツリストとして保存する。
     *
     * @param item 保存するデータ
     */
    public void saveContentsListItem(MGOnlineContentsListItem item) {
        MGContentListDatabaseManager contentListDatabaseManager = this.contentListDatabaseManager;
        contentListDatabaseManager.lockWrite();
        try{
            SQLiteDatabase db = contentListDatabaseManager.getWritableDatabase();
            MGOnlineContentsListItemForDBStore dbItem = new MGOnlineContentsListItemForDBStore();
            dbItem.populateFrom(item);
            boolean succeeded = contentListDatabaseManager.storeItem(db, contentListDatabaseManager.getWritableTableName(), dbItem);
            if (succeeded) {
                contentListDatabaseManager.storeItem(db, contentListDatabaseManager.getReadableTableName(), dbItem);
            }
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        finally {
            contentListDatabaseManager.unlockWrite();
        }
    }

    /**
     * offset と count を指定して、コンテンツ一覧の一部を読み込み、contentsList に格納する。
     *
     * カスタムイメージ情報が既にDB上にあればそれぞれに設定する。
     *
     * @param contentsList     読み込んだコンテンツの格納先（コンテンツIDがキー）
     * @param readLock         作成するコンテンツに渡す読み取りロック
     * @param writeLock        作成するコンテンツに渡す書き込みロック
     * @param offset           取得開始位置
     * @param count            取得件数
     * @return                 読み込んだコンテンツの件数
     */
    public int loadContentsList(Map<String, MGOnlineContentsListItem> contentsList, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock, int offset, int count) {
        int loadedNum = 0;
        MGContentListDatabaseManager contentListDatabaseManager = this.contentListDatabaseManager;
        contentListDatabaseManager.lockWrite();
        try {
            SQLiteDatabase db = contentListDatabaseManager.getReadableDatabase();
            Cursor c = null;
            // 複数のテーブルをカーソルを使用し、cidで論理和取得で取得し、一時的に保存します。
            ArrayList<Cursor> tagGroupCursorList = new ArrayList<Cursor>();
            Cursor subCursor = null;
            Cursor previousCursor = null;
            Cursor nextCursor = null;
            // 取得開始CID
            String startCid = null;
            // 取得終了CID
            String endCid = null;

            db.beginTransaction();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT * FROM ");
                sb.append(contentListDatabaseManager.getReadableTableName());
                sb.append(" ORDER BY CID");
                sb.append(" LIMIT ");
                sb.append(offset);
                sb.append(",");
                sb.append(count);
                sb.append(";");

                c = db.rawQuery(sb.toString(), null);
                // The last row's CID is read first to get the upper bound, then the cursor returns
                // to the first row for the lower bound.
                if (c.moveToLast()){
                    if (c.isNull(0)) {
                        Log.e("PUBLIS", "MGContentListDatabaseManage::getContentsList() There is record with null content id in " + contentListDatabaseManager.getReadableTableName());
                        // A NULL CID aborts the page with the count still 0; the finally below
                        // still closes cursors and ends the transaction.
                        return loadedNum;
                    }
                    endCid = c.getString(0);
                    if (c.moveToFirst()){
                        if (c.isNull(0)) {
                            Log.e("PUBLIS", "MGContentListDatabaseManage::getContentsList() There is record with null content id in " + contentListDatabaseManager.getReadableTableName());
                            return loadedNum;
                        }
                        startCid = c.getString(0);
                        String[] cidRange = new String[] { startCid, endCid };
                        for (SLIM_CONFIG.TagGroupType type : SLIM_CONFIG.TAG_GROUPS){
                            sb = new StringBuilder();
                            sb.append("SELECT * FROM ");
                            sb.append(contentListDatabaseManager.getTagGroupTableName(type));
                            sb.append(" WHERE CID BETWEEN ? AND ?");
                            sb.append(" ORDER BY CID;");
                            Cursor cur = db.rawQuery(sb.toString(), cidRange);
                            // An empty side cursor is left after the last row, and the position
                            // checks below skip it.
                            cur.moveToFirst();
                            //タググループカーソルをListに保存
                            tagGroupCursorList.add(cur);
                        }
                        // その他情報を取得
                        sb = new StringBuilder();
                        sb.append("SELECT * FROM ");
                        sb.append("SUB_CONTENTS_INFO");
                        sb.append(" WHERE CID BETWEEN ? AND ?");
                        sb.append(" ORDER BY CID;");
                        subCursor = db.rawQuery(sb.toString(), cidRange);
                        subCursor.moveToFirst();
                        // その他情報を取得
                        sb = new StringBuilder();
                        sb.append("SELECT * FROM ");
                        sb.append("PREVIOUS_CONTENTS_INFO");
                        sb.append(" WHERE CID BETWEEN ? AND ?");
                        sb.append(" ORDER BY CID;");
                        previousCursor = db.rawQuery(sb.toString(), cidRange);
                        // その他情報を取得
                        sb = new StringBuilder();
                        sb.append("SELECT * FROM ");
                        sb.append("NEXT_CONTENTS_INFO");
                        sb.append(" WHERE CID BETWEEN ? AND ?");
                        sb.append(" ORDER BY CID;");
                        nextCursor = db.rawQuery(sb.toString(), cidRange);

                        // コンテンツ情報をカーソルから取得し、MGOnlineContentsListItem情報を作成します。
                        String contentsId;
                        // コンテンツ毎のTagGroupList
                        ArrayList<MGOnlineContentsListItem.TagGroup> contentsListItemList;
                        // コンテンツ毎のSubTagInfoList
                        ArrayList<String> subTagsInfoList;
                        // コンテンツ毎のPreviousContentsInfoList
                        ArrayList<String> previousContentsInfoList;
                        // コンテンツ毎のNextContentsInfoList
                        ArrayList<String> nextContentsInfoList;
                        // コンテンツ毎カスタムイメージ情報
                        String customImageUrl;
                        String customImage2Url;
                        String customImageTimestamp;
                        MGOnlineContentsListItem.CustomImageInfo customImage;

                        // カラムインデックスを取得
                        int customImageUrlIndex = c.getColumnIndex("CUSTOM_IMAGE_URL");
                        int customImage2UrlIndex = c.getColumnIndex("CUSTOM_IMAGE2_URL");
                        int customImageTimestampIndex = c.getColumnIndex("CUSTOM_IMAGE_TIMESTAMP");

                        do{
                            // CID 順に並んでいるため null の CID は先頭行にしか現れず、先頭行は確認済み
                            do {
                                // カテゴリ・大分類情報を初期化
                                contentsListItemList = new ArrayList<MGOnlineContentsListItem.TagGroup>();
                                // サブタグ
                                subTagsInfoList = new ArrayList<String>();
                                // PreviousContentsInfo
                                previousContentsInfoList = new ArrayList<String>();
                                // NextContentsInfo
                                nextContentsInfoList = new ArrayList<String>();
                            } while (c.isNull(0));
                            // コンテンツIDをカーソルから取得
                            contentsId = c.getString(0);
                            // 各サブテーブルからのカーソル
                            for (Cursor cursor : tagGroupCursorList){
                                // Column 1 of each side table is CID, after the autoincrement ID
                                // in column 0.
                                if (!cursor.isBeforeFirst() && !cursor.isAfterLast()){
                                    if(!cursor.isNull(1)) {
                                        String currentCid = cursor.getString(1);
                                        // The reader is consulted only while the side cursor's CID
                                        // is not beyond the current content ID; a later CID
                                        // belongs to a following row, so it is left for that row.
                                        if (contentsId != null && currentCid != null && contentsId.compareTo(currentCid) >= 0) {
                                            int cursorPosition = cursor.getPosition();
                                            ArrayList<MGOnlineContentsListItem.TagGroupInfo> taggGroupInfoList = contentListDatabaseManager.readTagGroupInfo(cursor, contentsId);
                                            // 内部にデータがない場合は、カーソルポジションを保存したタグに移動
                                            if (taggGroupInfoList.isEmpty()){
                                                cursor.moveToPosition(cursorPosition);
                                            }

                                            // The tag-group type is found from this cursor's index
                                            // in tagGroupCursorList, which was filled in
                                            // SLIM_CONFIG.TAG_GROUPS order.
                                            contentsListItemList.add(new MGOnlineContentsListItem.TagGroup(SLIM_CONFIG.TAG_GROUPS[tagGroupCursorList.indexOf(cursor)],
                                                    taggGroupInfoList));
                                        }
                                    }
                                }
                            }
                            // その他カーソルループ
                            if (!subCursor.isBeforeFirst() && !subCursor.isAfterLast()){
                                if(!subCursor.isNull(1)) {
                                    String currentCid = subCursor.getString(1);
                                    if (contentsId != null && currentCid != null && contentsId.compareTo(currentCid) >= 0) {
                                        subTagsInfoList = contentListDatabaseManager.readSubContentsInfo(subCursor, contentsId);
                                    }
                                }
                            }
                            // Unlike the tag and sub cursors, these two are handed to their
                            // readers without a prior moveToFirst or a CID check.
                            previousContentsInfoList = contentListDatabaseManager.readPreviousContentsInfo(previousCursor, contentsId);
                            nextContentsInfoList = contentListDatabaseManager.readNextContentsInfo(nextCursor, contentsId);
                            // カスタムイメージ情報があれば設定
                            if(!c.isNull(customImageUrlIndex) && !c.isNull(customImage2UrlIndex)
                                    && !c.isNull(customImageTimestampIndex)) {
                                customImage = null;
                                customImageUrl = c.getString(customImageUrlIndex);
                                customImage2Url = c.getString(customImage2UrlIndex);
                                customImageTimestamp = c.getString(customImageTimestampIndex);
                                Date customImageTimestampDate = null;
                                if(customImageTimestamp != null) {
                                    try {
                                        customImageTimestampDate = contentListDatabaseManager.timestampFormat.parse(customImageTimestamp);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Log.e("PUBLIS", "MGContentListDatabaseManage::getContentsList()"
                                                + " Timestmp format error: " + customImageTimestamp + ", exception: " + e);
                                    }
                                }
                                if(customImageUrl != null && customImage2Url != null && customImageTimestampDate != null) {
                                    customImage = new MGOnlineContentsListItem.CustomImageInfo(customImageUrl, customImage2Url, customImageTimestampDate);
                                }
                            }
                            else {
                                customImage = null;
                            }
                            // 保存
                            MGOnlineContentsListItem item = contentListDatabaseManager.createContentsListItem(c, contentsListItemList, customImage,
                                    subTagsInfoList, previousContentsInfoList, nextContentsInfoList, readLock, writeLock);
                            contentsList.put(item.contentsId, item);
                            loadedNum += 1;
                        }while(c.moveToNext());
                        db.setTransactionSuccessful();
                    }
                }
            }
            catch (SQLException e){
                e.printStackTrace();
            }
            finally {
                if (c != null) {
                    c.close();
                }
                if (subCursor != null) {
                    subCursor.close();
                }
                if (previousCursor != null) {
                    previousCursor.close();
                }
                if (nextCursor != null){
                    nextCursor.close();
                }
                for (Cursor tagGroupCursor : tagGroupCursorList) {
                    if (tagGroupCursor != null) {
                        tagGroupCursor.close();
                    }
                }
                db.endTransaction();
            }
        }
        finally {
            contentListDatabaseManager.unlockWrite();
        }
        return loadedNum;
    }
    public final ReentrantLock databaseLock = new ReentrantLock();

    /**
     * オフラインコンテンツリストの各アイテムの情報をデーターベースに書き出す
     * @return 書き出した場合はtrue、リストが空の場合はfalse。データーベースの更新に失敗した場合は例外を発生させる
     */
    public boolean saveContentsList(SQLiteDatabase db, List<MGOnlineContentsListItemForDBStore> list) {
        final int onceInsertCount = 20;
        final String tableName = contentListDatabaseManager.getWritableTableName();

        final int listSize = list.size();
        if (listSize < 1) {
            return false;
        }

        final int execCount = listSize / onceInsertCount; // 分割数
        final int remainder = listSize % onceInsertCount; // 余り
        // Number of leading items covered by full 20-row batches: 40 when there are 45 items.
        final int onceInsertCount2 = execCount * onceInsertCount;
        final ArrayList<SLIM_CONFIG.TagGroupType> validTagGroupList = new ArrayList<>();
        // Only tag groups whose tables already hold rows are passed on to insertContentsListItem.
        for (SLIM_CONFIG.TagGroupType group : SLIM_CONFIG.TAG_GROUPS) { // 有効なタググループ抽出
            long cnt = DatabaseUtils.queryNumEntries(db, contentListDatabaseManager.getTagGroupTableName(group));
            if (cnt > 0) {
                validTagGroupList.add(group);
            }
        }
        // The existing CIDs of the sub, previous and next tables are loaded once into maps, so the
        // per-row calls can look them up instead of querying each time.
        final HashMap<String, Boolean> subContentsList = new HashMap<>();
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
                for (int i = 0; i < onceInsertCount2; i++) {
                    MGOnlineContentsListItemForDBStore row = list.get(i);
                    // bindContentsListItem fills this row's parameters starting at paramsOffset
                    // and returns the offset for the next row in the same statement.
                    paramsOffset = contentListDatabaseManager.bindContentsListItem(stmt, row, paramsOffset);
                    SLIM_CONFIG.TagGroupType[] validTagGroups = validTagGroupList.toArray(new SLIM_CONFIG.TagGroupType[0]);
                    contentListDatabaseManager.insertContentsListItem(db, row, validTagGroups, previousContentsList, nextContentsList, subContentsList);
                    // After the 20th row of a batch (i % 20 == 19) the statement runs, and
                    // bindings and offset are reset for the next batch.
                    if (i % onceInsertCount == onceInsertCount - 1) {
                        stmt.execute();
                        stmt.clearBindings();
                        paramsOffset = 0;
                    }
                }
            } finally {
                stmt.close();
            }
        }
        if (remainder >= 1) {
            final int from = execCount * onceInsertCount;
            final int to = from + remainder;
            final List<MGOnlineContentsListItemForDBStore> remainingList = list.subList(from, to);

            // The last statement is built for exactly the remaining rows, so all its placeholders
            // are bound before execute.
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

    /**
     * Opens "publis_database.db" at schema version 1282. It is an inner class so that upgrade
     * steps can call the outer manager's row helpers and its contentsManager.
     */
    public class MGDatabaseHelper extends SQLiteOpenHelper {
        public final Context context;

        /**
         * Set by the first migrateResumePages call, so the later fall-through steps that call it
         * again return at once.
         */
        public boolean migrationDone = false;

        public MGDatabaseHelper(Context context) {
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
                if ( (!cursor.moveToFirst() || cursor.getCount() == 0)  // カーソルが空（＝系列毎のライブラリが無い）ならば
                        || (!cursor.isNull(0)   // ソートタイプがnullで無く、
                        && cursor.getInt(0) == Bookshelf.SortType.indexOf(Bookshelf.SortType.SERIAL_VOLUME)) ) { // ソートタイプがシリーズ順（＝既に更新済み）ならば、

                    // 更新をしない
                    return;
                }
            } finally {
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
            db.update("BOOKSHELF_INFO", cv, whereClause, whereArgs);
        }

        /**
         * Adds the four series columns to both content tables, each only if missing, so running it
         * twice is harmless; both tables must already exist for ALTER TABLE to work.
         */
        public final void addSerialColumns(SQLiteDatabase db) {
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

        /**
         * Rebuilds a content table without its obsolete columns: create a TMP_ copy with the kept
         * columns, copy the rows, drop the original and rename the copy. It runs only if at least
         * one obsolete column is still present.
         */
        public final void rebuildContentsTable(SQLiteDatabase db, String originalTableName){

            // 廃止したカラムを検出するため対象カラムを指定
            if(!hasColumn(db, originalTableName, "TAGS") && !hasColumn(db, originalTableName, "RATING") &&
                    !hasColumn(db, originalTableName, "SERIES") && !hasColumn(db, originalTableName, "VOLUME") &&
                    !hasColumn(db, originalTableName, "FREEPERIOD_START") && !hasColumn(db, originalTableName, "FREEPERIOD_END")
                ){
                // 廃止したカラムは存在しない
                return;
            }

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

        /**
         * Rebuilds DOWNLOAD_LIST the same create-copy-drop-rename way when any of the listed
         * columns remains; the new table has the same columns that onCreate gives DOWNLOAD_LIST.
         */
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

        /**
         * Rebuilds LAST_MODIFIED without JARLMD, keeping CID, DAILYLMD and RSSLMD.
         */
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
                while (cursor.moveToNext()) {
                    if (cursor.getString(1).equals(columnName)) {
                        found = true;
                        break;
                    }
                }
            }finally{
                cursor.close();
            }
            return found;
        }

        /**
         * Converts one content's bookmarks during an upgrade. They are deleted when the content
         * has no DOWNLOAD_LIST info. Versions 14 to 16 turn nativePage into an index counted back
         * from the end of the content. Versions 17 to 29 keep their page. Any other version leaves
         * the bookmarks alone.
         */
        public final void convertBookmarkPages(SQLiteDatabase db, int colorMode, ContentsInfo currentContentsInfo, String cid){
            ArrayList<BookMarkListItem> list = new ArrayList<>();
            // 対象コンテンツのしおりを取得
            queryBookMarks(db, list, cid);
            int page;
            for(BookMarkListItem item : list){
                if(currentContentsInfo == null){
                    // コンテンツ情報が無い場合はしおりを削除する
                    deleteBookMark(db, item);
                    continue;
                }
                switch (colorMode){
                    case 14:
                    case 15:
                    case 16:
                        // Reads the contents info that migrateResumePages set on contentsManager
                        // just before calling this method.
                        MGContentsManager contentsManager = MGDatabaseManager.this.contentsManager;
                        int nativePage = item.nativePage;
                        ContentsInfo contentsInfo = contentsManager.getCurrentContentsInfo();
                        if(contentsInfo == null){
                            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
                        }
                        int pageCount, index;
                        if(contentsInfo.isLookInside){
                            pageCount = contentsManager.getLookInsidePageCount();
                            // For a look-inside content, nativePage is shifted down by one before
                            // the subtraction.
                            nativePage--;
                        }else{
                            pageCount = contentsInfo.pageCount;
                        }
                        if(nativePage < 0){
                            index = 0;
                        }else{
                            // Worked example with 100 pages: nativePage 10 gives 100 - 10 - 1 =
                            // 89, nativePage 0 gives 99, and 150 exceeds the count so it also
                            // gives 99; a negative nativePage gives 0.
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
                    default:
                        // 対象外のしおりは何もしない
                        continue;
                }
                int format = item.pageFormat;
                // Format 0 pages are rescaled against the content's page count; the -1 format and
                // sub-index mark the bookmark as converted before it is saved back.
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

        /**
         * バージョン17の定義へ: 廃止したカラムを各テーブルから除く
         */
        public final void upgradeSchemaForVersion17(SQLiteDatabase db) {
            rebuildContentsTable(db, "CONTENTS_LIST");
            rebuildContentsTable(db, "CONTENTS_LIST2");
            rebuildDownloadList(db);
            rebuildLastModified(db);
        }

        /**
         * バージョン70の定義へ: 系列のカラムを追加し、系列毎の本棚を系列名毎の本棚にまとめる
         */
        public final void upgradeSchemaForVersion70(SQLiteDatabase db) {
            addSerialColumns(db);
            deleteEachSeriesShelves(db);
            updateSeriesSort(db);
            updateEachSeriesSort(db);
        }

        /**
         * 定期購読の情報を消す。次のコンテンツ一覧の更新で取り直す。
         */
        public final void refreshSubscriptionInfo(SQLiteDatabase db) {
            db.delete("PURCHASED_SUBSCRIPTION_INFO", null, null);
        }

        /**
         * 親コンテンツが一覧に無くなったコンテンツを一覧から消す
         */
        public final void removeOrphanedContents(SQLiteDatabase db, String table) {
            if (!tableExists(db, table) || !hasColumn(db, table, "PARENT_ID")) {
                return;
            }
            db.execSQL("DELETE FROM " + table + " WHERE PARENT_ID IS NOT NULL AND PARENT_ID <> 'PARENT_ID_NONE'"
                    + " AND PARENT_ID NOT IN (SELECT CID FROM " + table + ");");
        }

        /**
         * どちらのコンテンツ一覧にも無いコンテンツのダウンロード情報を消す
         */
        public final void removeOrphanedDownloads(SQLiteDatabase db) {
            db.execSQL("DELETE FROM DOWNLOAD_LIST WHERE " + notInContentLists(db) + ";");
        }

        /**
         * ダウンロード情報の無いコンテンツの本棚情報を消す
         */
        public final void removeOrphanedShelfContentInfo(SQLiteDatabase db) {
            db.execSQL("DELETE FROM SHELF_CONTENT_INFO WHERE CID NOT IN (SELECT CID FROM DOWNLOAD_LIST);");
        }

        /**
         * 無くなった本棚・コンテンツの本棚への登録を消す
         */
        public final void removeOrphanedBookshelfContents(SQLiteDatabase db) {
            db.execSQL("DELETE FROM BOOKSHELF_CONTENT_LIST WHERE UUID NOT IN (SELECT UUID FROM BOOKSHELF_INFO)"
                    + " OR CID NOT IN (SELECT CID FROM DOWNLOAD_LIST);");
        }

        /**
         * どちらのコンテンツ一覧にも無いコンテンツのタグを消す
         */
        public final void removeOrphanedTagGroups(SQLiteDatabase db) {
            String condition = notInContentLists(db);
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'TAG_GROUP_%';", null);
            try {
                while (cursor.moveToNext()) {
                    db.execSQL("DELETE FROM " + cursor.getString(0) + " WHERE " + condition + ";");
                }
            } finally {
                cursor.close();
            }
        }

        /** CID が(あるだけの)コンテンツ一覧テーブルのどれにも無いという条件 */
        public final String notInContentLists(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder("1");
            for (String table : new String[]{"CONTENTS_LIST", "CONTENTS_LIST2"}) {
                if (tableExists(db, table)) {
                    sb.append(" AND CID NOT IN (SELECT CID FROM ").append(table).append(")");
                }
            }
            return sb.toString();
        }

        /**
         * Creates the current schema in one transaction, so a failure leaves no partly created
         * tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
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

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * DBバージョンアップ時に呼び出されるコールバック
         * 
         * 移行元のバージョンから順にフォールスルーして最新の定義まで更新します。
         * 
         * @param db          SQLiteDatabaseのインスタンス
         * @param oldVersion  移行元のDBバージョン
         * @param newVersion  移行先のDBバージョン
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

          if (1282 <= oldVersion) {
              return;
          }

          db.beginTransaction();
          try {
		  switch(oldVersion){
			  case 13: {
				  db.execSQL("CREATE TABLE IF NOT EXISTS CONTENTS_LIST2 (CID text primary key, NAME text, NAME2 text, COVER_URL text, DESCRIPTION text, DESCRIPTION2 text, PRICE text, CURRENCY integer, PURCHASED integer, CVER text, TAGS text, SERIES text, VOLUME integer, AUTHOR text, AUTHOR2 text, RATING integer, GENRE text, PREVIEW text, PURCHASED_DAY text, FREEPERIOD_START text, FREEPERIOD_END text, LOOKINSIDE integer, SORTCODE integer, DELIVER_START text, PID text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO (UUID text primary key not null, NAME text not null, DESCRIPTION text, SORT_TYPE integer default 0);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_CONTENT_LIST (ID integer primary key autoincrement, UUID text not null, CID text not null);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS SHELF_CONTENT_INFO (CID text primary key, DOWNLOAD_DATE long, LAST_OPEN_DATE long, FINISH_READING integer default 0);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_STORE_FRONT (ID integer primary key autoincrement, CID text, STORE_FRONT text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_CONTENT_TYPE (ID integer primary key autoincrement, CID text, CONTENT_TYPE text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SERIES (ID integer primary key autoincrement, CID text, SERIES text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_GENRE (ID integer primary key autoincrement, CID text, GENRE text, SORT_CODE integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS TAG_GROUP_SORT50ON (ID integer primary key autoincrement, CID text, SORT50ON text, SORT_CODE integer);");
				  db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVER_START text;");
				  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PID text;");
				  db.execSQL("ALTER TABLE DOWNLOAD_LIST ADD DOWNLOADED_DATE text;");
				  db.execSQL("ALTER TABLE RESUME_PAGE ADD EX3 integer;");
				  // The old bookmark table is renamed, recreated with EX columns, and copied
				  // across with STARTLINE into EX1 and STARTWORD into EX2, leaving EX3 NULL.
				  db.execSQL("ALTER TABLE BOOKMARK_PAGE RENAME TO BOOKMARK_PAGE_OLD;");
				  db.execSQL("CREATE TABLE BOOKMARK_PAGE (BID text primary key, CID text, PAGE integer, EX1 integer, EX2 integer, EX3 integer, BOOKMARK_DESCRIPTION text, BOOKMARK_DATE text);");
				  db.execSQL("INSERT INTO BOOKMARK_PAGE (BID, CID, PAGE, EX1, EX2, BOOKMARK_DESCRIPTION, BOOKMARK_DATE) SELECT BID, CID, PAGE, STARTLINE, STARTWORD, BOOKMARK_DESCRIPTION, BOOKMARK_DATE FROM BOOKMARK_PAGE_OLD;");
				  db.execSQL("DROP TABLE BOOKMARK_PAGE_OLD;");
			  }
			  case 14: {
				  if (!hasColumn(db, "CONTENTS_LIST", "AVAILABLE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD AVAILABLE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "AVAILABLE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD AVAILABLE integer;");
				  }
			  }
			  case 15: {
				  db.execSQL("CREATE TABLE IF NOT EXISTS BOOKSHELF_INFO_CHANGED (UUID text primary key not null, CHANGED integer default 1);");
				  if (!hasColumn(db, "SHELF_CONTENT_INFO", "CHANGED")) {
					  db.execSQL("ALTER TABLE SHELF_CONTENT_INFO ADD CHANGED integer default 1;");
				  }
				  // Both content lists are emptied here and again in several later steps.
				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");
			  }
			  case 16: {
				  // Called from both the 16 and the 17-29 steps, but migrationDone lets only the
				  // first call run; it gets the original oldVersion, so the conversion matches the
				  // source schema.
				  migrateResumePages(db, oldVersion);
				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");
			  }
			  case 17: case 18: case 19: case 20: case 21: case 22: case 23:
			  case 24: case 25: case 26: case 27: case 28: case 29: {
				  migrateResumePages(db, oldVersion);
				  upgradeSchemaForVersion17(db);
				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");
			  }
			  case 30: case 31: case 32: case 33: case 34:
			  case 35: case 36: case 37: case 38: case 39: {
				  if (!hasColumn(db, "CONTENTS_LIST", "CONTENT_FORMAT")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD CONTENT_FORMAT integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "CONTENT_FORMAT")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CONTENT_FORMAT integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST", "V1PAGE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD V1PAGE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "V1PAGE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD V1PAGE integer;");
				  }
				  if (!hasColumn(db, "BOOKSHELF_INFO", "SHELF_TYPE")) {
					  db.execSQL("ALTER TABLE BOOKSHELF_INFO ADD SHELF_TYPE integer;");
				  }

				  // The first shelf becomes ALL_SHELF before migrateBookshelfSeries inserts the
				  // series shelf right after that first shelf.
				  migrateBookshelfType(db);

				  migrateBookshelfSeries(db);

				  db.execSQL("DELETE FROM CONTENTS_LIST;");
				  db.execSQL("DELETE FROM CONTENTS_LIST2;");

				  // After truncateBookMarkTime changes the items, replaceBookmarks rewrites the
				  // table only if some item no longer matches its stored row.
				  ArrayList<BookMarkListItem> bookMarkListItems = new ArrayList<>();
				  int result = MGDatabaseManager.this.queryBookMarks(db, bookMarkListItems, null);
				  if (result != 0) {
					  for (BookMarkListItem item: bookMarkListItems) {
						  ViewerUtil.truncateBookMarkTime(item);
					  }
					  MGDatabaseManager.this.replaceBookmarks(db, bookMarkListItems);
				  }
			  }
			  case 40: case 41: case 42: case 43: case 44:
			  case 45: case 46: case 47: case 48: case 49: {
				  // migrateBookshelfSeries returns while any series or each-series shelf exists.
				  // After upgradeSchemaForVersion70 removes the each-series shelves, a later step
				  // can therefore insert the series shelf, and further calls return at once.
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "COVER_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD COVER_TIMESTAMP integer default 0;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "COVER_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COVER_TIMESTAMP integer default 0;");
				  }

				  // Created here with only COVER_TIMESTAMP; the 130-134 step adds the two
				  // custom-image timestamp columns with default 0.
				  db.execSQL("CREATE TABLE IF NOT EXISTS DOWNLOADED_COVER_TIMESTAMP (CID text primary key, COVER_TIMESTAMP integer);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS SUB_CONTENTS_INFO (ID integer primary key autoincrement, CID text, SUB_CONTENT_ID text);");

				  if (!hasColumn(db, "CONTENTS_LIST", "PARENT_ID")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PARENT_ID text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "PARENT_ID")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PARENT_ID text;");
				  }

				  if (!hasColumn(db, "CONTENTS_LIST", "PURCHASED_IN_EXT_STORE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PURCHASED_IN_EXT_STORE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "PURCHASED_IN_EXT_STORE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PURCHASED_IN_EXT_STORE integer;");
				  }
			  }
			  case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59:
			  case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68: case 69: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 70: case 71: case 72: case 73: case 74: case 75: case 76: case 77: case 78: case 79:
			  case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87: case 88: case 89: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  upgradeSchemaForVersion70(db);
				  db.execSQL("CREATE TABLE IF NOT EXISTS PREVIOUS_CONTENTS_INFO (ID integer primary key autoincrement, CID text, PREVIOUS_CONTENT_ID text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS NEXT_CONTENTS_INFO (ID integer primary key autoincrement, CID text, NEXT_CONTENT_ID text);");
			  }
			  case 90: case 91: case 92: case 93: case 94: case 95: case 96: case 97: case 98: case 99:
			  case 100: case 101: case 102: case 103: case 104: case 105: case 106: case 107: case 108: case 109: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 110: case 111: case 112: case 113: case 114: case 115: case 116: case 117: case 118: case 119:
			  case 120: case 121: case 122: case 123: case 124: case 125: case 126: case 127: case 128: case 129: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "ITUNES_PRODUCT_TYPE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD ITUNES_PRODUCT_TYPE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "ITUNES_PRODUCT_TYPE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD ITUNES_PRODUCT_TYPE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST", "DELIVERED_BY_SUBSCRIPTION")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD DELIVERED_BY_SUBSCRIPTION integer default 0;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "DELIVERED_BY_SUBSCRIPTION")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD DELIVERED_BY_SUBSCRIPTION integer default 0;");
				  }
				  // Created without IS_HOLD_ACCOUNT, which the 1241 step adds.
				  db.execSQL("CREATE TABLE IF NOT EXISTS PURCHASED_SUBSCRIPTION_INFO (CID text primary key, START_DATE text, EXPIRE_DATE text);");
				  refreshSubscriptionInfo(db);
			  }
			  case 130: case 131: case 132: case 133: case 134: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "CUSTOM_IMAGE2_URL")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD CUSTOM_IMAGE2_URL text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "CUSTOM_IMAGE2_URL")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD CUSTOM_IMAGE2_URL text;");
				  }
				  if (!hasColumn(db, "DOWNLOADED_COVER_TIMESTAMP", "CUSTOM_IMAGE_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE DOWNLOADED_COVER_TIMESTAMP ADD CUSTOM_IMAGE_TIMESTAMP integer default 0;");
				  }
				  if (!hasColumn(db, "DOWNLOADED_COVER_TIMESTAMP", "CUSTOM_IMAGE2_TIMESTAMP")) {
					  db.execSQL("ALTER TABLE DOWNLOADED_COVER_TIMESTAMP ADD CUSTOM_IMAGE2_TIMESTAMP integer default 0;");
				  }
				  refreshSubscriptionInfo(db);
			  }
			  case 135: case 136: case 137: case 138: case 139: case 140: case 141: case 142:
			  case 143: case 144: case 145: case 146: case 147: case 148: case 149: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  db.execSQL("DROP TABLE IF EXISTS APPDATA;");
				  // 未購入のコンテンツ情報を削除する
				  String[] notPurchased = {String.valueOf(0)};
				  db.delete("CONTENTS_LIST", "PURCHASED = ? ", notPurchased);
				  db.delete("CONTENTS_LIST2", "PURCHASED = ? ", notPurchased);
				  removeOrphanedContents(db, "CONTENTS_LIST");
				  removeOrphanedContents(db, "CONTENTS_LIST2");
				  removeOrphanedDownloads(db);
				  removeOrphanedShelfContentInfo(db);
				  removeOrphanedBookshelfContents(db);
				  removeOrphanedTagGroups(db);
			  }
			  case 1000: case 1001: case 1002: case 1003: case 1004: case 1005: case 1006: case 1007: case 1008: case 1009:
			  case 1010: case 1011: case 1012: case 1013: case 1014: case 1015: case 1016: case 1017: case 1018: case 1019: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1020: case 1021: case 1022: case 1023: case 1024: case 1025: case 1026: case 1027: case 1028: case 1029:
			  case 1030: case 1031: case 1032: case 1033: case 1034: case 1035: case 1036: case 1037: case 1038: case 1039: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "COIN_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD COIN_PRICE text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "COIN_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD COIN_PRICE text;");
				  }

				  db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_EPISODE_SETTING (WORK_ID_TOKEN text primary key, START_DATE text, START_EPISODE integer, CURRENT_DOWNLOADABLE_EPISODE text, DELIVERY_STATE text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_EPISODE_SERIES (INDIVIDUAL_SEQUENTIAL_DELIVERY_ID text primary key, WORK_ID_TOKEN text, TITLE text, LATEST_SERIES_EPISODE integer, COVER_URL text);");
				  db.execSQL("CREATE TABLE IF NOT EXISTS READ_RSS_GUID_LIST (CID integer primary key autoincrement, GUID text);");
				  if (!hasColumn(db, "CONTENTS_LIST", "PPV_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD PPV_PRICE text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST", "EPISODE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD EPISODE integer;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "PPV_PRICE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD PPV_PRICE text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "EPISODE")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD EPISODE integer;");
				  }
				  db.execSQL("CREATE TABLE IF NOT EXISTS LAST_READ_CONTENTS (WORK_ID text not null ,CONTENT_KIND text not null ,CONTENT_ID text not null ,IS_LAST_PAGE bool not null ,NEXT_CONTENT_ID text ,primary key (WORK_ID,CONTENT_KIND));");
			  }
			  case 1040: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "READING_BONUS_COIN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD READING_BONUS_COIN text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "READING_BONUS_COIN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD READING_BONUS_COIN text;");
				  }
			  }
			  case 1041: case 1042: case 1043: case 1044: case 1045: case 1046: case 1047: case 1048: case 1049:
			  case 1050: case 1051: case 1052: case 1053: case 1054: case 1055: case 1056: case 1057: case 1058: case 1059: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1060: case 1061: case 1062: case 1063: case 1064: case 1065: case 1066: case 1067: case 1068: case 1069:
			  case 1070: case 1071: case 1072: case 1073: case 1074: case 1075: case 1076: case 1077: case 1078: case 1079: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1080: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "CONTENTS_LIST", "WORK_ID_TOKEN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST ADD WORK_ID_TOKEN text;");
				  }
				  if (!hasColumn(db, "CONTENTS_LIST2", "WORK_ID_TOKEN")) {
					  db.execSQL("ALTER TABLE CONTENTS_LIST2 ADD WORK_ID_TOKEN text;");
				  }
			  }
			  case 1081: case 1082: case 1083: case 1084: case 1085: case 1086: case 1087: case 1088: case 1089:
			  case 1090: case 1091: case 1092: case 1093: case 1094: case 1095: case 1096: case 1097: case 1098: case 1099: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1100: case 1101: case 1102: case 1103: case 1104: case 1105: case 1106: case 1107: case 1108: case 1109:
			  case 1110: case 1111: case 1112: case 1113: case 1114: case 1115: case 1116: case 1117: case 1118: case 1119: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // The content-list manager runs its own upgrade on the same database, inside
				  // this transaction.
				  MGDatabaseManager.this.contentListDatabaseManager.onUpgrade(db, oldVersion);
			  }
			  case 1200: case 1201: case 1202: case 1203: case 1204: case 1205: case 1206: case 1207: case 1208: case 1209:
			  case 1210: case 1211: case 1212: case 1213: case 1214: case 1215: case 1216: case 1217: case 1218: case 1219:
			  case 1220: case 1221: case 1222: case 1223: case 1224: case 1225: case 1226: case 1227: case 1228: case 1229:
			  case 1230: case 1231: case 1232: case 1233: case 1234: case 1235: case 1236: case 1237: case 1238: case 1239: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1240: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "ALREADY_READ_CONTENTS_LIST", "WORK_ID")) {
					  db.execSQL("ALTER TABLE ALREADY_READ_CONTENTS_LIST ADD WORK_ID text;");
				  }
			  }
			  case 1241: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  if (!hasColumn(db, "PURCHASED_SUBSCRIPTION_INFO", "IS_HOLD_ACCOUNT")) {
					  db.execSQL("ALTER TABLE PURCHASED_SUBSCRIPTION_INFO ADD IS_HOLD_ACCOUNT text;");
				  }
			  }
			  case 1242: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1243: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // Created without the rental dates, which the 1244 step adds.
				  db.execSQL("CREATE TABLE IF NOT EXISTS RENTAL_OF_CONTENTS_LIST_USING_COIN (CID text primary key, WORK_ID text, PPV_RENTAL_RIGHTS_ID integer);");
			  }
			  case 1244: {
				  if (!hasColumn(db, "RENTAL_OF_CONTENTS_LIST_USING_COIN", "RENTAL_START_DATE")) {
					  db.execSQL("ALTER TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN ADD RENTAL_START_DATE text;");
				  }
				  if (!hasColumn(db, "RENTAL_OF_CONTENTS_LIST_USING_COIN", "RENTAL_STOP_DATE")) {
					  db.execSQL("ALTER TABLE RENTAL_OF_CONTENTS_LIST_USING_COIN ADD RENTAL_STOP_DATE text;");
				  }
			  }
			  case 1245: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // フォントファイルをフォント用ディレクトリへ移動する
				  String fromFile = DownloadFont.gothicFontFile;
				  File from = new File(fromFile);
				  // The font file is moved only if it exists at its old path.
				  if(from.exists()){
					  File toDir = DownloadFont.getFontDir(context);
					  File to = new File(toDir, "libOTFShinGo.otf.enc");
					  from.renameTo(to);
				  }
				  // 旧設定のフォント名を設定値へ移行する
				  Object font = Config.getInstance().getWithDefault("fontname", null);
				  // "Serif" is stored as 1 and "Sansserif" as 2; any other string name is stored
				  // as 0.
				  if (font != null && font instanceof String) {
					  String fname = (String) font;
					  PublisPreferenceManager spman = PublisPreferenceManager.getInstance();
					  if(fname.equals("Serif")){
						  spman.set(R.string.setting_key_font, 1);
					  }else if(fname.equals("Sansserif")){
						  spman.set(R.string.setting_key_font, 2);
					  }else {
						  spman.set(R.string.setting_key_font, 0);
					  }
				  }
			  }
			  case 1246: case 1247: case 1248: case 1249: case 1250: case 1251: case 1252: case 1253: case 1254: case 1255:
			  case 1256: case 1257: case 1258: case 1259: case 1260: case 1261: case 1262: case 1263: case 1264: case 1265:
			  case 1266: case 1267: case 1268: case 1269: case 1270: case 1271: case 1272: case 1273: case 1274: case 1275:
			  case 1276: case 1277: case 1278: case 1279: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
			  }
			  case 1280: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // apply writes the flag asynchronously, and it is not part of the database
				  // transaction, so a later rollback of the upgrade does not undo it.
				  SharedPreferences sharedPreferences = MGDatabaseManager.this.appContext.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE);
				  SharedPreferences.Editor edit = sharedPreferences.edit();
				  edit.putBoolean("IS_FORCE_GET_FCM_TOKEN", true);
				  edit.apply();
			  }
			  case 1281: {
				  migrateBookshelfSeries(db);
				  MGConnectionManager.resetState();
				  // Config に保存していた値を DB へ移行する
				  Integer processState = Config.getInstance().getInteger("AccountAuthProcessMediatorState",
						  AccountAuthEventObserver.ProcessState.FINISHED_SIGNOUT_PROCESS.ordinal());
				  MGDatabaseManager.this.savePreferenceString("AccountAuthProcessMediatorState", String.valueOf(processState));
				  Integer lastNotifyId = Config.getInstance().getInteger("LAST_NOTIFY_ID", 1);
				  MGDatabaseManager.this.savePreferenceString("LAST_NOTIFY_ID", String.valueOf(lastNotifyId));
				  Config config = Config.getInstance();
				  ArrayList notifications = null;
				  try {
					  // A notification list stored under a different type leaves notifications
					  // null, so no set is written.
					  notifications = (ArrayList) config.getWithDefault("MGDownloadService.NOTIFICATIONS_KEY", null);
				  } catch (ClassCastException e) {
					  // 想定外の型で保存されている場合は移行しない
				  }
				  if (notifications != null) {
					  HashSet<String> notificationIds = new HashSet<>();
					  for (Integer notificationId : (ArrayList<Integer>) notifications) {
						  notificationIds.add(String.valueOf(notificationId));
					  }
					  MGDatabaseManager.this.savePreferenceStringSet("MGDownloadService.NOTIFICATIONS_KEY", notificationIds);
				  }
				  // Ends the fall-through; nothing beyond 1281 is run.
				  break;
			  }
			  // Throwing here skips setTransactionSuccessful, so endTransaction discards all steps
			  // already run.
			  default: {
				  Log.e("PUBLIS", "MGDatabaseManager:onUpgrade() this database version is nothing.");
				  String message = "Database migration process is missing version " + oldVersion + " .";
				  RuntimeException runtimeException = new RuntimeException(message);
				  runtimeException.printStackTrace();
				  throw runtimeException;
			  }
		  }

		  db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
	}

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
            if (contentsInfo == null) {
                deleteResumePage(currentDb, contentId);
                return;
            }
            if (contentId.endsWith("_lookinside") && !contentsInfo.isLookInside) {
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
                        working_position = MGContentsManager.convertPageIndex(working_page, contentsInfo.pageCount);
                        working_page = -1;
                    }
                    break;
                default: break;
            }
            saveResumePageData(currentDb, contentId,
                    new ResumePageData(working_page, working_position, -1, -1, doc));
        }

        /**
         * Copies every APPDATA row with a non-NULL key and value into this manager's preferences,
         * then deletes the rows and commits; an empty table returns without changes. The second
         * close in finally is harmless after the first.
         */
        public final void migrateAppData(SQLiteDatabase db) {
            android.database.Cursor c = db.rawQuery("SELECT * FROM APPDATA", null);
            try {
                c.moveToFirst();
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
                    if (key != null && value != null) {
                        editor.putString(key, value);
                    }
                } while (c.moveToNext());
                c.close();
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
            if (migrationDone) {
                return;
            }
            migrationDone = true;
            if (!hasColumn(db, "RESUME_PAGE", "PAGEREF")) {
                db.execSQL("ALTER TABLE RESUME_PAGE ADD PAGEREF text;");
            }
            if (!hasColumn(db, "BOOKMARK_PAGE", "PAGEREF")) {
                db.execSQL("ALTER TABLE BOOKMARK_PAGE ADD PAGEREF text;");
            }
            List<String> contentIds = new ArrayList<>();
            Cursor cursor = db.rawQuery(new String("SELECT CID FROM RESUME_PAGE"), null);
            try {
                if (cursor.getCount() <= 0) {
                    // A null list marks an empty RESUME_PAGE, so no conversion happens.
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
                    if (rpd.extra3 == -1) {
                        nullOrEmptyData = rpd.pageRef == null || rpd.pageRef.length() == 0;
                    }
                    // 変換済みのレコードはスキップする
                    if (!nullOrEmptyData) {
                        continue;
                    }
                    // The "_lookinside" suffix is removed so look-inside records find their base
                    // content's DOWNLOAD_LIST entry.
                    ContentsInfo contentsInfo = readContentsInfo(db, contentId.replaceAll("_lookinside", ""));
                    contentsManager.setCurrentContentsInfo(contentsInfo);
                    updateResumePageData(db, oldVersion, contentsInfo, rpd, contentId);
                    if (bookmarks.contains(contentId)) {
                        convertBookmarkPages(db, oldVersion, contentsInfo, contentId);
                    }
                }
            }
            finally {
                contentsManager.setCurrentContentsInfo(null);
            }
        }

        /**
         * Ensures the first row the query returns is an ALL_SHELF and every other shelf is a
         * MY_SHELF. It does nothing when the table is empty or that first shelf is already
         * ALL_SHELF.
         */
        public final void migrateBookshelfType(SQLiteDatabase db) {
            // 先頭の本棚がすでにALL_SHELFであればマイグレーション不要
            String firstShelfUuid;
            Cursor c = db.rawQuery("SELECT UUID, SHELF_TYPE FROM BOOKSHELF_INFO", null);
            try {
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
            db.update("BOOKSHELF_INFO", values, whereClause, whereArgs);

            // それ以外の本棚をMY_SHELFにする
            int myShelfType = Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.MY_SHELF);
            // The same ContentValues is reused; only SHELF_TYPE changes, and the where clause
            // flips to "every other UUID".
            values.put("SHELF_TYPE", myShelfType);
            whereClause = "UUID <> ?";
            db.update("BOOKSHELF_INFO", values, whereClause, whereArgs);
        }

        /**
         * 全巻コレクション本棚が無ければ、先頭の本棚の次に作成する
         * @param db このヘルパーが管理するDBのクライアント
         */
        public final void migrateBookshelfSeries(SQLiteDatabase db) {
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
                    if (c.getInt(4) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.SERIES_SHELF)) {
                        return; // already has SERIES SHELF
                    }
                    if (c.getInt(4) == Bookshelf.ShelfType.indexOf(Bookshelf.ShelfType.EACH_SERIES_SHELF)) {
                        return; // already has EACH_SERIES SHELF
                    }
                } while (c.moveToNext());

                // Deleting everything and reinserting is how the new shelf is placed between the
                // first and second rows.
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
            values.put("UUID", newUuid);
            values.put("CHANGED", 0);
            db.insert("BOOKSHELF_INFO_CHANGED", null, values);
        }
    }
}
