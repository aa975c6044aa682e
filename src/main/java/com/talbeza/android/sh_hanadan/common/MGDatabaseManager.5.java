package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MGDatabaseManager
{
    public volatile MGContentsManager contentsManager = null;
    public volatile int state = 0;
    public final MGContentListDatabaseManager contentListDatabaseManager;

    /**
     * 本棚の内容を削除した後、指定したコンテンツIDを本棚に登録する。
     */
    public boolean insertContentListEntries(String uuid, ArrayList<String> cids) {
        boolean ret = false;
        acquireDatabase();
        try{
            // The delete runs before the transaction begins, so it is not undone if an insert
            // below throws. When that happens the shelf is left empty and false is returned.
            deleteBookshelfContents(uuid);

            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // An empty cids list commits an empty transaction and returns true, leaving the
                // shelf with no entries.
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
            SQLiteDatabase mDB = getDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            sb.append("CID");
            sb.append(" FROM ");
            sb.append("BOOKSHELF_CONTENT_LIST");
            sb.append(" WHERE ");
            sb.append("UUID");
            sb.append("=?");
            // String.valueOf turns a null uuid into the literal text "null", which is then matched
            // as an ordinary value.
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

        // An empty list is returned when the shelf has no rows.
        return ret;
    }

    /********************************************************************
     * コンテンツリスト管理処理
     ********************************************************************/
    /**
     * オンラインコンテンツをコンテンツリストとして保存する。
     *
     * @param v 保存するデータ
     */
    public void saveContentsListItem(MGOnlineContentsListItem v) {
        MGContentListDatabaseManager contentListDatabaseManager = this.contentListDatabaseManager;
        contentListDatabaseManager.acquireLock();
        try{
            SQLiteDatabase db = contentListDatabaseManager.getWritableDb();
            MGOnlineContentsListItemForDBStore v2 = new MGOnlineContentsListItemForDBStore();
            v2.populateFrom(v);
            // The work table is written first. The main contents list table gets the same
            // converted record only if that write succeeded.
            boolean succeeded = contentListDatabaseManager.storeItem(db, contentListDatabaseManager.getWorkTableName(), v2);
            if (succeeded) {
                contentListDatabaseManager.storeItem(db, contentListDatabaseManager.getContentsListTableName(), v2);
            }
        }
        catch (SQLException e){
            e.printStackTrace();
        }
        finally {
            // The lock is released in finally, so a runtime exception other than SQLException
            // cannot leave it held.
            contentListDatabaseManager.releaseLock();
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
        // The lock is held for the whole read so that the page, its side tables and the
        // transaction are covered together.
        contentListDatabaseManager.acquireLock();
        try {
            SQLiteDatabase db = contentListDatabaseManager.getReadableDb();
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

            // All the queries run in one transaction, so the main list and the side tables are
            // read as one consistent state.
            db.beginTransaction();
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT * FROM ");
                sb.append(contentListDatabaseManager.getContentsListTableName());
                // LIMIT offset,count pages through contents in CID order. For example, offset 20
                // and count 10 yields the 21st to 30th CIDs. A page past the end yields no rows,
                // and the method returns 0.
                sb.append(" ORDER BY CID");
                sb.append(" LIMIT ");
                sb.append(offset);
                sb.append(",");
                sb.append(count);
                sb.append(";");

                c = db.rawQuery(sb.toString(), null);
                // The last row is read before the first because the page's CID range [startCid,
                // endCid] bounds every side-table query below, so those cursors hold only rows for
                // this page.
                if (c.moveToLast()){
                    if (c.isNull(0)) {
                        Log.e("PUBLIS", "MGContentListDatabaseManage::getContentsList() There is record with null content id in " + contentListDatabaseManager.getContentsListTableName());
                        // Returning here still runs the finally blocks, so cursors close and the
                        // transaction ends without being marked successful.
                        return loadedNum;
                    }
                    endCid = c.getString(0);
                    if (c.moveToFirst()){
                        if (c.isNull(0)) {
                            Log.e("PUBLIS", "MGContentListDatabaseManage::getContentsList() There is record with null content id in " + contentListDatabaseManager.getContentsListTableName());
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

                        // Rows come in CID order and the tag-group, sub, previous and next cursors
                        // are also CID-ordered over the same range, so each side table is walked
                        // alongside the main cursor instead of being queried once per content.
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
                                if (!cursor.isBeforeFirst() && !cursor.isAfterLast()){
                                    if(!cursor.isNull(1)) {
                                        String currentCid = cursor.getString(1);
                                        // Column 1 is treated as the CID in the side tables. Only
                                        // entries whose CID is not past the current content are
                                        // read. String compareTo is used so the comparison follows
                                        // the same lexicographic order as ORDER BY CID.
                                        if (contentsId != null && currentCid != null && contentsId.compareTo(currentCid) >= 0) {
                                            int cursorPosition = cursor.getPosition();
                                            ArrayList<MGOnlineContentsListItem.TagGroupInfo> taggGroupInfoList = contentListDatabaseManager.readTagGroupInfo(cursor, contentsId);
                                            // 内部にデータがない場合は、カーソルポジションを保存したタグに移動
                                            if (taggGroupInfoList.isEmpty()){
                                                cursor.moveToPosition(cursorPosition);
                                            }

                                            // The cursor's index in tagGroupCursorList is used as
                                            // the TAG_GROUPS index. This holds only because the
                                            // cursors were added in TAG_GROUPS order, one per
                                            // type.
                                            contentsListItemList.add(new MGOnlineContentsListItem.TagGroup(SLIM_CONFIG.TAG_GROUPS[tagGroupCursorList.indexOf(cursor)],
                                                    taggGroupInfoList));
                                        }
                                    }
                                }
                            }
                            // その他カーソルループ
                            subCursor.moveToFirst();
                            if (!subCursor.isBeforeFirst() && !subCursor.isAfterLast()){
                                if(!subCursor.isNull(1)) {
                                    String currentCid = subCursor.getString(1);
                                    if (contentsId != null && currentCid != null && contentsId.compareTo(currentCid) >= 0) {
                                        subTagsInfoList = contentListDatabaseManager.readSubContentsInfo(subCursor, contentsId);
                                    }
                                }
                            }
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
                            // A duplicate contentsId overwrites the earlier map entry but is still
                            // counted. The return value is rows read, not the number of new map
                            // entries.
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
                // The transaction ends only after every cursor opened inside it has been closed.
                db.endTransaction();
            }
        }
        finally {
            contentListDatabaseManager.releaseLock();
        }
        return loadedNum;
    }
}
