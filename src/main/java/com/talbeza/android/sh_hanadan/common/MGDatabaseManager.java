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

public class MGDatabaseManager {
    public final Context appContext;
    public volatile MGDatabaseHelper databaseHelper;
    public final Handler handler;
    public final ReentrantLock lock = new ReentrantLock();
    public volatile int activeCount = 0;

    // 利用中でなければDBヘルパーを閉じる
    public final Runnable closeIfIdle = new Runnable() {
        @Override
        public void run() {
            MGDatabaseManager manager = MGDatabaseManager.this;
            manager.lock.lock();
            try {
                if (manager.databaseHelper != null && manager.activeCount == 0) {
                    manager.databaseHelper.close();
                    // The field is cleared under the same lock, so later code sees null rather
                    // than a closed helper.
                    manager.databaseHelper = null;
                }
            } finally {
                manager.lock.unlock();
            }
        }
    };

    public MGDatabaseManager(Context context) {
        this.appContext = context;
        HandlerThread dbThread = new HandlerThread("DbMgrHandler", Process.THREAD_PRIORITY_FOREGROUND);
        // This sets the Java thread priority to 10, the maximum. It is separate from the process
        // priority passed to the constructor.
        dbThread.setPriority(10);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        dbThread.start();
        this.handler = new Handler(dbThread.getLooper());

        contentListDatabaseManager = new MGContentListDatabaseManager(context, 1282, "com.talbeza.android.sh_hanadan.MGDatabaseManager");
    }

    /**
     * The same format writes DOWNLOADED_DATE in saveContentsInfo and parses it in
     * readContentsList, so both sides agree on the text form.
     */
    public final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;

    public static final String[] CONTENT_LIST_COLUMNS = {
            "WORK_ID",
            "CONTENT_KIND",
            "CONTENT_ID",
            "IS_LAST_PAGE",
            "NEXT_CONTENT_ID"
    };

    public final MGContentListDatabaseManager contentListDatabaseManager;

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
            db.beginTransaction();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT CID,LOOKINSIDE,CVER FROM DOWNLOAD_LIST;", null);
                if (c.moveToFirst()) {
                    // These indexes follow the order of the SELECT list above. Reordering that
                    // list means changing these too.
                    int cidColumn = 0;
                    int lookInsideColumn = 1;
                    int cverColumn = 2;
                    do {
                        // A NULL CID is stored under a null key. A later row with the same CID
                        // replaces the earlier entry, but status still counts both, so the return
                        // value can exceed the map size.
                        String cid = c.isNull(cidColumn) ? (String)null : c.getString(cidColumn);
                        int tmpLookInside = c.isNull(lookInsideColumn) ? 0 : c.getInt(lookInsideColumn);
                        boolean tmpIsLookInside = (0 != tmpLookInside);
                        // A NULL CVER is read as version "1.0.0", and a NULL LOOKINSIDE as false.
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
     * Returns targetColumn for sId as a string, or null when sId is null or neither table holds a
     * non-NULL value.
     */
    public String queryCoverValue(String sId, String targetColumn){
        String result = null;
        Cursor curLocal = null;

        contentListDatabaseManager.acquireDatabase();

        try{
            if(sId != null) {
                curLocal = contentListDatabaseManager.queryColumn(contentListDatabaseManager.getPrimaryTable(), sId, targetColumn);
                if (curLocal != null) {
                    curLocal.moveToFirst();
                    // A NULL value in the primary table makes the lookup retry the same column in
                    // the fallback table.
                    if (curLocal.isNull(0)) {
                        // 値がnullの場合はもう一方のテーブルから読み直す
                        curLocal.close();
                        curLocal = contentListDatabaseManager.queryColumn(contentListDatabaseManager.getFallbackTable(), sId, targetColumn);
                    }
                } else {
                    // When the primary query gives no cursor, the fallback table is queried
                    // instead.
                    curLocal = contentListDatabaseManager.queryColumn(contentListDatabaseManager.getFallbackTable(), sId, targetColumn);
                }
            }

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
     * Returns the first row's value of column from table. It is a String when isSelectStr is true,
     * otherwise a Double, and null when there are no rows or the value is NULL. The query string
     * is built directly from column and table.
     */
    public final Object queryScalar(String column, String table, String whereClause, String[] whereArgs, boolean isSelectStr) {
        this.acquireDatabase();
        SQLiteDatabase db = this.getReadableDatabase();
        Object ret = null;
        try {
            db.beginTransaction();
            String sql = "SELECT " + column + " FROM " + table;
            Cursor cursor = db.rawQuery(sql, null);
            try {
                cursor.moveToFirst();
                // getCount is checked first, because an empty cursor has no row for isNull to
                // read.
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
            // The transaction is never marked successful, so ending it rolls back. Only a read
            // happens inside it.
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
        values.put("CID", contents.cid);
        values.put("NAME", contents.name);
        values.put("FORMAT", Integer.valueOf(contents.format));
        values.put("PAGE_NUM", Integer.valueOf(contents.pageNum));
        values.put("SCROLL_MODE", Integer.valueOf(contents.scrollMode));
        values.put("IMG_FNAME", contents.imgFileName);
        values.put("IMG_SUFFIX", contents.imgSuffix);
        values.put("TEXT_SUFFIX", contents.textSuffix);
        values.put("COVER_TYPE", Integer.valueOf(contents.coverType));
        values.put("M_IMG_W", Integer.valueOf(contents.mImgW));
        values.put("M_IMG_H", Integer.valueOf(contents.mImgH));
        values.put("L_IMG_W", Integer.valueOf(contents.lImgW));
        values.put("L_IMG_H", Integer.valueOf(contents.lImgH));
        values.put("CVER", contents.version);
        int i;
        String str;
        // The list columns are written as a marker plus comma-joined entries, e.g. languages [ja,
        // en] become "MULTI,ja,en". A flag set with an empty list stores only the marker, which
        // readContentsList reads back as the flag being off. Entries must not contain commas,
        // since the reader splits on them.
        if (contents.isMulti) {
            str = "MULTI";
            for (i = 0; i < contents.languages.size(); ++i) {
                str += "," + contents.languages.get(i);
            }
        } else {
            str = "DEFAULT";
        }

        values.put("LANGUAGE", str);
        if (contents.isIndexViewEnabled) {
            str = "ENABLE";
            for (i = 0; i < contents.indexViews.size(); ++i) {
                str += "," + contents.indexViews.get(i);
            }
        } else {
            str = "DISABLE";
        }

        values.put("INDEXVIEW", str);
        values.put("JSON_SUFFIX", contents.jsonSuffix);
        if (contents.isDailyPage) {
            str = "DAILY";
            for (i = 0; i < contents.dailyPages.size(); ++i) {
                str += "," + contents.dailyPages.get(i);
            }
        } else {
            str = "NONE";
        }

        values.put("DAILYPAGE", str);
        //DailyIndex保存
        if (!contents.isDailyPage || contents.dailyIndexes == null || contents.dailyIndexes.size() <= 0) {
            str = "NONE";
        } else {
            str = "DAILY";

            for (int i2 = 0; i2 < contents.dailyIndexes.size(); ++i2) {
                str += "," + contents.dailyIndexes.get(i2);
            }
        }
        values.put("DAILYINDEX", str);
        values.put("ORIENTATION", Integer.valueOf(contents.orientation));

        int liInt = (contents.lookInside) ? 1 : 0;
        values.put("LOOKINSIDE", liInt);

        values.put("PERMISSION_HEAD", Integer.valueOf(contents.permissionHead));
        values.put("PERMISSION_TAIL", Integer.valueOf(contents.permissionTail));
        values.put("DOWNLOADED_DATE", this.dateFormat.format(contents.downloadedDate));

        // Upsert keyed on CID. It updates the existing row and inserts only when no row matched.
        // It returns false only when that insert fails. The caller supplies db and owns any
        // transaction around it.
        if (0 == db.update("DOWNLOAD_LIST", values, "CID=?", new String[]{contents.cid})) {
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
                // Each list column stores a marker token followed by comma-joined entries. Only
                // tokens after index 0 are read, and any such token switches the flag on. For
                // example, "INDEXVIEW" = "ENABLE,3,7" gives indexViewList [3, 7] and
                // isEnableIndexView true.
                ArrayList<String> languageList = null;
                ArrayList<Integer> indexViewList = null;
                ArrayList<Integer> dailyPageList = null;
                ArrayList<Integer> dailyIndexList = null;
                boolean isMulti = false;
                boolean isEnableIndexView = false;
                boolean isDailyPage = false;

                // Columns are looked up by name, so the column order of SELECT * does not matter
                // here.
                index = cursor.getColumnIndex("CID");

                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cId = str;

                index = cursor.getColumnIndex("NAME");
                str = cursor.isNull(index) ? null : cursor.getString(index);
                final String cName = str;

                index = cursor.getColumnIndex("FORMAT");
                final int cFormat = (cursor.isNull(index)) ? 0 : cursor.getInt(index);

                index = cursor.getColumnIndex("PAGE_NUM");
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
                            // Tokens after the marker must be integers, or Integer.valueOf throws
                            // NumberFormatException.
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
                // A NULL permission reads as -1, unlike the other numeric columns, which default
                // to 0.
                final int permissionHead = (cursor.isNull(index))?-1:(int)cursor.getInt(index);
                index = cursor.getColumnIndex("PERMISSION_TAIL");
                final int permissionTail = (cursor.isNull(index))?-1:(int)cursor.getInt(index);

                index = cursor.getColumnIndex("DOWNLOADED_DATE");
                // A NULL or unparsable DOWNLOADED_DATE falls back to the epoch, Date(0).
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

                backInfo.lookInside = (lookInside);
                backInfo.permissionHead = permissionHead;
                backInfo.permissionTail = permissionTail;

                contentsList.add(backInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // This returns the list size, not the number of rows added, so entries already in
        // contentsList are counted too. readContentsInfo and getContentsInfo pass a fresh list and
        // take element 0.
        return contentsList.size();
    }

    /**
     * Upsert into DOWNLOADED_COVER_TIMESTAMP keyed on CID. The update touches only
     * COVER_TIMESTAMP, so the other timestamp columns of an existing row are kept.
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
        // Reads without a transaction. A null sId loads all rows of DOWNLOAD_LIST.
        this.acquireDatabase();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            return readContentsList(db, contentsList, sId);
        } finally {
            this.releaseDatabase();
        }
    }

    /**
     * Same upsert as saveCoverTimestamp, writing only CUSTOM_IMAGE2_TIMESTAMP.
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
        // Here a null or empty sId returns null without a query. In readContentsList a null sId
        // means every row.
        if (sId == null || sId.length() == 0)
            return null;

        ArrayList<ContentsInfo> backList = new ArrayList<ContentsInfo>();
        int count = readContentsList(db, backList, sId);
        return count > 0 ? backList.get(0) : null;
    }

    /**
     * Same upsert as saveCoverTimestamp, writing only CUSTOM_IMAGE_TIMESTAMP.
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
            // Returns the first row for sId, or null when there is none. A null sId loads every
            // row and still returns the first.
            int count = this.loadContentsList(backList, sId);
            return count > 0 ? backList.get(0) : null;
        } finally {
            this.releaseDatabase();
        }
    }
}
