/*
 * Reads a version-1 contents JSON file, turns each element of its "contents" array into a list
 * item plus a database store record, and hands both to a pluggable ContentsAdditionProcess.
 * addV1ContentsListAndDeleteDbIfNecessary streams the file in batches of BATCH_SIZE elements. Each
 * batch goes through saveContents, which parses it with parseContents, runs the process's list
 * step through contentsManager.runWithWriteLock and then runs its contents step through
 * runDbTransaction. Only the first batch carries isNextWriteMode1, so a process can clear the
 * writable table once and let later batches append. The nested process classes instead fill
 * in-memory caches and write no table.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * V1コンテンツに伴う処理のUtilクラス.
 */
public class ContentsV1Tool {

    /**
     * The processes built in addV1Contents and ContentsV1ToolPageCopyProcess reach the caches and
     * database managers through these public fields.
     */
    public final MGContentsManager contentsManager;
    public final MGDatabaseManager databaseManager;
    public final OnlineContentsItemCache itemCache;
    /**
     * Passed unchanged into every MGOnlineContentsListItem that parseContents builds.
     */
    public final MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer;
    /**
     * Both lock halves are passed into every item that parseContents builds, so all items from
     * this tool share one lock pair.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;

    public ContentsV1Tool(MGContentsManager contentsManager, MGDatabaseManager databaseManager,
                          OnlineContentsItemCache itemCache, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock,
                          MGOnlineContentsListItem.CoverBitmapRendere coverBitmapRenderer) {
        // Stores each collaborator reference as given; nothing is checked for null here.
        this.contentsManager = contentsManager;
        this.databaseManager = databaseManager;
        this.itemCache = itemCache;
        this.readLock = readLock;
        this.writeLock = writeLock;
        this.coverBitmapRenderer = coverBitmapRenderer;
    }

    /**
     * JsonReaderクラスを利用したファイル読み込みを行う.
     */
    public MGContentsManager.UpdateDbResult addV1Contents(String jsonFile, boolean updateDb, MGTaskManager.Cancellable task, boolean expirationCheck, final List copyContentsIds, ArrayList contentsIds) {

        // Runs the whole import with page number 0 and an anonymous process. That process merges
        // each parsed item with any cached copy, copies the cached state into the item's store
        // record and writes the batch to the writable table. copyContentsIds is captured for
        // processPage, and contentsIds collects the id of every element that parseContents kept,
        // in file order.
        return addV1ContentsListAndDeleteDbIfNecessary(jsonFile, updateDb, task, expirationCheck, 0, new ContentsAdditionProcess() {
            @Override
            public boolean processList(boolean updateDb, int pageNum, boolean isNextWriteMode1, List<MGOnlineContentsListItem> items, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds) {
                for (MGOnlineContentsListItem item : items) {
                    contentsIds.add(item.contentsId);
                    // Cache lookup order matters: the total cache is tried first, and each later
                    // cache is tried only when all earlier ones missed. A hit in the
                    // first-contents, recent or latest cache also triggers the matching moveTo
                    // call. For example, an id found only in the recent cache is passed to
                    // moveToTotalCache before removeItem runs.
                    MGOnlineContentsListItem cachedItem = ContentsV1Tool.this.itemCache.getTotalItem(item.contentsId);
                    if (cachedItem == null) {
                        cachedItem = ContentsV1Tool.this.itemCache.getFirstContent(item.contentsId);
                        if (cachedItem != null) {
                            ContentsV1Tool.this.contentsManager.moveToBackupCache(item.contentsId);
                        }
                    }
                    if (cachedItem == null) {
                        cachedItem = ContentsV1Tool.this.itemCache.getRecentItem(item.contentsId);
                        if (cachedItem != null) {
                            ContentsV1Tool.this.contentsManager.moveToTotalCache(item.contentsId);
                        }
                    }
                    if (cachedItem == null) {
                        cachedItem = ContentsV1Tool.this.itemCache.getLatestContent(item.contentsId);
                        if (cachedItem != null) {
                            ContentsV1Tool.this.contentsManager.moveToItemCache(item.contentsId);
                        }
                    }
                    // removeItem is called for every id, whether or not a cached copy was found,
                    // and the fresh item is then passed to addItemToCache. The cached copy
                    // contributes only the fields copied below.
                    MGContentsManager.removeItem(item.contentsId);
                    // purchased and lastDate always carry over from a cached copy, but sub code,
                    // number and pages carry over only when that copy is purchased. For example, a
                    // cached item with purchased=false leaves the new item's own values for those
                    // three untouched.
                    if (cachedItem != null) {
                        item.purchased = cachedItem.purchased;
                        item.lastDate = cachedItem.lastDate;
                        if (cachedItem.purchased) {
                            item.setSubCode(cachedItem.getSubCode());
                            item.setNumber(cachedItem.getNumberThreadSafe());
                            item.pages = cachedItem.pages;
                        }
                        item.trialItem = cachedItem.trialItem;
                        item.oneTimeFreeItem = cachedItem.oneTimeFreeItem;
                        item.availableCount = cachedItem.availableCount;
                    }
                    ContentsV1Tool.this.contentsManager.addItemToCache(updateDb, item);

                    // parseContents always puts a store entry under the same contentsId as each
                    // list item, so this lookup finds one. If content_id repeats within a batch,
                    // both list items write to the same single entry.
                    MGOnlineContentsListItemForDBStore dbItem = dbItems.get(item.contentsId);
                    // The store fields hold cached state under unrelated names: isNew is owned,
                    // updatedAt is lastDate, category/thumbnailUrl/count are price/coin
                    // price/currency, bookmarked is trial, locked is limited, height is pageIndex.
                    // They must match the mapping in parseContents.
                    dbItem.isNew = item.purchased;
                    dbItem.updatedAt = item.lastDate;
                    // For an unowned item, category, thumbnailUrl and count keep the values that
                    // parseContents set. Only an owned item has them replaced by its sub code,
                    // number and page count.
                    if (item.purchased) {
                        dbItem.category = item.getSubCode();
                        dbItem.thumbnailUrl = item.getNumberThreadSafe();
                        dbItem.count = item.pages;
                    }
                    dbItem.isBookmarked = item.trialItem;
                    dbItem.isLocked = item.oneTimeFreeItem;
                    dbItem.height = item.availableCount;
                }
                return true;
            }

            @Override
            public boolean processPage(SQLiteDatabase db, int pageNum, boolean updateDb) {
                if (updateDb) {
                    db.delete(ContentsV1Tool.this.databaseManager.contentListDatabaseManager.getWritableTableName(), null, null);
                }
                MGContentListDatabaseManager contentListDatabaseManager = ContentsV1Tool.this.databaseManager.contentListDatabaseManager;
                contentListDatabaseManager.copyContentItems(db, contentListDatabaseManager.getReadableTableName(), contentListDatabaseManager.getWritableTableName(), copyContentsIds, false);
                db.setTransactionSuccessful();
                return true;
            }

            @Override
            public boolean processContents(SQLiteDatabase db, boolean updateDb, boolean expirationCheck, boolean isNextWriteMode1, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds) {
                // The writable table is cleared only for the first batch of a checked import, when
                // expirationCheck and isNextWriteMode1 are both true. For a 250-element array, the
                // table is cleared before batch one, and the records of batches two and three are
                // saved on top without another clear.
                if (expirationCheck && isNextWriteMode1) {
                    db.delete(ContentsV1Tool.this.databaseManager.contentListDatabaseManager.getWritableTableName(), null, null);
                }
                // Records are saved in HashMap iteration order, not file order, with one record
                // per distinct contentsId.
                ArrayList<MGOnlineContentsListItemForDBStore> storeItems = new ArrayList<>(dbItems.values());
                ContentsV1Tool.this.databaseManager.saveContentsList(db, storeItems);
                db.setTransactionSuccessful();
                return true;
            }
        }, contentsIds);

    }

    /**
     * JsonReaderクラスを利用したファイル読み込みを行う.
     */
    public final MGContentsManager.UpdateDbResult
    addV1ContentsListAndDeleteDbIfNecessary(String jsonFile, boolean updateDb, MGTaskManager.Cancellable task, boolean expirationCheck, int pageNum, ContentsAdditionProcess process, ArrayList<String> contentsIds) {
        // Starts as RESULT_NG, so a null jsonFile returns it with nothing read, written or
        // deleted.
        MGContentsManager.UpdateDbResult result = MGContentsManager.UpdateDbResult.RESULT_NG;

        JsonReader reader = null;
        if (jsonFile != null) {

            // The literal name empty_v1_json is treated as a marker rather than a path. No file is
            // opened or deleted; an empty-page runner built around the process is run in a
            // transaction instead, and a success is reported as RESULT_OK_RECEIVE_CONTENT_EMPTY.
            if (jsonFile.equals("empty_v1_json")) {
                // 空コンテンツJSON指定の場合
                ContentsV1ToolEmptyPageRunner r = new ContentsV1ToolEmptyPageRunner(this, process, pageNum, expirationCheck);
                result = contentsManager.runDbTransaction(r, true);
                if (result == MGContentsManager.UpdateDbResult.RESULT_OK) {
                    result = MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY;
                }
            } else {

                try {
                    // Assumed successful until a batch reports otherwise. If the file has no
                    // contents key at all, the loop only skips values, and RESULT_OK is returned
                    // without any database work.
                    result = MGContentsManager.UpdateDbResult.RESULT_OK;
                    boolean batchStopped = false;
                    // FileReader decodes the file with the platform default charset.
                    FileReader fReader = new FileReader(jsonFile);
                    reader = new JsonReader(new BufferedReader(fReader));

                    // The top level must be a JSON object; an array or scalar there makes
                    // beginObject throw IllegalStateException, which is caught below as RESULT_NG.
                    // json_version, languages and unknown keys are skipped, so only contents is
                    // read.
                    reader.beginObject();

                    try {
                        while (reader.hasNext()) {

                            String key = reader.nextName();
                            if (key.equals("json_version")) {
                                reader.skipValue();
                            } else if (key.equals("languages")) {
                                reader.skipValue();
                            } else if (key.equals("contents")) {
                                reader.beginArray();
                                // contentsEmpty stays true only if the array has no elements at
                                // all. isNextWriteMode1 is true for the first batch only.
                                boolean contentsEmpty = true;
                                boolean isNextWriteMode1 = true;
                                try {
                                    while (reader.hasNext()) {
                                        ArrayList<Object> contents = new ArrayList<Object>();
                                        // Each element is read whole by Gson as a Map. A batch
                                        // holds at most BATCH_SIZE elements and at least one,
                                        // because the outer loop checks hasNext first. For
                                        // example, 250 elements give batches of 100, 100 and 50.
                                        for (int i = 0; i < BATCH_SIZE && reader.hasNext(); i++) {
                                            contents.add(gson.fromJson(reader, typeOfMap));
                                            contentsEmpty = false;
                                        }
                                        MGContentsManager.UpdateDbResult saveResult;
                                        // Both branches make the same call and differ only in the
                                        // first-batch flag.
                                        if (isNextWriteMode1) {
                                            saveResult = saveContents(contents, updateDb, task, expirationCheck, pageNum, contentsIds, true, process);
                                        } else {
                                            saveResult = saveContents(contents, updateDb, task, expirationCheck, pageNum, contentsIds, false, process);
                                        }
                                        // Any result other than RESULT_OK ends the import at once
                                        // and is returned as it is; this includes RESULT_CANCEL
                                        // from a cancelled task. Earlier batches each went through
                                        // their own runDbTransaction call and are not undone here.
                                        // batchStopped keeps the finally blocks from calling
                                        // endArray and endObject on a stream left mid-array, where
                                        // JsonReader would throw IllegalStateException.
                                        if (saveResult != MGContentsManager.UpdateDbResult.RESULT_OK) {
                                            batchStopped = true;
                                            return saveResult;
                                        }

                                        isNextWriteMode1 = false;
                                    }
                                } finally {
                                    if (!batchStopped) {
                                        reader.endArray();
                                    }
                                }
                                // An empty array still runs the list and contents steps, with
                                // empty collections and isNextWriteMode1 true, so a process can
                                // clear the writable table. The empty contents list turns a
                                // success into RESULT_OK_RECEIVE_CONTENT_EMPTY.
                                if (contentsEmpty) {
                                    // contentsが空の場合は空リストでDB処理を実行する
                                    ArrayList<Object> contents = new ArrayList<Object>();
                                    ArrayList<MGOnlineContentsListItem> emptyItems = new ArrayList<>();
                                    Map<String, MGOnlineContentsListItemForDBStore> emptyItemMap = new HashMap<>();
                                    result = saveContentsToDatabase(contents, updateDb, task, expirationCheck, pageNum, contentsIds, true, emptyItems, emptyItemMap, process);
                                }
                            } else {
                                reader.skipValue();
                            }
                        }
                    } finally {
                        if (!batchStopped) {
                            reader.endObject();
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    result = MGContentsManager.UpdateDbResult.RESULT_NG;
                } catch (JsonIOException e) {
                    e.printStackTrace();
                    result = MGContentsManager.UpdateDbResult.RESULT_NG;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = MGContentsManager.UpdateDbResult.RESULT_NG;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = MGContentsManager.UpdateDbResult.RESULT_NG;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    result = MGContentsManager.UpdateDbResult.RESULT_NG;
                } finally {
                    // Runs on every path after the marker check, including the early return of a
                    // failed batch and a failed open. The reader is closed if it was created, and
                    // the file name is then passed to MGFileManager.delete.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.w("PUBLIS", "ContentsV1Tool :  addV1ContentsListAndDeleteDbIfNecessary() IOException when JsonReaer closes.");
                        }
                    }
                    MGFileManager.delete(jsonFile);
                }
            }
        }
        return result;
    }

    /**
     * Maximum number of contents elements parsed and saved per batch. It bounds how many parsed
     * maps, items and store records the import builds for one batch.
     */
    public static final int BATCH_SIZE;

    static {
        // MGContentsManagerのクラス初期化を先に行う
        ReentrantReadWriteLock listLock = MGContentsManager.globalLock;
        BATCH_SIZE = 100;
    }

    /**
     * The Type token makes Gson read each content element as a Map<String, Object>. Gson then
     * gives JSON numbers as Double, arrays as ArrayList and objects as maps, which is what the
     * casts in parseContents rely on.
     */
    public final Gson gson = new Gson();

    public final Type typeOfMap = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * Callbacks driven per batch: processList receives the parsed items and their store records,
     * then processContents receives the database. processPage receives only a database and a page
     * number. The implementations here call setTransactionSuccessful in processPage and
     * processContents, so both expect an open transaction.
     */
    public interface ContentsAdditionProcess {
        boolean processPage(SQLiteDatabase db, int pageNum, boolean updateDb);

        boolean processList(boolean updateDb, int pageNum, boolean isNextWriteMode1, List<MGOnlineContentsListItem> items, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds);

        boolean processContents(SQLiteDatabase db, boolean updateDb, boolean expirationCheck, boolean isNextWriteMode1, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds);
    }

    /**
     * Template for processes that only update in-memory caches. processPage and processContents do
     * nothing and return true, so no table is written, while processList copies cached state onto
     * each item before handing it to processItem. Like the subclasses below, this is a non-static
     * inner class, so creating one needs an enclosing ContentsV1Tool instance.
     */
    public abstract class ContentsAdditionBaseProcess implements ContentsAdditionProcess {
        @Override
        public boolean processPage(SQLiteDatabase db, int pageNum, boolean updateDb) {
            return true;
        }

        @Override
        public boolean processList(boolean updateDb, int pageNum, boolean isNextWriteMode1, List<MGOnlineContentsListItem> items, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds) {
            // Checks firstContents, then recentItems, then latestContents of the static
            // MGContentsManager.itemCache. The maps are read directly, without a lock taken here,
            // and nothing is moved between caches, unlike the processList in addV1Contents.
            for (MGOnlineContentsListItem mgOnlineContentsListItem : items) {
                OnlineContentsItemCache onlineItemCache = MGContentsManager.itemCache;
                MGOnlineContentsListItem itemCache = onlineItemCache.firstContents.get(mgOnlineContentsListItem.contentsId);
                if (itemCache == null) {
                    itemCache = onlineItemCache.recentItems.get(mgOnlineContentsListItem.contentsId);
                }
                if (itemCache == null) {
                    itemCache = onlineItemCache.latestContents.get(mgOnlineContentsListItem.contentsId);
                }

                if (itemCache != null) {
                    mgOnlineContentsListItem.purchased = itemCache.purchased;
                    mgOnlineContentsListItem.lastDate = itemCache.lastDate;
                    mgOnlineContentsListItem.trialItem = itemCache.trialItem;
                    mgOnlineContentsListItem.oneTimeFreeItem = itemCache.oneTimeFreeItem;
                    mgOnlineContentsListItem.progress = itemCache.progress;
                    mgOnlineContentsListItem.checked = itemCache.checked;
                    mgOnlineContentsListItem.active = itemCache.active;

                    mgOnlineContentsListItem.retryCount = itemCache.retryCount;
                    mgOnlineContentsListItem.copyStatusFrom(itemCache);
                    mgOnlineContentsListItem.rank = itemCache.rank;

                    mgOnlineContentsListItem.displayed = itemCache.displayed;
                    mgOnlineContentsListItem.pending = itemCache.pending;
                    // A cached item without extras gets a new Bundle first. The new item then
                    // shares that same Bundle object, so changes made through either item are seen
                    // by both.
                    if (itemCache.extras == null) {
                        itemCache.extras = new Bundle();
                    }
                    mgOnlineContentsListItem.extras = itemCache.extras;

                    mgOnlineContentsListItem.notified = itemCache.notified;

                    mgOnlineContentsListItem.marked = itemCache.marked;
                    mgOnlineContentsListItem.position = itemCache.position;
                }

                // processItem runs for every item, whether or not a cached copy was found.
                processItem(mgOnlineContentsListItem);
            }
            return true;
        }

        public abstract void processItem(MGOnlineContentsListItem item);

        @Override
        public boolean processContents(SQLiteDatabase db, boolean updateDb, boolean expirationCheck, boolean isNextWriteMode1, Map<String, MGOnlineContentsListItemForDBStore> dbItems, ArrayList<String> contentsIds) {
            return true;
        }
    }

    public class TempContentsAdditionProcess extends ContentsAdditionBaseProcess {
        @Override
        public void processItem(MGOnlineContentsListItem item) {
            String contentsIdentifier = item.contentsId;
            OnlineContentsItemCache onlineItemCache = MGContentsManager.itemCache;
            // The item is added to recentItems only when containsKey reports the id absent, so
            // this code never replaces an entry that is already present. Sub contents, when
            // present, are stored in v2SubContentsCache under the item's id in either case.
            if (!onlineItemCache.containsKey(contentsIdentifier)) {
                onlineItemCache.recentItems.put(contentsIdentifier, item);
            }
            if (item.getSubContents() != null) {
                MGContentsManager.v2SubContentsCache.put(item.getContentsId(), item.getSubContents());
            }
        }
    }

    public class DownloadingContentsAdditionProcess extends ContentsAdditionBaseProcess {
        @Override
        public void processItem(MGOnlineContentsListItem item) {
            // Hands every item to MGContentsManager.putCachedItem under its contentsId.
            MGContentsManager.putCachedItem(item.contentsId, item);
        }
    }

    public class AdvanceGetContentsAdditionProcess extends ContentsAdditionBaseProcess {

        @Override
        public void processItem(MGOnlineContentsListItem item) {
            String contentsIdentifier = item.contentsId;
            ReentrantReadWriteLock.WriteLock lock = MGContentsManager.globalWriteLock;
            // The global write lock guards the firstContents put, and the finally block releases
            // it even if put throws.
            lock.lock();
            try {
                MGContentsManager.itemCache.firstContents.put(contentsIdentifier, item);
            } finally {
                lock.unlock();
            }
        }
    }

    public final void parseContents(ArrayList<Object> contents, int pageNum, final SimpleDateFormat contentsDateFormat, Pattern versionPattern, ArrayList<MGOnlineContentsListItem> items, HashMap<String, MGOnlineContentsListItemForDBStore> itemsToStore) {

        // Converts each Gson map into an MGOnlineContentsListItem appended to items, plus a store
        // record put into itemsToStore under the same id. An element missing a required value is
        // logged and skipped with continue, producing neither. Required values: content_id and
        // name must be non-empty, cover_url or else thumbnail must be non-empty, price and a
        // non-empty currency must exist, and a product id is needed unless the price is 0.
        for (Object obj : contents) {

            @SuppressWarnings("unchecked") Map<String, Object> content = (Map<String, Object>) obj;
            if (content.get("content_id") == null) {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() contents id not found cid=", null, "PUBLIS");
                continue;
            }
            String contentsId = (String) content.get("content_id");

            if (contentsId.length() == 0) {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() contents id length is 0 cid=", contentsId, "PUBLIS");
                continue;
            }

            int contentType = 1;    // コンテンツの形式

            String version = "1.0.0";   // コンテンツのバージョン。'1.0.0'形式

            // Only an element without sub_contents but with latest_versions gets a parsed version
            // and type; every other element keeps type 1 and "1.0.0". The chosen format is the
            // first entry of SLIM_CONFIG.VIEWER_FORMATS present in latest_versions, so that
            // array's order sets the preference.
            if (content.get("sub_contents") == null && content.get("latest_versions") != null) {    // サブコンテンツの無い作品

                // バージョン情報
                @SuppressWarnings("unchecked") Map<String, Object> versions = (Map<String, Object>) content.get("latest_versions");

                // 形式を取り出し
                String vformat = null;

                for (String vf : SLIM_CONFIG.VIEWER_FORMATS) {
                    if (versions.get(vf) != null) {
                        vformat = vf;
                        break;
                    }
                }

                // 形式
                if (vformat == null) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() vformat == null cid=", contentsId, "PUBLIS");
                    continue;
                }

                // コンテンツバージョン
                if (versions.get(vformat) == null) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() version == null cid=", contentsId, "PUBLIS");
                    continue;
                }

                // The version number arrives as a Double and is truncated to an int. formatVersion
                // then turns it into a string using the compiled pattern; a null or empty result
                // skips the element.
                int version2 = ((Double) versions.get(vformat)).intValue();
                version = MGContentsManager.formatVersion(version2, versionPattern);

                if (version == null || version.length() == 0) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() content_version == null or length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                }

                contentType = MGContentsManager.contentFormatCode(vformat);

            }

            String title = null;
            if (content.get("name") != null) {    // 作品名
                title = (String) content.get("name");
            } else {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() title not found cid=", contentsId, "PUBLIS");
                continue;
            }

            if (title.length() == 0) {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() title length is 0 cid=", contentsId, "PUBLIS");
                continue;
            }

            String description = null;
            if (content.get("description") != null) { // 概要
                description = (String) content.get("description");
            }

            String name = null;
            // cover_url takes precedence over thumbnail: if cover_url exists it must be non-empty,
            // and thumbnail is not looked at. For example, an empty cover_url skips the element
            // even when a thumbnail is given.
            if (content.get("cover_url") != null) {   // 表紙画像URL
                name = (String) content.get("cover_url");
                if (name.length() == 0) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() content_cover_url's length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                }
            } else {
                if (content.get("thumbnail") == null) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() thumbnail not found cid=", contentsId, "PUBLIS");
                    continue;
                }
                name = (String) content.get("thumbnail");   // 表紙画像ファイル名
                if (name.length() == 0) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() content_thumbnail's length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                }
            }

            // Stays 0 when cover_timestamp is missing.
            long size = 0;  // 表紙画像の時刻
            if (content.get("cover_timestamp") != null) {
                size = DateUtils.parseTimestamp((String) content.get("cover_timestamp"));
            }

            // カスタム画像情報取得
            MGOnlineContentsListItem.CustomImageInfo customImageInfo = null;
            // When images is present it must be complete. A missing base_url or files list, an
            // unparsable timestamp, or no custom_image1.jpg or custom_image2.jpg entry skips the
            // whole element, not just its custom image.
            if (content.get("images") != null) {
                @SuppressWarnings("unchecked") Map<String, Object> imagesInfo = (Map<String, Object>) content.get("images");
                if (imagesInfo == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() imagesInfo is null");
                    continue;
                }

                // カスタム画像のベースURL、ファイル一覧、および更新時刻取得
                String baseUrl = (String) imagesInfo.get("base_url");
                @SuppressWarnings("unchecked") List<Map<String, Object>> customImageFiles = (List<Map<String, Object>>) imagesInfo.get("files");
                if (baseUrl == null || customImageFiles == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() custom image not exist:" + " baseUrl=" + baseUrl + ", files=" + customImageFiles);
                    continue;
                }

                // ベースURLとカスタムイメージ１(カスタムイメージ２)のファイル名を連結
                StringBuilder customCoverFullUrl1 = new StringBuilder();
                StringBuilder customCoverFullUrl2 = new StringBuilder();

                // File names are matched ignoring case, and any other name is ignored.
                for (Map<String, Object> customImageFile : customImageFiles) {
                    String fileName = (String) customImageFile.get("name");
                    if ("custom_image1.jpg".equalsIgnoreCase(fileName)) {
                        PathUtils2.appendPath(customCoverFullUrl1, baseUrl, "/", fileName);
                    } else if ("custom_image2.jpg".equalsIgnoreCase(fileName)) {
                        PathUtils2.appendPath(customCoverFullUrl2, baseUrl, "/", fileName);
                    }
                }

                // If only one custom image is listed, both URLs come from it; for example, with
                // only custom_image2.jpg both are built from that entry. After this step the two
                // variables may refer to the same StringBuilder.
                if (customCoverFullUrl1.length() == 0) {
                    customCoverFullUrl1 = customCoverFullUrl2;
                } else if (customCoverFullUrl2.length() == 0) {
                    customCoverFullUrl2 = customCoverFullUrl1;
                }

                // 更新日時取得
                String timestamp = (String) imagesInfo.get("timestamp");
                Date customImageTimestamp = null;

                try {
                    customImageTimestamp = contentsDateFormat.parse(timestamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV1Tool : parseContents() CustomImage timestamp ParseException: " + e);
                    continue;
                }

                if (customCoverFullUrl1.length() == 0 || customCoverFullUrl2.length() == 0 || customImageTimestamp == null) {
                    Log.w("PUBLIS", "ContentsV1Tool : parseContents() CustomImage1 not exist");
                    continue;
                }

                customImageInfo = new MGOnlineContentsListItem.CustomImageInfo(customCoverFullUrl1.toString(), customCoverFullUrl2.toString(), customImageTimestamp);
            }

            String category = null;     // 日本円価格
            if (content.get("price") != null) {   // 価格
                // The price becomes an integer string; for example, 120.0 gives "120" and 99.9
                // gives "99". The product-id check further down compares this string with "0".
                category = Integer.toString(((Double) content.get("price")).intValue());
            } else {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() content_price not found cid=", contentsId, "PUBLIS");
                continue;
            }

            int count = 0;
            if (content.get("currency") != null) {    // 価格の通貨単位
                String currency = (String) content.get("currency");
                if (currency.length() == 0) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() currency's length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                }
                // count is 0 for "JPY" and 1 for any other non-empty currency code.
                count = (currency.equals("JPY")) ? 0 : 1;

            } else {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() currency not found cid=", contentsId, "PUBLIS");
                continue;
            }

            String thumbnailUrl = null;     // 有料価格
            if (content.get("price_in_coin") != null) {    // コイン単位の価格
                thumbnailUrl = Integer.toString(((Double) content.get("price_in_coin")).intValue());
            }

            String imageUrl = null;    // 報酬コイン数
            if (content.get("reward_coin_of_reading") != null) {
                imageUrl = Integer.toString(((Double) content.get("reward_coin_of_reading")).intValue());
            }

            String pathName = null;
            if (content.get("price_in_coin_for_ppv") != null) {   // 有料コイン単位の価格
                pathName = Integer.toString(((Double) content.get("price_in_coin_for_ppv")).intValue());
            }

            String version1 = version;  // コンテンツのバージョン。'1.0.0'形式

            // Tag groups are emitted in SLIM_CONFIG.TAG_GROUPS order, each matched to the first
            // JSON key equal to its name ignoring case. Groups with no matching key are left out.
            ArrayList<MGOnlineContentsListItem.TagGroup> tagGroups = new ArrayList<>();

            if (content.get("tags") != null) {
                @SuppressWarnings("unchecked") Map<String, Object> tags = (Map<String, Object>) content.get("tags");     // tagsブロック

                // 見つかったタググループの名前一覧
                ArrayList<String> tagNames = new ArrayList<>(tags.keySet());

                for (SLIM_CONFIG.TagGroupType tagGroupType : SLIM_CONFIG.TAG_GROUPS) {
                    String tagGroupName = tagGroupType.getGroupName();
                    String tagGroupNameInItems = null;

                    for (String tagName : tagNames) {
                        if (tagGroupName.equalsIgnoreCase(tagName)) {
                            tagGroupNameInItems = tagName;
                            break;
                        }
                    }

                    if (tagGroupNameInItems != null) {       // 該当するタググループが見つかった場合

                        // タグ情報一覧を取得してタグごとに処理
                        ArrayList<MGOnlineContentsListItem.TagGroupInfo> tagGroupInfos = new ArrayList<>();

                        @SuppressWarnings("unchecked") Map<String, Object> tagsInItems = (Map<String, Object>) tags.get(tagGroupNameInItems);

                        // A JSONException from addTagGroups is only printed, and the group is
                        // still added with whatever infos were collected.
                        try {
                            contentsManager.addTagGroups(tagsInItems, tagGroupInfos);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        tagGroups.add(new MGOnlineContentsListItem.TagGroup(tagGroupType, tagGroupInfos));
                    }
                }
            }

            String note;
            // An empty author is stored as null, the same as a missing one.
            if (content.get("author") != null) {
                note = (String) content.get("author");
                if (note.length() == 0) {
                    note = null;
                }
            } else {
                note = null;
            }

            String extra;
            // author2 and name2 are stored as keys from SearchUtils.toSearchKey, not as given.
            if (content.get("author2") != null) {
                extra = SearchUtils.toSearchKey((String) content.get("author2"));
            } else {
                extra = null;
            }

            String publisher;
            if (content.get("name2") != null) {
                publisher = SearchUtils.toSearchKey((String) content.get("name2"));
            } else {
                publisher = null;
            }

            String source;
            if (content.get("content_genre") != null) {  // ジャンル
                source = (String) content.get("content_genre");
            } else {
                source = null;
            }

            String genre;
            if (content.get("preview_url") != null) {
                genre = (String) content.get("preview_url");
            } else {
                genre = null;
            }

            String description2 = null;
            if (content.get("description2") != null) {
                description2 = (String) content.get("description2");
            }

            int sortOrder = 0;
            if (content.get("sort_code") != null) {    // 表示順
                sortOrder = ((Double) content.get("sort_code")).intValue();
            }

            Date fileModifiedDate = null;
            // Unlike the custom image timestamp, an unparsable deliver_start_date leaves the date
            // null and keeps the element.
            if (content.get("deliver_start_date") != null) {   // 作品配信開始日
                String dateStr = (String) content.get("deliver_start_date");

                try {
                    fileModifiedDate = contentsDateFormat.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            String productId = null;
            // A missing product id is allowed only when the price string is "0". For example,
            // price 0.0 with no android_product_id is kept, but price 300.0 without it is skipped.
            // An empty product id is always skipped.
            if (content.get("android_product_id") != null) {  // Google Play上のProduct ID
                productId = (String) content.get("android_product_id");
                if (productId.length() == 0) {
                    PathUtils2.logWithValue("ContentsV1Tool : parseContents() product_id's length is 0 cid=", contentsId, "PUBLIS");
                    continue;
                }
            } else if (!category.equals("0")) {
                PathUtils2.logWithValue("ContentsV1Tool : parseContents() price isn't 0 but product_id not found cid=", contentsId, "PUBLIS");
                continue;
            }

            String lookupKey = null;
            if (content.get("itunes_product_type") != null) { // 製品種別
                lookupKey = (String) content.get("itunes_product_type");
            }

            boolean enabledFlag = true;   // 利用可能フラグ
            // available must be a JSON boolean; any other type throws ClassCastException, which
            // addV1ContentsListAndDeleteDbIfNecessary turns into RESULT_NG.
            if (content.get("available") != null) {
                enabledFlag = (Boolean) content.get("available");
            }

            boolean isFavorite = false;
            // look_inside counts as true only when its number truncates to 1; for example, 1.0
            // gives true, while 0.0 and 2.0 give false.
            if (content.get("look_inside") != null) {
                isFavorite = (1 == ((Double) content.get("look_inside")).intValue());
            }

            @SuppressWarnings("unchecked") ArrayList<String> subContentIds = null;
            if (content.get("sub_contents") != null) {  // サブコンテンツ
                subContentIds = (ArrayList<String>) content.get("sub_contents");
            }

            ArrayList<MGOnlineContentsListItem.V2StyleSubContents> v2StyleSubContents = null;
            if (content.get("sub_contents_in_v2_style") != null) {  // サブコンテンツの追加情報
                @SuppressWarnings("unchecked") List<Map<String, Object>> v2StyleSubContentsList = (List<Map<String, Object>>) content.get("sub_contents_in_v2_style");
                v2StyleSubContents = new ArrayList<>();
                for (Map<String, Object> sub : v2StyleSubContentsList) {
                    String sub_content_id = (String) sub.get("content_id");              // 作品ID
                    String sub_title = (String) sub.get("name");                         // 作品名
                    String sub_serial_name = (String) sub.get("name2");                  // おおもとの作品名
                    // A missing sub-content serial_volume becomes 0, whereas a missing top-level
                    // serial_volume becomes -1.
                    Double serialVolumeDouble = (Double) sub.get("serial_volume");
                    int sub_serial_volume = (serialVolumeDouble != null ? serialVolumeDouble.intValue() : 0); // 第n巻 or 第n話
                    String sub_cover_url = (String) sub.get("cover_url");                // 作品画像URL
                    long sub_cover_timestamp = DateUtils.parseTimestamp((String) sub.get("cover_timestamp"));// 作品画像ファイルの時刻
                    v2StyleSubContents.add(new MGOnlineContentsListItem.V2StyleSubContents(sub_content_id, sub_title, sub_serial_name, sub_serial_volume, sub_cover_url, sub_cover_timestamp));
                }
            }

            // Items without parent_id get the marker string PARENT_ID_NONE rather than null.
            String subtitle = "PARENT_ID_NONE";
            if (content.get("parent_id") != null) {  // 親ID
                subtitle = (String) content.get("parent_id");
            }

            ArrayList<String> previousContents = null;  // 前巻話
            if (content.get("previous_contents") != null) {
                @SuppressWarnings("unchecked") ArrayList<String> previous_contents = (ArrayList<String>) content.get("previous_contents");
                previousContents = previous_contents;
            }

            ArrayList<String> nextContents = null;  // 次巻話
            if (content.get("next_contents") != null) {
                @SuppressWarnings("unchecked") ArrayList<String> next_contents = (ArrayList<String>) content.get("next_contents");
                nextContents = next_contents;
            }

            String serialName = null;   // 全巻話作品名
            if (content.get("serial_name") != null) {
                serialName = (String) content.get("serial_name");
            }

            String serialNamePronunciation = null;   // 全巻話作品読み
            if (content.get("serial_name_pronunciation") != null) {
                serialNamePronunciation = (String) content.get("serial_name_pronunciation");
            }

            String serialNameAbbreviation = null;   // 全巻話作品略称
            if (content.get("serial_name_abbreviation") != null) {
                serialNameAbbreviation = (String) content.get("serial_name_abbreviation");
            }

            int serialVolume = -1;   // 第N巻、第N話の数値
            if (content.get("serial_volume") != null) {
                serialVolume = ((Double) content.get("serial_volume")).intValue();
            }

            String workIdToken = null;
            if (content.get("work") != null) {
                @SuppressWarnings("unchecked") Map<String, Object> workDict = (Map<String, Object>) content.get("work");
                if (workDict.get("work_id_token") != null) {
                    workIdToken = (String) workDict.get("work_id_token");
                }
            }

            boolean isEpisode = false;

            if (content.get("is_episode") != null) {
                isEpisode = (Boolean) content.get("is_episode");
            }

            boolean isSelected = false;
            if (content.get("medal_available") != null) {
                isSelected = (Boolean) content.get("medal_available");
            }

            // Arguments are positional, so their order must follow the constructor's parameters.
            // The literal false, null and false values are fixed for every item parsed here.
            items.add(
                    new MGOnlineContentsListItem(
                            contentsId, title, publisher,
                            name, size, customImageInfo, description, description2,
                            category, count, thumbnailUrl, imageUrl, pathName,
                            version1, note, extra, source, genre,
                            sortOrder, fileModifiedDate, productId, lookupKey, subtitle,
                            tagGroups, enabledFlag, false,
                            null, isFavorite, contentType, pageNum, coverBitmapRenderer,
                            databaseManager, subContentIds, v2StyleSubContents, false, false,
                            previousContents, nextContents, serialName, serialNamePronunciation,
                            serialNameAbbreviation, serialVolume, isEpisode, workIdToken, isSelected,
                            readLock, writeLock));

            // Store record fields are filled from locals under unrelated names. For example,
            // lookupKey holds the product id, title the product type, author the title, genre
            // description2, version the preview URL, pageCount the sort order, width the content
            // type, rank the serial volume and sortKey the work token. isNew, updatedAt, isLocked
            // and isBookmarked start as false or null and are set from the cache later by the
            // processList implementations in addV1Contents and ContentsV1ToolPageCopyProcess.
            MGOnlineContentsListItemForDBStore dbItem = new MGOnlineContentsListItemForDBStore();
            dbItem.contentsIdentifier = contentsId;
            dbItem.lookupKey = productId;
            dbItem.title = lookupKey;
            dbItem.subtitle = subtitle;
            dbItem.author = title;
            dbItem.publisher = publisher;
            dbItem.name = name;
            dbItem.size = size;
            dbItem.customImage = customImageInfo;
            dbItem.description = description;
            dbItem.genre = description2;
            dbItem.category = category;
            dbItem.count = count;
            dbItem.thumbnailUrl = thumbnailUrl;
            dbItem.imageUrl = imageUrl;
            dbItem.pathName = pathName;
            dbItem.isNew = false;
            dbItem.label = version1;
            dbItem.note = note;
            dbItem.extra = extra;
            dbItem.source = source;
            dbItem.version = genre;
            dbItem.updatedAt = null;
            dbItem.isFavorite = isFavorite;
            dbItem.pageCount = sortOrder;
            dbItem.publishedAt = fileModifiedDate;
            dbItem.tagGroups = tagGroups.toArray(new MGOnlineContentsListItem.TagGroup[0]);
            dbItem.enabledFlag = enabledFlag;
            dbItem.width = contentType;
            dbItem.height = pageNum;
            // Each list is copied into an array, and a missing list stays null.
            dbItem.keywords = subContentIds != null ? subContentIds.toArray(new String[0]) : null;
            dbItem.isLocked = false;
            dbItem.isBookmarked = false;
            dbItem.categories = previousContents != null ? previousContents.toArray(new String[0]) : null;
            dbItem.aliases = nextContents != null ? nextContents.toArray(new String[0]) : null;
            dbItem.secondaryTitle = serialName;
            dbItem.tertiaryTitle = serialNamePronunciation;
            dbItem.quaternaryTitle = serialNameAbbreviation;
            dbItem.rank = serialVolume;
            dbItem.isHidden = isEpisode;
            dbItem.sortKey = workIdToken;
            dbItem.isSelected = isSelected;

            // A later element with the same content_id replaces the earlier record in this map,
            // while items keeps both list entries.
            itemsToStore.put(contentsId, dbItem);
        }
    }

    public final MGContentsManager.UpdateDbResult saveContents(ArrayList<Object> contents, boolean updateDb, MGTaskManager.Cancellable task, boolean expirationCheck, int pageNum, ArrayList<String> contentsIds, boolean isNextWriteMode1, ContentsAdditionProcess process) {

        System.gc();

        // lookInsideTag is set to "1" under its own lock for every batch, including one that is
        // then cancelled.
        synchronized (contentsManager.lookInsideTagLock) {
            contentsManager.lookInsideTag = "1";
        }

        Pattern versionPattern = MGContentsManager.versionPattern();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        // The custom image timestamp and deliver_start_date are both parsed with the shared
        // DateUtils.contentsDateFormat.
        SimpleDateFormat contentsDateFormat = DateUtils.contentsDateFormat;

        ArrayList<MGOnlineContentsListItem> items = new ArrayList<MGOnlineContentsListItem>();
        HashMap<String, MGOnlineContentsListItemForDBStore> itemsToStore = new HashMap<String, MGOnlineContentsListItemForDBStore>();

        // Cancellation is checked once per batch, before parsing, so a cancel takes effect at the
        // next batch. The RESULT_CANCEL returned here ends the whole import.
        if (task != null && task.isTaskCancelled()) {
            Log.w("PUBLIS", "ContentsV1Tool : saveContents cancelled return UpdateDbResult.RESULT_CANCEL");
            return MGContentsManager.UpdateDbResult.RESULT_CANCEL;
        }

        parseContents(contents, pageNum, contentsDateFormat, versionPattern, items, itemsToStore);
        return saveContentsToDatabase(contents, updateDb, task, expirationCheck, pageNum, contentsIds, isNextWriteMode1, items, itemsToStore, process);
    }

    public final MGContentsManager.UpdateDbResult addContentsToList(boolean updateDb, int pageNum, ArrayList<String> contentsIds, boolean isNextWriteMode1, List<MGOnlineContentsListItem> items, Map<String, MGOnlineContentsListItemForDBStore> itemsToStore, ContentsAdditionProcess process) {
        // The list runner is run through runWithWriteLock, and its integer result is converted
        // back with fromIntegerValue, so the runner must return a value that maps onto
        // UpdateDbResult.
        ContentsV1ToolListOperationRunner listOperationRunner = new ContentsV1ToolListOperationRunner(this, process, updateDb, pageNum, isNextWriteMode1, items, itemsToStore, contentsIds);
        return MGContentsManager.UpdateDbResult.fromIntegerValue(contentsManager.runWithWriteLock(listOperationRunner));
    }

    public final MGContentsManager.UpdateDbResult saveContentsToDatabase(ArrayList<Object> contents, boolean updateDb, MGTaskManager.Cancellable task, boolean expirationCheck, int pageNum, ArrayList<String> contentsIds, boolean isNextWriteMode1, List<MGOnlineContentsListItem> items, Map<String, MGOnlineContentsListItemForDBStore> itemsToStore, ContentsAdditionProcess process) {
        // The list step runs first. Any result other than RESULT_OK returns before a transaction
        // is started, so the database is not touched for that batch.
        MGContentsManager.UpdateDbResult result = addContentsToList(updateDb, pageNum, contentsIds, isNextWriteMode1, items, itemsToStore, process);

        if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
            return result;
        }

        // データベースへの追加
        ContentsV1ToolDbOperationRunner dbOperationRunner = new ContentsV1ToolDbOperationRunner(this, process, updateDb, expirationCheck, isNextWriteMode1, itemsToStore, contentsIds);

        // The contents step runs through runDbTransaction. RESULT_OK_RECEIVE_CONTENT_EMPTY depends
        // on the raw contents list, not on items, so a batch whose elements were all skipped by
        // parseContents still returns RESULT_OK.
        result = contentsManager.runDbTransaction(dbOperationRunner, true);

        if (result != MGContentsManager.UpdateDbResult.RESULT_OK) {
            return result;
        }

        if (contents.isEmpty()) {
            result = MGContentsManager.UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY;
        }

        return result;
    }
}
