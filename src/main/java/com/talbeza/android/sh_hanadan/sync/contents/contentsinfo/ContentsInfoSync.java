/*
 * Synchronizes per-content reading state (shelf dates and finish flags, resume positions,
 * bookmarks and bookmark numbers) between the local SQLite database and a server.
 * buildContentsInfoData turns shelf rows into a ContentsInfoJsonData for upload, and
 * pushContentsInfo posts an already serialized form of it. pullContentsInfo asks for changes since
 * the saved CONTENTS_INFO_LAST_SYNC_DATE, and sync applies a successful pull through
 * applyContentsInfoData, which writes in four transactions and then stores the server timestamp
 * for the next pull. A result code that maps to -5 starts re-authentication through the account
 * manager, and a runner on a new thread repeats the same request, bounded by authRetryCount, which
 * push and pull share. initialize must run before the network or database methods, because they
 * read the fields it sets.
 */
package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents.SyncListener;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.BookmarkInfo;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentsInfoSync implements SyncTargetContents.SyncTargetContentsChild {
    /** タスクのキャンセル判定 */
    public volatile MGTaskManager.Cancellable cancellable;

    /** DB管理オブジェクト */
    public volatile MGDatabaseManager databaseManager;
    public volatile MGPurchaseContentsManager purchaseContentsManager;

    public volatile MGAccountManager accountManager;  // アカウント関連の管理
    /**
     * An empty device ID makes push and pull skip the network and act on result code "100"
     * instead.
     */
    public volatile String deviceId;       // デバイスID
    public volatile String appId;          // アプリID
    public volatile String appVersion;     // アプリバージョン

    /**
     * Consecutive re-auth attempts, shared by push and pull on this instance. It is reset to 0
     * when a retry gives up and by ResetAuthRetrySyncListener and ResetAuthRetryUploadListener.
     * A failed auth stops retrying once the count reaches 3.
     */
    public volatile int authRetryCount = 0;
    public final ContentsInfoSyncConnect connect = new ContentsInfoSyncConnect();

    /**
     * Call before sync, push or pull: they call deviceId.length() and databaseManager methods,
     * which throw NullPointerException if these fields were never set.
     */
    public void initialize(MGPurchaseContentsManager content, MGDatabaseManager db, MGAccountManager account,
                           String deviceId, String appId, String appVersion) {
        this.databaseManager = db;
        this.purchaseContentsManager = content;
        this.accountManager = account;
        this.deviceId = deviceId;
        this.appId = appId;
        this.appVersion = appVersion;
    }

    /**
     * Pulls, then maps the outcome to a SyncListener result: a failed pull gives
     * RESULT_NG_WITH_NETWORK, code 3 gives RESULT_OK_NOUPDATE, a success without data gives
     * RESULT_NG, and otherwise the data is applied and RESULT_OK is reported only if something
     * changed. After a re-auth the callback runs later on the retry runner's thread, not inside
     * this call.
     */
    public final void sync(final SyncListener listener) {
        try {
            pullContentsInfo(new ConnectPullResultListener() {
                @Override
                public void onPullResult(boolean success, MGConnectionManager.MGResponse response, ContentsInfoJsonData jsonData) {
                    if (!success) {
                        listener.onResult(listener, SyncListener.Result.RESULT_NG_WITH_NETWORK, response);
                    } else if (MGConnectionManager.getResultCode(response.resultCode) == 3) {
                        listener.onResult(listener, SyncListener.Result.RESULT_OK_NOUPDATE, response);
                    } else if (jsonData == null) {
                        listener.onResult(listener, SyncListener.Result.RESULT_NG, response);
                    } else {
                        // Runs the database writes on the thread that delivered the pull result.
                        boolean updated = applyContentsInfoData(jsonData);
                        // applyContentsInfoData also returns false when it stops for a cancel, so
                        // cancellation is checked first to keep that apart from a real no-change
                        // result.
                        if (isCancelled()) {
                            listener.onResult(listener, SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, response);
                        } else if (updated) {
                            // On success the response is passed as null, so listeners can't read
                            // the server reply for RESULT_OK.
                            listener.onResult(listener, SyncListener.Result.RESULT_OK, null);
                        } else if (isCancelled()) {
                            listener.onResult(listener, SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, null);
                        } else {
                            listener.onResult(listener, SyncListener.Result.RESULT_OK_NOUPDATE, null);
                        }
                    }
                }
            });
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // Only exceptions thrown while this call is still running land here; each becomes
            // RESULT_NG with no response.
            listener.onResult(listener, SyncListener.Result.RESULT_NG, null);
        } catch (JsonIOException e) {
            e.printStackTrace();
            listener.onResult(listener, SyncListener.Result.RESULT_NG, null);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onResult(listener, SyncListener.Result.RESULT_NG, null);
        } catch (ParseException e) {
            e.printStackTrace();
            listener.onResult(listener, SyncListener.Result.RESULT_NG, null);
        }

    }

    /**
     * DataBaseからJsonデータ作成
     * @return Json書式のデータ
     */
    public final ContentsInfoJsonData buildContentsInfoData() {
        // A local copy of the volatile field keeps the whole build on one manager even if
        // initialize runs again meanwhile.
        MGDatabaseManager databaseManager = this.databaseManager;
        ContentsInfoJsonDataGererator dataCreater = new ContentsInfoJsonDataGererator(databaseManager);
        ArrayList<ContentsInfo> infoArray = new ArrayList<>();
        List<MGDatabaseManager.ShelfContentsInfo> contents = new ArrayList<>();
        // The database is held only while the shelf rows are copied into memory; the later
        // per-content lookups go through the manager's own methods after release.
        databaseManager.acquireDatabase();
        try {
            Cursor cursor = databaseManager.getReadableDatabase().rawQuery(
                    new String("SELECT CID,DOWNLOAD_DATE,LAST_OPEN_DATE,FINISH_READING,CHANGED FROM SHELF_CONTENT_INFO"),
                    null);
            try {
                // Without the count guard, moveToFirst on an empty result would fail and the
                // do-while would still read a row that isn't there.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String contentId = cursor.getString(0);
                        // Dates are stored as epoch milliseconds, so a stored 0 becomes new
                        // Date(0).
                        Date downloadDate = new Date(cursor.getLong(1));
                        Date lastOpenDate = new Date(cursor.getLong(2));
                        boolean finishReading = cursor.getInt(3) != 0;
                        boolean changed = cursor.getInt(4) != 0;
                        contents.add(new MGDatabaseManager.ShelfContentsInfo(contentId, lastOpenDate, finishReading,
                                changed, downloadDate));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } finally {
            databaseManager.releaseDatabase();
        }
        Date emptyDate = new Date(0);

        for (MGDatabaseManager.ShelfContentsInfo contentsInfo : contents) {
            String contentId = contentsInfo.contentId;
            boolean changed = contentsInfo.changed;
            // Content that MGContentsManager.getOnlineItem can't find is left out of the upload.
            if (MGContentsManager.getOnlineItem(contentId) == null) {
                continue;
            }

            // lastReadDate comes from the record's addedDate; a row whose value equals the epoch
            // (0 ms) is skipped.
            Date lastReadDate = contentsInfo.addedDate;
            if (lastReadDate.equals(emptyDate)) {
                continue;
            }

            boolean finished = contentsInfo.finishReading;
            MGDatabaseManager.ResumePageData posInfo = dataCreater.databaseManager.getResumePage(contentId);
            // The format type comes from the saved resume page and is used for both the position
            // and the bookmark strings of this content.
            FormatType type = dataCreater.detectFormatType(posInfo.extra2, posInfo.extra3, posInfo.pageRef);
            // Changed rows send their full state: position, finish flag, highest bookmark number
            // and bookmarks. Unchanged rows send only ID, date and type, with an empty position,
            // false, 0 and no bookmarks.
            if (changed) {
                String position = dataCreater.formatPosition(type, posInfo.extra1, posInfo.extra2,
                        posInfo.extra3, posInfo.pageRef);
                // An unformattable position is sent as an empty string rather than null.
                if (position == null) {
                    position = "";
                }
                int maxSuffix = dataCreater.databaseManager.getBookMarkNumber(contentId);
                ArrayList<BookmarkInfo> bookmarkInfoList = new ArrayList<>();
                ArrayList<BookMarkListItem> bookMarkList = new ArrayList<>();
                dataCreater.databaseManager.loadBookMarks(bookMarkList, contentId);
                for (BookMarkListItem bmi : bookMarkList) {
                    String bookmarkPosition = dataCreater.formatPosition(type, bmi.extra1, bmi.extra2,
                            bmi.extra3, bmi.pageRef);
                    // A bookmark whose position formats to null or to an empty string is dropped;
                    // the page number is sent as a decimal string.
                    if (bookmarkPosition != null && bookmarkPosition.length() != 0) {
                        bookmarkInfoList.add(new BookmarkInfo(bookmarkPosition, Integer.toString(bmi.page),
                                new Date(bmi.bookmarkDate), bmi.description));
                    }
                }
                infoArray.add(new ContentsInfo(contentId, changed, position, lastReadDate, type, finished, maxSuffix, bookmarkInfoList));
            } else {
                infoArray.add(new ContentsInfo(contentId, changed, "", lastReadDate, type, false, 0, new ArrayList<>()));
            }
        }

        String lastSyncDateStr = dataCreater.databaseManager.getPreferences().getString("CONTENTS_INFO_LAST_SYNC_DATE", null);
        Date lastSyncDate;
        // With no saved sync date the data carries ContentsInfoJsonData.emptyDate; a saved value
        // that fails to parse falls back to the epoch instead.
        if (lastSyncDateStr == null) {
            lastSyncDate = ContentsInfoJsonData.emptyDate;
        } else {
            try {
                lastSyncDate = DateUtils.dateFormat.parse(lastSyncDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
                lastSyncDate = new Date(0);
            }
        }

        return new ContentsInfoJsonData(lastSyncDate, infoArray);
    }

    /**
     * Sends the given serialized data as a form body: DID, AID, AVER, PVER=1, first_sync=true when
     * isFirstSync is set, and json. Only the json value is URL-encoded; the other values are
     * appended as they are. The listener gets success only for codes 0 and 3, and for -5 it is
     * called later, after re-authentication.
     */
    public final void pushContentsInfo(String data, boolean isFirstSync, ConnectPushResultListener listener) {
        // PUSH
        String deviceId = this.deviceId;
        String appId = this.appId;
        String appVersion = this.appVersion;
        MGConnectionManager.MGResponse res;
        // With no device ID no request is made; "100" then goes through getResultCode and the
        // switch below like a server reply.
        if (deviceId.length() == 0) {
            res = new MGConnectionManager.MGResponse();
            res.resultCode = "100";
        } else {
            String params;
            try {
                StringBuilder builder = new StringBuilder("DID=");
                builder.append(deviceId);
                builder.append("&AID=");
                builder.append(appId);
                builder.append("&AVER=");
                builder.append(appVersion);
                builder.append("&PVER=");
                builder.append("1");
                if (isFirstSync) {
                    builder.append("&first_sync=");
                    builder.append("true");
                }
                builder.append("&json=").append(StringUtils.urlEncode(data));
                params = builder.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If encoding fails, params becomes null and the request is replaced by a local
                // "L08" result.
                params = null;
            }
            if (params == null) {
                res = new MGConnectionManager.MGResponse();
                res.resultCode = "L08";
            } else {
                res = MGConnectionManager.requestPost(ContentsInfoSyncConnect.bookmarkPushPath, params, true, false, 0, 5000L);
            }
        }
        // A null response from the request is turned into the string for error code -15, so the
        // switch below always has a result code.
        if(res == null) {
            res = new MGConnectionManager.MGResponse();
            res.resultCode = "L08";
            res.resultCode = MGConnectionManager.errorCodeToString(-15);
        }

        int code = MGConnectionManager.getResultCode(res.resultCode);
        switch (code) {
            // For push, both 0 and 3 count as success.
            case 0:
            case 3:
                listener.onPushResult(true, res);
                break;

            case -5:
                // Re-authenticates. PushAuthListener then re-sends the same data and isFirstSync on a new
                // thread, so the listener is not called here.
                accountManager.requestAuth(null, null, new PushAuthListener(this, listener, data, isFirstSync));
                Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() session timeout");
                break;

            // Every other code, including those for local failures, goes to the listener as a
            // failure with the response attached.
            default:
                Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() error code=" + code + " res=" + res.resultCode);
                listener.onPushResult(false, res);
                break;
        }
    }

    /**
     * Queries with DID, AID, AVER and LAST_SYNC. Parse errors thrown by
     * ContentsInfoJsonTools.parseContentsInfo for a code 0 body propagate to the caller; sync and
     * the pull retry runner both catch them.
     */
    public final void pullContentsInfo(ConnectPullResultListener listener) throws IOException, ParseException {
        String lastSyncDate = databaseManager.getPreferences().getString("CONTENTS_INFO_LAST_SYNC_DATE", null);
        // With no saved date, the epoch formatted by DateUtils.dateFormat is sent as LAST_SYNC.
        if (lastSyncDate == null) {
            Date date = new Date(0);
            lastSyncDate = DateUtils.dateFormat.format(date);
        }
        String deviceId = this.deviceId;
        String appId = this.appId;
        String appVersion = this.appVersion;
        MGConnectionManager.MGResponse res;
        if (deviceId.length() == 0) {
            res = new MGConnectionManager.MGResponse();
            res.resultCode = "100";
        } else {
            String url;
            try {
                StringBuilder builder = new StringBuilder(ContentsInfoSyncConnect.bookmarkPullPath);
                builder.append("?DID=");
                builder.append(deviceId);
                builder.append("&AID=");
                builder.append(appId);
                builder.append("&AVER=");
                builder.append(appVersion);
                // lastSyncDate was defaulted above, so this test always passes and LAST_SYNC is
                // always sent.
                if (lastSyncDate != null) {
                    builder.append("&LAST_SYNC=");
                    builder.append(StringUtils.urlEncode(lastSyncDate));
                }
                url = builder.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url = null;
            }
            if (url == null) {
                res = new MGConnectionManager.MGResponse();
                res.resultCode = "L08";
            } else {
                res = MGConnectionManager.request(url, null, true, false, -1, -1);
            }
        }
        // A null response becomes the string for error code -1, the same result reportPullError
        // builds.
        if (res == null) {
            res = new MGConnectionManager.MGResponse();
            res.resultCode = "L08";
            res.resultCode = MGConnectionManager.errorCodeToString(-1);
        }

        int code = MGConnectionManager.getResultCode(res.resultCode);
        switch (code) {
            case 0:
                // Only code 0 carries a body to parse; a parse that returns null is reported as a
                // failure with the response attached.
                ContentsInfoJsonData jsonData = ContentsInfoJsonTools.parseContentsInfo(new ByteArrayInputStream(res.body));
                if (jsonData == null) {
                    Log.e("PUBLIS", "jsonData == null in connectPullContentsInfoData case MGV_HTTP_RESPONSECODE_OK");
                    listener.onPullResult(false, res, jsonData);
                } else {
                    listener.onPullResult(true, res, jsonData);
                }
                break;

            case 3:
                // Success with null data is how code 3 reaches the listener, and sync reports it
                // as RESULT_OK_NOUPDATE.
                listener.onPullResult(true, res, null);
                break;

            case -5:
                // Re-authenticates and retries on a ContentsInfoSyncPullAuthRetryRunner thread.
                // Exceptions there reach the listener through reportPullError.
                accountManager.requestAuth(null, null, new PullAuthListener(this, listener));
                Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() session timeout");
                break;

            default:
                // ダウンロードエラー
                Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData code=" + code + " res=" + res.resultCode);
                listener.onPullResult(false, res, null);
                break;
        }
    }

    /**
     * Gives the listener the same failure that pullContentsInfo reports for a null response, so
     * exceptions in a retried pull look to sync like a network failure.
     */
    public static void reportPullError(ContentsInfoSync plugin, ConnectPullResultListener listener) {
        MGConnectionManager.MGResponse res = new MGConnectionManager.MGResponse();
        res.resultCode = "L08";
        res.resultCode = MGConnectionManager.errorCodeToString(-1);
        listener.onPullResult(false, res, null);
    }

    /**
     * success is true only for result codes 0 and 3.
     */
    public interface ConnectPushResultListener {
        void onPushResult(boolean success, MGConnectionManager.MGResponse response);
    }

    /**
     * jsonData is non-null only when success is true and the code was 0; success with null data
     * means code 3.
     */
    public interface ConnectPullResultListener {
        void onPullResult(boolean success, MGConnectionManager.MGResponse response, ContentsInfoJsonData jsonData);
    }

    /**
     * Json形式データを適用
     * @param jsonData 適用するJSONデータ
     * @return 適用がされた場合 true <br>更新が無い場合やエラーの場合 false
     */
    public final boolean applyContentsInfoData(ContentsInfoJsonData jsonData) {

        if (jsonData == null)  {
            return false;
        }

        // 本棚
        List<ContentsInfo> contentsList = jsonData.contents;
        // Cancellation is checked only here and before the position block; once that block starts,
        // the method runs to the end.
        if(isCancelled()) {
            return false;
        }
        // shelfChanged collects whether any block wrote something; applyFailed is set by an
        // SQLException in any block and stops the sync date from being saved.
        boolean shelfChanged = false;
        boolean applyFailed = false;

        // 本棚反映
        {
            ArrayList<MGDatabaseManager.ShelfContentsInfo> shelfContentsInfoList = new ArrayList<>(contentsList.size());
            for(ContentsInfo info : contentsList) {
                // Each shelf record gets the current time as its last argument and the server's
                // date, finish and changed values.
                shelfContentsInfoList.add(new MGDatabaseManager.ShelfContentsInfo(info.contentsId, info.date, info.finished, info.changed, new Date()));
            }
            databaseManager.acquireDatabase();
            try {
                boolean bookMarkChanged = false;
                SQLiteDatabase db = null;
                db = databaseManager.getWritableDatabase();
                // トランザクションを使用して本棚関連データの保存
                db.beginTransaction();
                try {
                    // 本棚反映
                    bookMarkChanged = databaseManager.syncShelfContents(shelfContentsInfoList);
                    if (bookMarkChanged) {
                        shelfChanged = true;
                    }
                    // Runs only after syncShelfContents succeeds; if either call throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls the block back.
                    databaseManager.clearShelfContentChanged();
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                    applyFailed = true;
                } finally {
                    db.endTransaction();
                }

            } finally {
                databaseManager.releaseDatabase();
            }
        }

        // Returning here skips the remaining blocks and also the saving of the sync date.
        if(isCancelled()) {
            return false;
        }

        {
            // ポジションの反映
            ArrayList<Pair<String, MGDatabaseManager.ResumePageData>> resumePageDataList = new ArrayList<>();
            for(ContentsInfo info : contentsList) {
                // Content without a position sends no resume data.
                if (info.position == null) {
                    continue;
                }
                // FormatTypeの定義順で分岐
                switch (info.formatType.ordinal()) {
                    case 0: {
                        // Ordinal 0 expects "chapter,scrollX,scrollY": for example "3,0,120"
                        // becomes ResumePageData(-1, 3, 0, 120, null). A string with a count other
                        // than three parts, or with a part that isn't an integer, is skipped.
                        String[] posSplitStrings = info.position.split(",");
                        if (posSplitStrings.length != 3) {
                            continue;
                        }
                        int chapterIndex;
                        int scrollX;
                        int scrollY;
                        try {
                            chapterIndex = Integer.valueOf(posSplitStrings[0]);
                            scrollX = Integer.valueOf(posSplitStrings[1]);
                            scrollY = Integer.valueOf(posSplitStrings[2]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        resumePageDataList.add(new Pair<>(info.contentsId, new MGDatabaseManager.ResumePageData(-1, chapterIndex, scrollX, scrollY, null)));
                    }
                    break;

                    case 1: {
                        int pageIndex = -1;
                        try {
                            // Ordinal 1 holds a single page index: "15" becomes ResumePageData(-1,
                            // 15, -1, -1, null).
                            pageIndex = Integer.valueOf(info.position);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        resumePageDataList.add(new Pair<>(info.contentsId, new MGDatabaseManager.ResumePageData(-1, pageIndex, -1, -1, null)));
                    }
                    break;

                    case 2:
                    case 3:
                        // Ordinals 2 and 3 keep the position string whole as pageRef and set every
                        // numeric field to -1.
                        resumePageDataList.add(new Pair<>(info.contentsId, new MGDatabaseManager.ResumePageData(-1, -1, -1, -1, info.position)));
                        break;

                    case 4: {
                        int pageIndex = -1;
                        try {
                            pageIndex = Integer.valueOf(info.position);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                        resumePageDataList.add(new Pair<>(info.contentsId, new MGDatabaseManager.ResumePageData(-1, pageIndex, -1, -1, null)));
                    }
                    break;

                    default:
                        break;
                }
            }
            databaseManager.acquireDatabase();
            try {
                boolean resumePageChanged = false;

                SQLiteDatabase db = databaseManager.getWritableDatabase();
                // トランザクションを使用して保存
                db.beginTransaction();
                try {
                    String query;
                    String[] args;
                    Cursor cursor;
                    String contentsId;
                    MGDatabaseManager.ResumePageData data;
                    // Looks for a RESUME_PAGE row that already matches each entry. The first entry
                    // without one saves the whole list, matching entries included, and ends the
                    // loop; if every entry matches, nothing is written.
                    for (Pair<String, MGDatabaseManager.ResumePageData> pair : resumePageDataList) {
                        contentsId = new String(pair.first);
                        data = pair.second;
                        // SQL equality never matches NULL, so a null pageRef is tested with IS
                        // NULL and gets one bind argument fewer.
                        query = "SELECT " + "CID" + " FROM " + "RESUME_PAGE" + " WHERE " +
                                "CID" + "=?" +
                                " AND " + "EX1" + "=?" +
                                " AND " + "EX2" + "=?" + " AND " +
                                "EX3" + "=?" + " AND " +
                                "PAGEREF" + (data.pageRef == null ? " IS NULL" :
                                "=?") + ";";
                        args = data.pageRef == null
                                ? new String[]{contentsId, String.valueOf(data.extra1), String.valueOf(data.extra2),
                                        String.valueOf(data.extra3)}
                                : new String[]{contentsId, String.valueOf(data.extra1), String.valueOf(data.extra2),
                                        String.valueOf(data.extra3), data.pageRef};
                        cursor = db.rawQuery(query, args);
                        try {
                            cursor.moveToFirst();
                            // ContentsIDを持っているレコード数によって挙動を分岐
                            switch (cursor.getCount()) {
                                case 0:
                                    // 該当するレコードが存在しない場合は、resumePageChangedフラグを1に変更
                                    resumePageChanged = true;
                                    break;

                                default:
                                    // 該当するレコードが存在する場合は何もしない
                                    break;
                            }
                        } catch (SQLException e2) {
                            e2.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                        if (resumePageChanged) {
                            databaseManager.saveResumePageDataList(resumePageDataList);
                            break;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                    applyFailed = true;
                } finally {
                    db.endTransaction();
                }
                if (resumePageChanged) {
                    shelfChanged = true;
                }

            } finally {
                databaseManager.releaseDatabase();
            }
        }

        {
            // ブックマークの保存
            ArrayList<BookMarkListItem> bookMarkList = new ArrayList<>();
            for (ContentsInfo info : contentsList) {
                for (BookmarkInfo bwt : info.bookmarks) {
                    // The test uses the content's position, not the bookmark's, so every bookmark
                    // of a content without a position is skipped.
                    if (info.position == null) {
                        continue;
                    }
                    String pageRef;
                    int extra1;
                    int extra2;
                    int extra3;
                    // FormatTypeの定義順で分岐
                    switch (info.formatType.ordinal()) {
                        case 0: {
                            // Same parsing as the resume block, but into bookmark fields. Ordinal
                            // 0 fills extra1 to extra3, ordinals 1 and 4 put the page into extra1,
                            // and ordinals 2 and 3 keep the string as pageRef. pageRef is ""
                            // rather than null for the numeric formats.
                            String[] posSplitStrings = bwt.position.split(",");
                            if (posSplitStrings.length != 3) {
                                continue;
                            }
                            try {
                                extra1 = Integer.valueOf(posSplitStrings[0]);
                                extra2 = Integer.valueOf(posSplitStrings[1]);
                                extra3 = Integer.valueOf(posSplitStrings[2]);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                            pageRef = "";
                        }
                        break;

                        case 1: {
                            try {
                                extra1 = Integer.valueOf(bwt.position);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                            pageRef = "";
                            extra2 = -1;
                            extra3 = -1;
                        }
                        break;

                        case 2:
                        case 3: {
                            pageRef = bwt.position;
                            extra1 = -1;
                            extra2 = -1;
                            extra3 = -1;
                        }
                        break;

                        case 4: {
                            try {
                                extra1 = Integer.valueOf(bwt.position);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                continue;
                            }
                            pageRef = "";
                            extra2 = -1;
                            extra3 = -1;
                        }
                        break;

                        default:
                            continue;
                    }

                    int bookMarkNumber;
                    // An empty label means no bookmark number (-1); a label that is not an integer
                    // drops the bookmark.
                    if (bwt.label.equals("")) {
                        bookMarkNumber = -1;
                    } else {
                        try {
                            bookMarkNumber = Integer.valueOf(bwt.label);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Log.e("PUBLIS", "ContentsInfoSync:convertBookMarkListItem fail to parce label as integer.");
                            continue;
                        }
                    }

                    bookMarkList.add(new BookMarkListItem(info.contentsId, bookMarkNumber,
                            extra1, extra2, extra3, bwt.name,
                            bwt.date.getTime(), pageRef));
                }
            }

            boolean bookMarkChanged = false;
            // replaceBookmarks runs only when at least one bookmark parsed, so a pull without any
            // bookmarks leaves the local ones untouched.
            if (!bookMarkList.isEmpty()) {
                databaseManager.acquireDatabase();
                try {
                    SQLiteDatabase db = databaseManager.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        bookMarkChanged = databaseManager.replaceBookmarks(db, bookMarkList);
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        bookMarkChanged = false;
                        applyFailed = true;
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    databaseManager.releaseDatabase();
                }
            }
            if (bookMarkChanged) {
                shelfChanged = true;
            }
        }
        {
            // Pairs each content ID with its highest bookmark number from the server, 0 for
            // content sent as unchanged.
            List<Pair<String, Integer>> list = new ArrayList<>(contentsList.size());
            for(ContentsInfo info : contentsList) {
                list.add(new Pair<>(info.contentsId, info.bookmarkSuffixMax));
            }
            databaseManager.acquireDatabase();
            try {
                boolean bookMarkNumberChanged = false;

                SQLiteDatabase db = databaseManager.getWritableDatabase();
                // トランザクションを使用して保存
                db.beginTransaction();
                try {
                    String query = new String("SELECT " + "CID" + " FROM " +
                            "BOOKMARK_NUMBER" + " WHERE CID = ? AND "
                            + "NUMBER" + " = ?");
                    String[] columns;
                    Cursor cursor;
                    // The same check-then-save-all pattern as the resume block, against
                    // BOOKMARK_NUMBER: the first content whose number has no matching row saves
                    // the whole list.
                    for (Pair<String, Integer> bookMarkNumber : list) {
                        String contentsId = bookMarkNumber.first;
                        columns = new String[2];
                        columns[0] = contentsId;
                        columns[1] = Integer.toString(bookMarkNumber.second);
                        cursor = db.rawQuery(query, columns);
                        try {
                            cursor.moveToFirst();
                            // ContentsIDを持っているレコード数によって挙動を分岐
                            switch (cursor.getCount()) {
                                case 0:
                                    // 該当するレコードが存在しない場合は、bookMarkNumberChangedフラグを1に変更
                                    bookMarkNumberChanged = true;
                                    break;

                                default:
                                    // 該当するレコードが存在する場合は何もしない
                                    break;
                            }
                        } catch (SQLException e2) {
                            e2.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                        if (bookMarkNumberChanged) {
                            databaseManager.saveBookMarkNumbers(list);
                            break;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                    applyFailed = true;
                } finally {
                    db.endTransaction();
                }
                if (bookMarkNumberChanged) {
                    shelfChanged = true;
                }
            } finally {
                databaseManager.releaseDatabase();
            }
        }

        // 同期日時の保存
        if (!applyFailed) {
            // Saved even when nothing changed, so a pull that changes nothing still moves
            // LAST_SYNC forward.
            databaseManager.savePreferenceString("CONTENTS_INFO_LAST_SYNC_DATE", DateUtils.dateFormat.format(jsonData.timestamp));
        }
        // Reached only if no cancel was seen at either checkpoint. The server timestamp saved
        // above becomes LAST_SYNC for the next pull, unless a block rolled back.
        return shelfChanged;
    }

    /**
     * Returns false when no Cancellable is set.
     */
    public final boolean isCancelled() {
        if (cancellable == null) {
            return false;
        }
        return cancellable.isTaskCancelled();
    }

    /**
     * Wraps a SyncListener so that any result, success or failure, sets authRetryCount to 0 before
     * it is forwarded; the wrapped listener is passed as caller, not this wrapper.
     */
    public static class ResetAuthRetrySyncListener implements SyncTargetContents.SyncListener {
        public final ContentsInfoSync sync;
        public final SyncTargetContents.SyncListener listener;

        public ResetAuthRetrySyncListener(ContentsInfoSync sync, SyncTargetContents.SyncListener listener) {
            this.sync = sync;
            this.listener = listener;
        }

        @Override
        public void onResult(SyncTargetContents.SyncListener caller, SyncTargetContents.SyncListener.Result result,
                MGConnectionManager.MGResponse response) {
            sync.authRetryCount = 0;
            listener.onResult(listener, result, response);
        }
    }

    /**
     * Same as ResetAuthRetrySyncListener: resets the shared auth retry count, then forwards the
     * result with the wrapped listener as caller.
     */
    public static class ResetAuthRetryUploadListener implements SyncTargetContents.SyncListener {
        public final ContentsInfoSync sync;
        public final SyncTargetContents.SyncListener listener;

        public ResetAuthRetryUploadListener(ContentsInfoSync sync, SyncTargetContents.SyncListener listener) {
            this.sync = sync;
            this.listener = listener;
        }

        @Override
        public void onResult(SyncTargetContents.SyncListener caller, SyncTargetContents.SyncListener.Result result,
                MGConnectionManager.MGResponse response) {
            sync.authRetryCount = 0;
            listener.onResult(listener, result, response);
        }
    }

    /**
     * Chains a push into a full sync: a failed push reports RESULT_NG_WITH_NETWORK, and a
     * successful one runs sync with the same listener on the thread that delivered the push
     * result.
     */
    public static class PushThenSyncListener implements ContentsInfoSync.ConnectPushResultListener {
        public final ContentsInfoSync sync;
        public final SyncTargetContents.SyncListener listener;

        public PushThenSyncListener(ContentsInfoSync sync, SyncTargetContents.SyncListener listener) {
            this.sync = sync;
            this.listener = listener;
        }

        @Override
        public void onPushResult(boolean success, MGConnectionManager.MGResponse response) {
            if (!success) {
                listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, response);
                return;
            }
            sync.sync(this.listener);
        }
    }

    /**
     * Keeps the data and isFirstSync of the failed push so the retry can send exactly the same
     * request.
     */
    public static class PushAuthListener implements MGAccountManager.AccountManagerAuthListener {
        public final ContentsInfoSync sync;
        public final ContentsInfoSync.ConnectPushResultListener listener;
        public final String data;
        public final boolean isFirstSync;

        public PushAuthListener(ContentsInfoSync sync, ContentsInfoSync.ConnectPushResultListener listener, String data,
                boolean isFirstSync) {
            this.sync = sync;
            this.listener = listener;
            this.data = data;
            this.isFirstSync = isFirstSync;
        }

        @Override
        public void onResult(boolean complete, int resultCode, String message) {
            // A retry thread is started whether or not authentication completed; the runner
            // decides whether to give up.
            Thread authThread = new Thread(new PushAuthRetryRunner(this, complete, message));
            authThread.setPriority(Thread.MIN_PRIORITY);
            authThread.start();
        }

        @Override
        public boolean onError(int resultCode, String message) {
            return false;
        }
    }

    /**
     * Each run counts one attempt, including successful re-auths. A failed auth gives up only once
     * the count reaches 3, otherwise it pushes again. Example with failed auths: count 1 retries,
     * count 2 retries, count 3 reports the failure and resets the count.
     */
    public static class PushAuthRetryRunner implements Runnable {
        public final PushAuthListener authListener;
        public final boolean complete;
        public final String message;

        public PushAuthRetryRunner(PushAuthListener authListener, boolean complete, String message) {
            this.authListener = authListener;
            this.complete = complete;
            this.message = message;
        }

        @Override
        public void run() {
            authListener.sync.authRetryCount++;
            if (!complete && authListener.sync.authRetryCount >= 3) {
                Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() auth error");
                // Message "010" maps to error code -17 and any other message to -5, and the string
                // for that code becomes the reported result code.
                int returnCode = message.equals("010") ? -17 : -5;
                MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
                response.resultCode = message;
                response.resultCode = MGConnectionManager.errorCodeToString(returnCode);
                authListener.sync.authRetryCount = 0;
                authListener.listener.onPushResult(false, response);
                return;
            }
            // The retried push may hit -5 again, which creates a new PushAuthListener and
            // continues the count.
            authListener.sync.pushContentsInfo(authListener.data, authListener.isFirstSync, authListener.listener);
        }
    }

    /**
     * Works like PushAuthListener, but starts a ContentsInfoSyncPullAuthRetryRunner, which repeats
     * the pull.
     */
    public static class PullAuthListener implements MGAccountManager.AccountManagerAuthListener {
        public final ContentsInfoSync sync;
        public final ContentsInfoSync.ConnectPullResultListener listener;

        public PullAuthListener(ContentsInfoSync sync, ContentsInfoSync.ConnectPullResultListener listener) {
            this.sync = sync;
            this.listener = listener;
        }

        @Override
        public void onResult(boolean complete, int resultCode, String message) {
            Thread authThread = new Thread(new ContentsInfoSyncPullAuthRetryRunner(this, complete, message));
            authThread.setPriority(Thread.MIN_PRIORITY);
            authThread.start();
        }

        @Override
        public boolean onError(int resultCode, String message) {
            return false;
        }
    }
}
