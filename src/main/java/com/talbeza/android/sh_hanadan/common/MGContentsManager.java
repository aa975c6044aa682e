/*
 * Keeps the reader's content data in step with files and the database: it parses each content's
 * info JSON into ContentsInfo and its decrypted license JSON into MGLicense, checks the files on
 * disk against the license's file list, and holds the online list items in the static itemCache
 * guarded by globalLock. The static helpers parse and check; the instance methods use the
 * databaseManager, fileManager, ppvManager and coverRenderer fields, which the constructor never
 * sets, so they must be assigned before those methods run. Viewer methods build page and image
 * paths from currentContents, so setCurrentContents or setCurrentContentsInfo must come first.
 * Status changes, download reports and list events go out to Observers as ObserverNotificationInfo
 * objects.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.util.EpubFileListComparator;
import com.talbeza.android.sh_hanadan.common.util.EpubJpegFileListComparator;
import com.talbeza.android.sh_hanadan.util.ContentPermissionUtil;
import com.talbeza.android.sh_hanadan.util.CoverRenderer;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGLinkHistory;
import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGContentsManager extends Observable {
    /**
     * Fair read-write lock shared by every manager instance. It guards itemCache and
     * cachedItemList: lookups such as findOnlineItem take the read lock, and changes such as
     * putCachedItem, removeItem and applySavedItems take the write lock. A thread that holds the
     * read lock cannot then take the write lock, because ReentrantReadWriteLock does not upgrade.
     */
    public static final ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock(true);
    public static final ReentrantReadWriteLock.ReadLock globalReadLock = globalLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock globalWriteLock = globalLock.writeLock();

    /**
     * Single cache behind all online item lookups. Its maps (active items, firstContents,
     * recentItems, latestContents, totalItems and savedItems) are searched and moved between by
     * the methods below, and savedItems being present marks a list update in progress.
     */
    public static final OnlineContentsItemCache itemCache = new OnlineContentsItemCache();

    // Cache for V2Style SubContents info
    public static final Map<String, MGOnlineContentsListItem.V2StyleSubContents[]> v2SubContentsCache =
            new HashMap<String, MGOnlineContentsListItem.V2StyleSubContents[]>();

    /**
     * Snapshot returned by getOnlineContentsList. Every method that changes the item maps sets it
     * to null so the next read rebuilds it; volatile so that null is seen at once by other
     * threads.
     */
    public static volatile List<MGOnlineContentsListItem> cachedItemList = null;
    /**
     * Monitor that deleteFiles holds while it removes files, so two deletions never run against
     * the disk at once.
     */
    public static final Object cacheLock = new Object();
    /**
     * Gson type for a list of untyped values, used both to read a license stored as a JSON array
     * and to write one back as a one-element array in parseLicenseObject.
     */
    public static final Type listType = new TypeToken<ArrayList<Object>>() {}.getType();

    public CoverRenderer coverRenderer;
    /**
     * Read once into a local by parseLightContentsList, which does nothing but log when it is
     * null.
     */
    public volatile ContentsV1Tool contentsV1Tool;
    public volatile ContentsV2Tool contentsV2Tool;
    public MGDatabaseManager databaseManager;
    public MGFileManager fileManager;
    public MGTaskManager taskManager;
    public PpvManager ppvManager;

    /**
     * Instance lock for downloadedContents: reloadDownloadedContents and deleteContents take the
     * write lock, and refreshOnlineContentsList holds the read lock while refreshItemStatus reads
     * the map.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    public final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    public final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Content id to downloaded entry, filled from the database by reloadDownloadedContents;
     * refreshItemStatus uses it to decide whether an item counts as downloaded.
     */
    public volatile Map<String, MGDownloadedContentsListItem> downloadedContents = new HashMap<>();
    /**
     * Contents open in the viewer. While null, every path getter returns null and
     * convertNativePage and convertPageNumber throw.
     */
    public volatile ContentsInfo currentContents = null;

    // ビューアーに必要な一時的な情報
    public String lookInsideTag = null;
    public final Object lookInsideTagLock = new Object();
    /**
     * fileTag, pageGroupIndex and pageGroupCount must all be set (non-null, not -1) before
     * getPagePath returns a path.
     */
    public volatile String fileTag = null;
    public volatile int pageGroupIndex = -1;
    public volatile int pageGroupCount = -1;
    /**
     * A value of 1 makes getPagePath number the files of a group in reverse; any other value keeps
     * them in order.
     */
    public volatile int pageReadingDirection = 0;
    /**
     * Page visit stack for the viewer. clearLinkHistory sets it to null, after which
     * addLinkHistory returns -1 and setLinkHistoryIndex does nothing.
     */
    public ArrayList<MGLinkHistory> linkHistory = new ArrayList<>();

    // データベースロック用オブジェクト
    public final Object dbLock;
    public String magazineSiteId;
    /**
     * Backing map for internTagName; it is only touched inside that synchronized method.
     */
    public final Map<String, String> tagNames;
    public final ThreadPoolExecutor downloadExecutor;
    /**
     * Attached to each item's listStatus by refreshItemStatus, so that item status changes reach
     * this manager's observers.
     */
    public final OnContentsStatusChangedListener statusListener;

    public Context context;
    /**
     * Decryption keys handed to decryptLicense by loadLicense, updateLookInsideInfo and
     * onDownloadCompleted; secondaryKey may be null.
     */
    public String primaryKey;
    public String secondaryKey;

    /**
     * Builds the download executor and the status listener and stores the context and keys; the
     * manager fields are left null for the caller to fill.
     */
    public MGContentsManager(Context context, String primaryKey, String secondaryKey)
    {
        new ArrayList<>();
        dbLock = new Object();
        magazineSiteId = null;
        SLIM.registerPath("checkouts/pnew2");
        tagNames = new HashMap<>();
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core
        // size only when the queue is full, which never happens, so tasks such as those from
        // deleteContentsAsync run one at a time in submission order.
        downloadExecutor = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable);
                        // Workers run at minimum priority, below normal-priority threads such as
                        // the UI thread.
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                });
        statusListener = new OnContentsStatusChangedListener() {
            @Override
            public void onStatusChanged(final String contentId, ContentsListStatus.ContentsStatus status) {
                // Observers hear about the change first; removal from latestContents follows on
                // another thread for the two statuses tested below.
                notifyContentsStatusChanged(contentId, status);
                int ordinal = status.ordinal();
                // these states drop the item from the latest contents cache in the background
                if (ordinal == 0 || ordinal == 7) {
                    // removeItem waits for globalWriteLock; running it on a new thread lets
                    // onStatusChanged return at once even when the calling thread holds
                    // globalReadLock, which could not be turned into the write lock.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            removeItem(contentId);
                        }
                    });
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
            }
        };
        this.context = context;
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
    }

    // tries the primary key, then an empty key, then the secondary key
    public static byte[] decryptLicense(byte[] license, byte[] key, byte[] secondaryKey) {
        // A null result marks a failed attempt. Each fallback runs only if the one before it gave
        // null, so the primary key costs one native call when it works.
        byte[] decrypted = nativeDecryptLicense(license, key);
        if (decrypted == null) {
            decrypted = nativeDecryptLicense(license, new byte[0]);
        }
        // The secondary key is skipped when it is null; if all attempts fail the result is null,
        // which every license parser then turns into a null license.
        return decrypted == null && secondaryKey != null ? nativeDecryptLicense(license, secondaryKey) : decrypted;
    }

    /**
     * Turns info JSON into one ContentsInfo per entry of "issues". The keys version, issues,
     * content_id, content_name and content_version are required: a missing one, a wrong type or a
     * bad number throws, is printed, and makes the whole result null. Null input and an empty
     * issues array also give null.
     */
    public static ArrayList<ContentsInfo> parseContentsInfoJson(byte[] buf) {
        if(buf == null) {
            return null;
        }
        ArrayList<ContentsInfo> infoList = new ArrayList<ContentsInfo>();
        try {
            JSONArray arr = new JSONArray(new String(buf));
            // Only the first element of the top array is read; any further elements are ignored.
            if (arr.length() > 0) {
                JSONObject topObj = arr.getJSONObject(0);
                String version = topObj.getString("version");
                JSONArray issues = topObj.getJSONArray("issues");
                for (int i=0; i < issues.length(); i++) {
                    JSONObject issue = issues.getJSONObject(i);
                    String contentId = issue.getString("content_id");
                    String contentName = issue.getString("content_name");
                    String contentVersion = issue.getString("content_version");
                    boolean isMultiLanguage = false;
                    ArrayList<String> languages = null;
                    if (issue.has("multi_language")) {
                        JSONArray multiLanguage = issue.getJSONArray("multi_language");
                        if (multiLanguage.length() > 0) {
                            isMultiLanguage = true;
                            languages = new ArrayList<String>();
                            for (int k = 0; k < multiLanguage.length(); k++) {
                                JSONObject content = multiLanguage.getJSONObject(k);
                                String language = content.getString("language");
                                languages.add(language);
                            }
                        }
                    }
                    boolean isDaily = false;
                    ArrayList<Integer> dailyPageList = null;
                    if(issue.has("daily_page")) {
                        String suffix = issue.getString("daily_page");
                        // Only digits, commas and hyphens are accepted; any other daily_page text
                        // leaves the entry with no daily pages.
                        if ( suffix.matches("[0-9,-]+")) {
                            String targetNumberString = suffix;
                            dailyPageList = new ArrayList<Integer>();
                            // "1,3-5" のような指定をページ番号のリストに展開する
                            String[] arrayOfPageNumberGroup = targetNumberString.split(",");
                            for (int k = 0; k < arrayOfPageNumberGroup.length; ++k) {
                                if (-1 == arrayOfPageNumberGroup[k].indexOf("-")) {
                                    // An empty group throws here: "1,,2" splits into "1", "" and
                                    // "2", and Integer.valueOf("") fails, so the whole parse
                                    // returns null. A trailing comma is harmless because split
                                    // drops trailing empty strings.
                                    dailyPageList.add(Integer.valueOf(arrayOfPageNumberGroup[k]));
                                } else {
                                    // A range expands inclusively: "3-5" adds 3, 4 and 5, and
                                    // "5-3" is swapped to the same. "1,3-5" gives [1, 3, 4, 5]. A
                                    // group with more than one hyphen, such as "1-2-3", splits
                                    // into three parts and is skipped.
                                    String[] arrayOfPageNumber = arrayOfPageNumberGroup[k].split("-");
                                    if (2 == arrayOfPageNumber.length) {
                                        int numberOfStart = Integer.valueOf(arrayOfPageNumber[0]);
                                        int numberOfEnd = Integer.valueOf(arrayOfPageNumber[1]);
                                        if (numberOfEnd < numberOfStart) {
                                            int swap = numberOfStart;
                                            numberOfStart = numberOfEnd;
                                            numberOfEnd = swap;
                                        }
                                        for (int l = numberOfStart; l <= numberOfEnd; ++l) {
                                            dailyPageList.add(Integer.valueOf(l));
                                        }
                                    }
                                }
                            }
                            // The daily flag needs at least one page; "3-" splits into one part,
                            // adds nothing, and leaves isDaily false.
                            if ( dailyPageList.size() > 0 ) {
                                isDaily = true;
                            }
                        }
                    }
                    boolean indexPageList = false;
                    ArrayList<Integer> indexPageNoList = null;
                    ArrayList<Integer> dailyIndexPageNoList = null;
                    if(issue.has("index_view")) {
                        JSONArray indexPages = issue.getJSONArray("index_view");
                        if (indexPages.length() > 0) {
                            indexPageList = true;
                            indexPageNoList = new ArrayList<Integer>();
                            for (int k = 0; k < indexPages.length(); k++) {
                                JSONObject indexPage = indexPages.getJSONObject(k);
                                int pageNumber = indexPage.getInt("link_page");
                                // link_page counts from 1 and is stored counting from 0, so
                                // link_page 5 is kept as 4.
                                indexPageNoList.add(pageNumber - 1);
                                if (isDaily && indexPage.has("daily_index") && indexPage.getBoolean("daily_index")) {
                                    if (dailyIndexPageNoList == null) {
                                        dailyIndexPageNoList = new ArrayList<Integer>();
                                    }
                                    // Each daily index entry adds a pair of numbers from its
                                    // position k: k = 0 adds 1 and 2, k = 2 adds 5 and 6.
                                    // checkMissingFile matches these against the three digits
                                    // after "_index_" in file names. The isDaily test relies on
                                    // daily_page having been parsed earlier in this same entry.
                                    dailyIndexPageNoList.add((k + 1) * 2 - 1);
                                    dailyIndexPageNoList.add((k + 1) * 2);
                                }
                            }
                        }
                    }
                    // 0 when absent or unrecognised, 1 for "landscape", 2 for "portrait".
                    int screenOrientation = 0;
                    if (issue.has("screen_orientation")) {
                        String suffix = issue.getString("screen_orientation");
                        if (suffix != null) {
                            if (suffix.equals("landscape")) {
                                screenOrientation = 1;
                            } else if (suffix.equals("portrait")) {
                                screenOrientation = 2;
                            }
                        }
                    }
                    // Format code 1 is the default both here and in contentFormatCode for null or
                    // empty text.
                    int contentFormat = 1;
                    if (issue.has("content_format")) {
                        String suffix = issue.getString("content_format");
                        contentFormat = contentFormatCode(suffix);
                    }
                    int numberOfPages = 0;
                    if (issue.has("number_of_pages")) {
                        numberOfPages = issue.getInt("number_of_pages");
                    }
                    int leftBinding = 0;
                    if (issue.has("binding_type")) {
                        // 0 for "BoundOnTheLeftHandSide" or when the key is absent, 1 for any
                        // other binding text.
                        leftBinding = (issue.getString("binding_type").equals("BoundOnTheLeftHandSide"))?0:1;
                    }
                    // The default is the four-letter text "null", not a null reference, so paths
                    // built from imagePrefix always have some text in that place.
                    String imagePrefix = "null";
                    if (issue.has("image_prefix")) {
                        imagePrefix = issue.getString("image_prefix");
                    }
                    String imageSuffix = "";
                    if (issue.has("image_suffix")) {
                        imageSuffix = issue.getString("image_suffix");
                    }
                    String textSuffix = "";
                    if (issue.has("text_suffix")) {
                        textSuffix = issue.getString("text_suffix");
                    }
                    // Stored as the info's jsonSuffix, which getPageFilePath appends to "_layer"
                    // page files.
                    String metaSuffix = ".enc";
                    if (issue.has("json_suffix")) {
                        metaSuffix = issue.getString("json_suffix");
                    }
                    // Only cover_type 1, 2 or 3 is kept; any other number leaves 0.
                    int contentType = 0;
                    if (issue.has("cover_type")) {
                        int suffix = issue.getInt("cover_type");
                        if( 1 == suffix ) {
                            contentType = 1;
                        } else if ( 2 == suffix ) {
                            contentType = 2;
                        } else if ( 3 == suffix ) {
                            contentType = 3;
                        }
                    }
                    int middleImageWidth = 0;
                    if (issue.has("medium_image_width")) {
                        middleImageWidth = issue.getInt("medium_image_width");
                    }
                    int middleImageHeight = 0;
                    if (issue.has("medium_image_height")) {
                        middleImageHeight = issue.getInt("medium_image_height");
                    }
                    int largeImageWidth = 0;
                    if (issue.has("large_image_width")) {
                        largeImageWidth = issue.getInt("large_image_width");
                    }
                    int largeImageHeight = 0;
                    if (issue.has("large_image_height")) {
                        largeImageHeight = issue.getInt("large_image_height");
                    }
                    // Set when this parse runs; the JSON carries no creation date.
                    Date dateOfCreation = new Date();

                    ContentsInfo info = new ContentsInfo(version, contentId, contentName ,
                            contentVersion, contentFormat, isMultiLanguage, languages,
                            indexPageList, indexPageNoList, isDaily,
                            dailyPageList, dailyIndexPageNoList,
                            screenOrientation, numberOfPages, leftBinding,
                            imagePrefix, imageSuffix, textSuffix, metaSuffix,
                            contentType, middleImageWidth, middleImageHeight, largeImageWidth, largeImageHeight,
                            dateOfCreation);

                    infoList.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Reached with an empty list when the issues array is empty, so no entries and a failed
        // parse look the same to callers.
        if (infoList.size() < 1) {
            return null;
        }
        return infoList;
    }

    /**
     * Reads a decrypted license: a JSON array (or a single object) whose first element holds
     * "version", an "agreement" object and a "contents" list of files. Null input gives null; any
     * exception, such as a missing agreement or a value of the wrong type, is printed and leaves
     * null.
     */
    public static MGLicense parseLicenseJson(byte[] buf) {
        MGLicense retObj  = null;
        if ( buf == null ) {
            return null;
        }
        try {
            Gson gson = new Gson();
            List<Map<String, Object>> objs;

            try
            {
                // Gson turns JSON numbers read into untyped Objects into Double, which is why
                // every number below is cast to Double before intValue.
                objs = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(buf)), listType);
            }
            // ライセンスがリストではなく単一のオブジェクトで保存されている場合
            catch (JsonSyntaxException e)
            {
                // The input is read again from a fresh stream, since the first reader has been
                // used up by the failed attempt.
                Map<String, Object> topObj = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(buf)), Map.class);
                objs = Collections.singletonList(topObj);
            }
            if (objs.size() > 0) {
                Map<String, Object> topObj = objs.get(0);
                String version = (String)topObj.get("version");
                Map<String, Object> agreement = (Map<String, Object>)topObj.get("agreement");
                String contentId = (String)agreement.get("content_id");
                String key = (String)agreement.get("key");
                String permission = null;
                if (agreement.containsKey("permission")) {
                    // permission is a nested object, so toString gives Map text such as
                    // "{type=page, end=5.0}", which the replace turns into "{type:page, end:5.0}".
                    permission = agreement.get("permission").toString().replace('=', ':');
                }
                String contentType = (String)agreement.get("content_type");
                String urlPrefix = (String)agreement.get("url_prefix");
                if (agreement.containsKey("datetime")) {
                    String datetime = (String)agreement.get("datetime");
                }
                String contentVersion = null;
                if (agreement.containsKey("content_version")) {
                    // content_version arrives as a number, e.g. 120.0 becomes "1.2.0". If the key
                    // is absent contentVersion stays null, and the MGLicense constructor's
                    // parseVersionInt then throws, so the catch below returns null.
                    int version2 = ((Double)(agreement.get("content_version"))).intValue();
                    contentVersion = formatVersion(version2, null);
                }
                int contentFormat = 1;
                if (agreement.containsKey("content_format")) {
                    String suffix = (String)agreement.get("content_format");
                    contentFormat = contentFormatCode(suffix);
                }
                String jarFileName = (String)agreement.get("jar_file_name");
                long jarFileSize = (long)(((Double)(agreement.get("jar_file_size"))).intValue());
                String layerJarFileName = null;
                long layerJarFileSize = 0;
                if (agreement.containsKey("layer_jar_file_name")) {
                    layerJarFileName = (String)agreement.get("layer_jar_file_name");
                    // The layer size is read only for a non-empty name; an empty name leaves size
                    // 0, which makes checkJarFile skip the layer check.
                    if (layerJarFileName.length() != 0) {
                        layerJarFileSize = (long)(((Double)(agreement.get("layer_jar_file_size"))).intValue());
                    }
                }
                ArrayList<MGDLFileItem> fileItems = new ArrayList<MGDLFileItem>();
                // Files keep the order of the JSON array here; loadLicenseFromFiles may reorder
                // them afterwards.
                ArrayList<Object> contents = (ArrayList<Object>)topObj.get("contents");
                for (int j = 0; j < contents.size(); j++)
                {
                    Map<String, Object> content = (Map<String, Object>)contents.get(j);
                    String fileName = (String)content.get("content_file_name");
                    long fileSize = (long)((Double)content.get("content_file_size")).intValue();
                    fileItems.add(new MGDLFileItem(fileName, fileSize));
                }
                retObj = new MGLicense(contentId, permission, urlPrefix,
                        contentVersion,contentFormat, jarFileName, jarFileSize,
                        layerJarFileName, layerJarFileSize, fileItems);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Plain concatenation with no separator: "c1/p_001_large" and ".jpg" give
     * "c1/p_001_large.jpg"; fileManager plays no part in the result.
     */
    public static String appendFileName(String imagePath, String subfolder, MGFileManager fileManager) {
        return new StringBuilder(imagePath).append(subfolder).toString();
    }

    /**
     * Takes the "license" member of a top-level object, wraps it in a one-element array and reuses
     * parseLicenseJson, so both stored shapes go through one parser. A missing member becomes
     * [null], which fails inside parseLicenseJson and gives null.
     */
    public static MGLicense parseLicenseObject(byte[] data, String contentId)
    {
        MGLicense retObj = null;
        if (data == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            Map<String, Object> licenseObj = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), Map.class);
            Map<String, Object> topObj = (Map<String, Object>)licenseObj.get("license");

            ArrayList<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
            arr.add(topObj);

            retObj = parseLicenseJson(gson.toJson(arr, listType).getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Same wrapping as parseLicenseObject, for a top-level object that carries purchased_date next
     * to license; the license member alone decides the result.
     */
    public static MGLicense parseLicenseWithPurchaseDate(byte[] buf, String contentId) {
        MGLicense retObj  = null;
        if ( buf == null ) {
            return null;
        }
        try {
            Gson gson = new Gson();

            Map<String, Object> topObj = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(buf)), Map.class);
            String purchaseDate = (String)topObj.get("purchased_date");

            Map<String, Object> licenseObj = (Map<String, Object>)topObj.get("license");
            ArrayList<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
            arr.add(licenseObj);
            retObj = parseLicenseJson(gson.toJson(arr, listType).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * One or more leading digits, then exactly two single digits: "120" splits into 1, 2, 0 and
     * "1203" into 12, 0, 3. A new Pattern is compiled per call, so loops such as
     * parseLightContentsList compile it once and pass it in.
     */
    public static Pattern versionPattern() {
        return Pattern.compile("^(\\d+)(\\d)(\\d)$");
    }

    /**
     * Returns the item that was stored under the id before, or null.
     */
    public static MGOnlineContentsListItem putCachedItem(String contentId,
                                                         MGOnlineContentsListItem item)
    {
        globalWriteLock.lock();
        try {
            return itemCache.latestContents.put(contentId, item);
        } finally {
            globalWriteLock.unlock();
        }
    }

    /**
     * Reads firstContents only, not latestContents where putCachedItem writes.
     */
    public static MGOnlineContentsListItem getCachedItem(String contentId)
    {
        globalReadLock.lock();
        try {
            return itemCache.firstContents.get(contentId);
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * Any older entry for the id is replaced. The returned id is a new String copy of the item's
     * id.
     */
    public static String cacheItemById(MGOnlineContentsListItem item)
    {
        globalWriteLock.lock();
        try {
            String id = new String(item.getContentsId());
            OnlineContentsItemCache cache = itemCache;
            cache.recentItems.remove(id);
            cache.recentItems.put(id, item);
            return id;
        } finally {
            globalWriteLock.unlock();
        }
    }

    /**
     * Loads the info file of contentId and saves it through addContentsInfo. Only when both work
     * and deleteInfoJson is set are the three info files deleted and true returned; a successful
     * save with deleteInfoJson false still returns false.
     */
    public static boolean registerContentsInfo(String contentId, MGFileManager fileManager, MGDatabaseManager databaseManager,
            String key1, String key2, boolean deleteInfoJson) {
        byte[] buf = readInfoJsonBytes(contentId, fileManager);
        if (buf != null && addContentsInfo(buf, databaseManager, fileManager, key1, key2) && deleteInfoJson) {
            MGFileManager.delete(new StringBuilder(contentId).append(File.separatorChar).append("info_1_0_0.json").toString());
            MGFileManager.delete(new StringBuilder(contentId).append(File.separatorChar).append("aozora_info_1_0_0.json").toString());
            MGFileManager.delete(new StringBuilder(contentId).append(File.separatorChar).append("wallpaper_info_1_0_0.json")
                    .toString());
            return true;
        }
        return false;
    }

    /**
     * Called from the status listener's background thread for the statuses it selects.
     */
    public static MGOnlineContentsListItem removeItem(String contentId)
    {
        globalWriteLock.lock();
        try {
            return itemCache.latestContents.remove(contentId);
        } finally {
            globalWriteLock.unlock();
        }
    }

    /**
     * Resolves contentId/appendix through MGFileManager.toFullPath; isSecured selects which
     * storage area toFullPath uses. Null info gives null.
     */
    public static String getContentsFilePath(ContentsInfo ci, String appendix, boolean isSecured)
    {
        if (ci == null)
        {
            return null;
        }
        return MGFileManager.toFullPath(ci.contentId + File.separatorChar + appendix, isSecured);
    }

    /**
     * コンテンツのファイルを置くディレクトリが端末上にあるか
     */
    public static boolean isContentsAvailable(String contentsPath) {
        return contentsPath != null && MGFileManager.exists(contentsPath);
    }

    /**
     * 一覧のアイテムが本編または立ち読みをダウンロード済みなら true
     */
    public static boolean isDownloadedContents(String contentId) {
        // An id found in none of the caches counts as not downloaded, so needsDownload returns
        // true for it.
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        return item != null && item.isReadyToOpen();
    }

    /**
     * ダウンロード済みでなければ true
     */
    public static boolean needsDownload(String contentId) {
        return !isDownloadedContents(contentId);
    }

    /**
     * 話売り(エピソード)のコンテンツなら true
     */
    public static boolean isEpisodeContent(String contentId) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        return item != null && item.shuhoMagazinePurchase;
    }

    /**
     * ページ単位で読み込みながら表示(プログレッシブダウンロード)できる画像形式のコンテンツなら true
     */
    public static boolean isProgressiveDownloadContents(String contentId) {
        return isImageBasedContent(contentId);
    }

    /**
     * コンテンツの形式をこのアプリのビューアーが表示できるなら true
     */
    public static boolean isSupportedContents(String contentId) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item == null) {
            return false;
        }
        // item.renewableCount is passed as the format code; contentFormatName turns it into a
        // SLIM.ContentFormat name (jpg for unknown codes), which must appear in
        // SLIM_CONFIG.VIEWER_FORMATS.
        String formatName = contentFormatName(item.renewableCount);
        for (String format : SLIM_CONFIG.VIEWER_FORMATS) {
            if (format.equals(formatName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "120" のような数字だけのバージョンを "1.2.0" の形にする。それ以外はそのまま返す
     */
    public static String extractVersion(String version, Pattern p) {
        // "120" matches the pattern and becomes "1.2.0", as does "0120" since parseInt drops the
        // leading zero. "1.2.0" and "12" do not match and are returned unchanged.
        if (version == null) {
            return null;
        }
        if (p == null) {
            p = versionPattern();
        }
        if (p.matcher(version).matches()) {
            return formatVersion(Integer.parseInt(version), p);
        }
        return version;
    }

    public static MGOnlineContentsListItem getOnlineItem(String contentId) {
        return findOnlineItem(contentId, false);
    }

    /**
     * Searches the active items, then firstContents, then recentItems, then latestContents,
     * stopping at the first hit. With alreadyLocked true only the active items are searched. The
     * read lock is taken in every case, which is fine for a thread already holding it because the
     * lock is reentrant.
     */
    public static MGOnlineContentsListItem findOnlineItem(String contentId, boolean alreadyLocked) {
        globalReadLock.lock();
        try {
            if (contentId == null) {
                return null;
            }

            OnlineContentsItemCache cache = itemCache;
            MGOnlineContentsListItem item = (MGOnlineContentsListItem) cache.getActiveItems().get(contentId);

            if (!alreadyLocked && item == null) {
                item = cache.firstContents.get(contentId);
            }

            if (!alreadyLocked && item == null) {
                item = cache.recentItems.get(contentId);
            }

            if (!alreadyLocked && item == null) {
                item = cache.latestContents.get(contentId);
            }
            return item;
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * Works in two phases. First every parsed entry needs its license, and a missing one returns
     * false before the database is touched. Then all entries are written in one transaction, with
     * each content version replaced by the license's, e.g. license version 120 becomes "1.2.0".
     */
    public static boolean addContentsInfo(byte[] buf, MGDatabaseManager databaseManager, MGFileManager fileManager,
            String key1, String key2) {
        ArrayList<ContentsInfo> infoList = parseContentsInfoJson(buf);
        boolean result = false;
        if (infoList == null) {
            return false;
        }
        ArrayList<ContentsInfo> versionedList = new ArrayList<>();
        for (ContentsInfo info : infoList) {
            // NONE skips sorting, as only the license version is used here.
            MGLicense license = loadLicenseFromFiles(info.contentId, key1, key2, fileManager, LoadLicenseSortMode.NONE);
            if (license == null) {
                Log.e("PUBLIS", "MGContentsManager:addContentInfo() license == null");
                return false;
            }
            // コンテンツバージョンはライセンスの値で置き換える
            versionedList.add(new ContentsInfo(info.version, info.contentId, info.contentName,
                    formatVersion(license.version, null), info.contentFormat, info.isMultiLanguage, info.languageList,
                    info.hasIndexView, info.indexPageList, info.isDaily, info.dailyPageList, info.dailyIndexPageList,
                    info.screenOrientation, info.pageCount, info.bindingType, info.imagePrefix, info.imageSuffix,
                    info.textSuffix, info.jsonSuffix, info.coverType, info.mediumImageWidth, info.mediumImageHeight,
                    info.largeImageWidth, info.largeImageHeight, info.createdDate));
        }
        // acquireDatabase and releaseDatabase bracket the transaction. If saving throws,
        // setTransactionSuccessful is never reached, endTransaction rolls every entry back, and
        // result stays false.
        databaseManager.acquireDatabase();
        try {
            SQLiteDatabase database = databaseManager.getWritableDatabase();
            database.beginTransaction();
            try {
                for (int i = 0; i < versionedList.size(); i++) {
                    ContentsInfo storedInfo = databaseManager.readContentsInfo(database, versionedList.get(i).contentId);
                    // When the stored row is flagged as look-inside, the new row is saved with the
                    // flag cleared.
                    if (storedInfo != null && storedInfo.isLookInside) {
                        versionedList.get(i).isLookInside = false;
                    }
                    databaseManager.saveContentsInfo(database, versionedList.get(i));
                }
                database.setTransactionSuccessful();
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } finally {
            databaseManager.releaseDatabase();
        }
        return result;
    }

    // 未取得リストにないページファイルの数を数える
    public static void countPageFiles(MGLicense license, int contentFormat) {
        license.missingCount = 0;
        for (MGDLFileItem item : license.fileItems) {
            boolean pending = false;
            for (MGDLFileItem pendingItem : license.pendingItems) {
                if (item.fileName.equals(pendingItem.fileName)) {
                    pending = true;
                    break;
                }
            }
            // Example for format 1: fileItems p_001_large, p_001_medium and p_002_large with
            // p_002_large pending gives missingCount 1, since only names with "_large" count and
            // pending ones are skipped.
            if (!pending && isPageImageFile(contentFormat, item.fileName)) {
                license.missingCount++;
            }
        }
    }

    /**
     * Checks every file with the size check (checkPlainFile). Any queued item means not complete,
     * and when info is given missingCount is recounted with info's format. The license monitor
     * keeps concurrent checks from interleaving their edits of pendingItems.
     */
    public static boolean isDownloadComplete(MGLicense license, ContentsInfo info, MGFileManager manager, boolean forceDownload) {
        if (!isLicenseNonNull(license)) {
            return false;
        }
        synchronized (license) {
            if (!verifyLicenseFiles(license, info, manager, forceDownload, true)) {
                return false;
            }
            if (license.pendingItems.size() > 0) {
                if (info != null) {
                    countPageFiles(license, info.contentFormat);
                }
                return false;
            }
            return true;
        }
    }

    /**
     * An existing file must pass isValidFile for the listed size; a failed check or an IOException
     * deletes it and queues it again. A missing file is judged by checkMissingFile.
     */
    public static boolean checkSecuredFile(MGLicense license, MGDLFileItem item, ContentsInfo info, boolean hasDailyPages,
            MGFileManager manager) {
        String path = new StringBuilder(license.contentId).append(File.separatorChar).append(item.fileName).toString();
        if (manager.exists(path)) {
            boolean invalid;
            try {
                invalid = !manager.isValidFile(path, item.fileSize, false);
            } catch (IOException e) {
                e.printStackTrace();
                invalid = true;
            }
            if (invalid) {
                MGFileManager.delete(path);
                license.pendingItems.add(item);
                return false;
            }
            return true;
        }
        return checkMissingFile(license, item, path, info, hasDailyPages);
    }

    /**
     * Like isDownloadComplete but with the validity check (checkSecuredFile) and no forced
     * download. The count uses the license's own format rather than the info's.
     */
    public static boolean isLicenseFilesReady(MGLicense license, ContentsInfo info, MGFileManager manager) {
        if (!isLicenseNonNull(license)) {
            return false;
        }
        synchronized (license) {
            if (!verifyLicenseFiles(license, info, manager, false, false)) {
                return false;
            }
            // When the info is already known, a lone queued info JSON file does not block
            // readiness.
            if (info != null && 1 == license.pendingItems.size() && isInfoJsonFileName(license.pendingItems.get(0).fileName)) {
                license.pendingItems.clear();
            }
            if (license.pendingItems.size() > 0) {
                countPageFiles(license, license.contentFormat);
                return false;
            }
            return true;
        }
    }

    /**
     * -1 until countPageFiles has run since the last verifyLicenseFiles call, which resets it.
     */
    public static int getMissingFileCount(MGLicense license) {
        synchronized (license) {
            return license.missingCount;
        }
    }

    // レイヤーjarの中身がライセンスのファイル一覧と一致するか確認し、不一致なら再取得対象にする
    public static void checkJarFile(MGLicense license, MGFileManager manager, boolean forceDownload) {
        boolean valid = true;
        if (license.layerJarFileName != null && license.layerJarFileSize != 0L) {
            String path = new StringBuilder(license.contentId).append(File.separatorChar)
                    .append(license.layerJarFileName).toString();
            // A forced download or a file not yet fully on disk (isDownloaded with the listed
            // size) marks the layer jar for another download.
            if (!forceDownload && manager.isDownloaded(path, license.layerJarFileSize)) {
                FileInputStream fileStream = null;
                JarInputStream jarStream = null;
                try {
                    fileStream = new FileInputStream(MGFileManager.toFullPath(path, false));
                    jarStream = new JarInputStream(fileStream);
                    JarEntry entry;
                    // Each jar entry must appear in fileItems with the same size; the first entry
                    // with no matching name or a different size ends the loop as invalid.
                    while (valid && (entry = jarStream.getNextJarEntry()) != null) {
                        valid = false;
                        for (MGDLFileItem item : license.fileItems) {
                            if (entry.getName().equals(item.fileName)) {
                                valid = entry.getSize() == item.fileSize;
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    valid = false;
                } finally {
                    if (jarStream != null) {
                        try {
                            jarStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                valid = false;
            }
            if (!valid) {
                MGFileManager.delete(path);
            }
        }
        if (valid) {
            return;
        }
        // The layer jar is appended to fileItems and put first in pendingItems so it is fetched
        // before the other files. verifyLicenseFiles skips items of this name, so the added entry
        // is not checked again.
        MGDLFileItem item = new MGDLFileItem(license.layerJarFileName, license.layerJarFileSize);
        license.fileItems.add(item);
        license.pendingItems.add(0, item);
    }

    /**
     * Compares major, then minor, then patch: "1.2.0" against "1.10.0" is older because 2 < 10. A
     * string with fewer than three parts counts as 0.0.0, and a non-numeric part throws
     * NumberFormatException.
     */
    public static boolean isOlderVersion(String version, String otherVersion) {
        MGVersion current = new MGVersion(version);
        MGVersion other = new MGVersion(otherVersion);
        int major = current.major;
        int otherMajor = other.major;
        return major < otherMajor || major == otherMajor && current.minor < other.minor
                || major == otherMajor && current.minor == other.minor && current.patch < other.patch;
    }

    public static MGOnlineContentsListItem getCachedOnlineItem(String contentId)
    {
        globalReadLock.lock();
        try {
            return itemCache.recentItems.get(contentId);
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * Resets pendingItems and missingCount, lets checkJarFile queue the layer jar if needed, then
     * checks every other file with checkPlainFile (checkSize true) or checkSecuredFile. The
     * outcome is left in pendingItems; the return value is true for any non-null license.
     */
    public static boolean verifyLicenseFiles(MGLicense license, ContentsInfo info, MGFileManager manager,
            boolean forceDownload, boolean checkSize) {
        if (!isLicenseNonNull(license)) {
            return false;
        }
        synchronized (license) {
            if (!license.pendingItems.isEmpty()) {
                license.pendingItems.clear();
            }
            license.missingCount = -1;
            checkJarFile(license, manager, forceDownload);
            boolean hasDailyPages = hasDailyPages(info);
            for (MGDLFileItem item : license.fileItems) {
                if (item.fileName.equals(license.layerJarFileName)) {
                    continue;
                }
                if (checkSize) {
                    checkPlainFile(item, license, forceDownload, hasDailyPages, info, manager);
                    continue;
                }
                checkSecuredFile(license, item, info, hasDailyPages, manager);
            }
            return true;
        }
    }

    // 存在しないファイルを未取得リストに追加する(日替わりページ指定時は対象ページのみ取得済み扱い)
    public static boolean checkMissingFile(MGLicense license, MGDLFileItem item, String path, ContentsInfo info,
            boolean hasDailyPages) {
        // Info JSON files take the other branch: their absence only counts when no info was
        // passed.
        if (!isInfoJsonFileName(item.fileName)) {
            boolean missing = true;
            if (hasDailyPages) {
                String pagePrefix = new StringBuilder().append(info.imagePrefix).append("_").toString();
                String indexPrefix = new StringBuilder().append(info.imagePrefix).append("_index_").toString();
                try {
                    // The index prefix is tested first because "p_index_" also starts with the
                    // page prefix "p_". Example with imagePrefix "p": "p_index_005.jpg" reads 005
                    // and is kept if 5 is in dailyIndexPageList.
                    if (item.fileName.startsWith(indexPrefix)) {
                        ArrayList<Integer> dailyIndexPages = info.dailyIndexPageList;
                        if (dailyIndexPages != null && dailyIndexPages.size() > 0) {
                            int start = indexPrefix.length();
                            // A name too short for three digits, or with non-digits there, throws
                            // and leaves the file counted as missing.
                            int number = Integer.parseInt(item.fileName.substring(start, start + 3));
                            for (Integer page : info.dailyIndexPageList) {
                                if (number == page.intValue()) {
                                    missing = false;
                                    break;
                                }
                            }
                        }
                    } else if (item.fileName.startsWith(pagePrefix)) {
                        int start = pagePrefix.length();
                        int number = Integer.parseInt(item.fileName.substring(start, start + 3));
                        for (Integer page : info.dailyPageList) {
                            if (number == page.intValue()) {
                                missing = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    missing = true;
                }
            }
            if (missing) {
                // The companion file path + "_dat" is removed with the missing file's entry queued
                // for download.
                MGFileManager.delete(path + "_dat");
                license.pendingItems.add(item);
                return false;
            }
        } else if (info == null) {
            MGFileManager.delete(path + "_dat");
            license.pendingItems.add(item);
            return false;
        }
        return true;
    }

    /**
     * Unlike verifyLicenseFiles this does not lock the license and returns false at the first file
     * that fails. On reaching an info JSON entry it loads the info from disk if none was passed
     * (false when the file or its parse is missing), then leaves the loop and returns true.
     */
    public static boolean verifyAllLicenseFiles(MGLicense license, ContentsInfo info, MGFileManager manager,
            boolean forceDownload, boolean checkSize) {
        if (!isLicenseNonNull(license)) {
            return false;
        }
        if (!license.pendingItems.isEmpty()) {
            license.pendingItems.clear();
        }
        license.missingCount = -1;
        checkJarFile(license, manager, forceDownload);
        boolean hasDailyPages = hasDailyPages(info);
        for (int i = 0; i < license.fileItems.size(); i++) {
            MGDLFileItem item = license.fileItems.get(i);
            if (!item.fileName.equals(license.layerJarFileName)) {
                if (isInfoJsonFileName(item.fileName)) {
                    if (info == null) {
                        if (!manager.exists(license.contentId + File.separatorChar + item.fileName)) {
                            return false;
                        }
                        ArrayList<ContentsInfo> infoList = readContentsInfo(license.contentId, manager);
                        if (infoList == null || infoList.isEmpty()) {
                            return false;
                        }
                        info = infoList.get(0);
                    }
                    int contentFormat = info.contentFormat;
                    break;
                }
                if (checkSize ? !checkPlainFile(item, license, forceDownload, hasDailyPages, info, manager)
                        : !checkSecuredFile(license, item, info, hasDailyPages, manager)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * isDaily is only set by the parser when dailyPageList is non-empty.
     */
    public static boolean hasDailyPages(ContentsInfo info) {
        return info != null && info.isDaily && info.dailyPageList.size() > 0;
    }

    /**
     * An existing info JSON file is always deleted and queued again. Any other existing file
     * passes only when no download is forced and isDownloaded confirms the listed size; otherwise
     * it is deleted and queued. A missing file goes to checkMissingFile.
     */
    public static boolean checkPlainFile(MGDLFileItem item, MGLicense license, boolean forceDownload,
            boolean hasDailyPages, ContentsInfo info, MGFileManager manager) {
        String path = new StringBuilder(license.contentId).append(File.separatorChar).append(item.fileName).toString();
        if (manager.exists(path)) {
            if (isInfoJsonFileName(item.fileName)) {
                MGFileManager.delete(path);
                license.pendingItems.add(item);
                return false;
            }
            if (!forceDownload && manager.isDownloaded(path, item.fileSize)) {
                return true;
            }
            MGFileManager.delete(path);
            license.pendingItems.add(item);
            return false;
        }
        return checkMissingFile(license, item, path, info, hasDailyPages);
    }

    /**
     * Format 1 counts names containing "_large". Formats 6, 8, 9, 12, 13 and 14 count an image
     * extension anywhere in the lower-cased name, and 11 counts ".xhtml". Every other format
     * counts nothing, so countPageFiles gives 0 for it.
     */
    public static boolean isPageImageFile(int contentFormat, String fileName) {
        if (contentFormat == 1) {
            return fileName.indexOf("_large") != -1;
        }
        switch (contentFormat) {
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14: {
                String lowerName = fileName.toLowerCase();
                return lowerName.indexOf(".jpeg") != -1 || lowerName.indexOf(".jpg") != -1
                        || lowerName.indexOf(".png") != -1 || lowerName.indexOf(".gif") != -1;
            }
            case 11:
                return fileName.toLowerCase().contains(".xhtml");
            default:
                return false;
        }
    }

    /**
     * Exact names, whereas isInfoJson tests for a substring.
     */
    public static boolean isInfoJsonFileName(String fileName) {
        return fileName.equals("info_1_0_0.json") || fileName.equals("aozora_info_1_0_0.json")
                || fileName.equals("wallpaper_info_1_0_0.json");
    }

    public static boolean isDummyMedium(String fileName) {
        if (fileName.contains("dummy_medium"))
        {
            return true;
        }
        return false;
    }

    /**
     * Both a purchase record object and the hasPurchaseRecord flag are required.
     */
    public static boolean hasPurchaseInfo(String contentId) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item == null) {
            return false;
        }
        if (item.getPurchaseRecord() == null) {
            return false;
        }
        if (!item.hasPurchaseRecord) {
            return false;
        }
        return true;
    }

    /**
     * "aozora_info_1_0_0.json" and "wallpaper_info_1_0_0.json" both contain "info_1_0_0.json", so
     * all three info files match here.
     */
    public static boolean isInfoJson(String fileName) {
        if (fileName.contains("info_1_0_0.json"))
        {
            return true;
        }
        return false;
    }

    /**
     * Codes 8 and 11 always count; code 12 counts unless the item is a novel; any other code
     * counts only for comic or magazine items.
     */
    public static boolean isImageBasedContent(String contentId) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item == null) {
            return false;
        }
        int contentFormat = item.renewableCount;
        if (contentFormat == 8) {
            return true;
        }
        if (contentFormat == 11) {
            return true;
        }
        MGOnlineContentsListItem.ContentsType type = item.getContentsType();
        if (item.renewableCount == 12) {
            return type != MGOnlineContentsListItem.ContentsType.novel;
        }
        return type == MGOnlineContentsListItem.ContentsType.comic
                || type == MGOnlineContentsListItem.ContentsType.magazine;
    }

    /**
     * Substring test, so "p_001_layer.enc" matches.
     */
    public static boolean isLayerFile(String fileName) {
        if (fileName.contains("layer"))
        {
            return true;
        }
        return false;
    }

    public static boolean isLoadingFile(String fileName) {
        if (fileName.contains("loading"))
        {
            return true;
        }
        return false;
    }

    /**
     * Codes 1, 7, 10 and any unknown code all give the jpg name, e.g. 12 gives the epub3 name and
     * 99 the jpg name.
     */
    public static String contentFormatName(int contentFormat) {
        SLIM.ContentFormat format = SLIM.ContentFormat.jpg;
        switch (contentFormat) {
            case 0:
                format = SLIM.ContentFormat.aozora;
                break;
            case 2:
                format = SLIM.ContentFormat.wallpaper;
                break;
            case 3:
                format = SLIM.ContentFormat.sound;
                break;
            case 4:
                format = SLIM.ContentFormat.video;
                break;
            case 5:
                format = SLIM.ContentFormat.epub;
                break;
            case 6:
                format = SLIM.ContentFormat.epub_fixedlayout;
                break;
            case 8:
                format = SLIM.ContentFormat.epub_secured;
                break;
            case 9:
                format = SLIM.ContentFormat.epub_omf;
                break;
            case 11:
                format = SLIM.ContentFormat.epub_text_fixedlayout;
                break;
            case 12:
                format = SLIM.ContentFormat.epub3;
                break;
            case 13:
                format = SLIM.ContentFormat.epub_jpeg_omf;
                break;
            case 14:
                format = SLIM.ContentFormat.epub_jpeg_fixedlayout;
                break;
            default:
                break;
        }
        return format.toString();
    }

    public static ArrayList<ContentsInfo> readContentsInfo(String cid, MGFileManager fileManager)
    {
        byte[] buf = readInfoJsonBytes(cid, fileManager);
        if(buf == null) {
            return null;
        }

        return parseContentsInfoJson(buf);
    }

    /**
     * Maps a SLIM.ContentFormat name to this file's numeric codes. A name that valueOf rejects is
     * printed and replaced by the jpg constant, whose ordinal then decides the code. Null or empty
     * text gives 1.
     */
    public static int contentFormatCode(String format)
    {
        int code = 1;
        if (format != null && format.length() != 0) {
            SLIM.ContentFormat contentFormat;
            try {
                contentFormat = SLIM.ContentFormat.valueOf(format);
            } catch (Exception e) {
                e.printStackTrace();
                contentFormat = SLIM.ContentFormat.jpg;
            }
            // The switch goes by ordinal position, so reordering SLIM.ContentFormat changes the
            // result; ordinals not listed (2, 9 and above 14) keep code 1.
            switch (contentFormat.ordinal()) {
                case 0:
                    code = 6;
                    break;
                case 1:
                    code = 8;
                    break;
                case 3:
                    code = 13;
                    break;
                case 4:
                    code = 14;
                    break;
                case 5:
                    code = 9;
                    break;
                case 6:
                    code = 5;
                    break;
                case 7:
                    code = 11;
                    break;
                case 8:
                    code = 12;
                    break;
                case 10:
                case 11:
                    code = 0;
                    break;
                case 12:
                    code = 2;
                    break;
                case 13:
                    code = 4;
                    break;
                case 14:
                    code = 3;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    // 100 -> "1.0.0" のように3桁以上の数値をバージョン文字列にする
    public static String formatVersion(int version, Pattern p) {
        Pattern verifier = (p == null) ? versionPattern() : p;
        // Padding to three digits lets small numbers match: 5 becomes "005" and then "0.0.5",
        // while 1234 gives "12.3.4". A negative number pads to text like "-05", which does not
        // match, so null is returned.
        String padded = String.format("%03d", version);
        Matcher matcher = verifier.matcher(padded);
        // groupCount is checked because a caller may pass its own pattern, which must have at
        // least three groups.
        if (matcher.matches() && matcher.groupCount() >= 3) {
            StringBuilder builder = new StringBuilder(matcher.group(1));
            for (int group = 2; group < 4; group++) {
                builder.append('.');
                builder.append(matcher.group(group));
            }
            return builder.toString();
        }
        return null;
    }

    /**
     * Decrypts the content's license file and picks a parser: purchase-date form for purchased
     * items that are not auto-renewable, object form for look-inside contents, plain array form
     * otherwise. key1 must not be null. Unless sortMode is NONE, fileItems is then reordered by
     * content format.
     */
    public static MGLicense loadLicenseFromFiles(String cid, String key1, String key2,
                                              MGFileManager fileManager, LoadLicenseSortMode sortMode) {
        byte[] buf = decryptLicense(readLicenseBytes(cid, fileManager), key1.getBytes(),
                key2 != null ? key2.getBytes() : null);
        MGLicense retObj;

        MGOnlineContentsListItem mgoclItem = getOnlineItem(cid);
        if(hasPurchaseInfo(cid) && mgoclItem != null && mgoclItem.isAutoRenewable() == false)
        {
            retObj = parseLicenseWithPurchaseDate(buf, cid);
        }
        else if ( ViewerUtil.isLookInsideContent(cid) == true )
        {
            retObj = parseLicenseObject(buf, cid);
        }
        else
        {
            retObj = parseLicenseJson(buf);
        }

        // コンテンツフォーマットごとのライセンスファイルの整列
        if (retObj != null && sortMode != LoadLicenseSortMode.NONE) {
            // SORT_MINIMAL passes true to the comparators, SORT_FULL passes false.
            boolean isMinSort = sortMode == LoadLicenseSortMode.SORT_MINIMAL;
            switch (retObj.contentFormat) {
                case 6:
                case 9:
                case 11:
                case 12:
                    Collections.sort(retObj.fileItems, new EpubFileListComparator(isMinSort));
                    break;
                case 13:
                case 14:
                    Collections.sort(retObj.fileItems, new EpubJpegFileListComparator(isMinSort));
                    break;
                default:
                    // Worked order for [a, info, L1, dm, L2] (info JSON, layer and dummy_medium
                    // files): info moves first, giving [info, a, L1, dm, L2]; dm moves first,
                    // giving [dm, info, a, L1, L2]; L1 then L2 move first, giving [L2, L1, dm,
                    // info, a]. The break after the first info move keeps the for-each loop from
                    // continuing over a changed list.
                    for (MGDLFileItem fileItem : retObj.fileItems) {
                            if(isInfoJson(fileItem.fileName)){
                                retObj.fileItems.remove(fileItem);
                                retObj.fileItems.add(0, fileItem);
                                break;
                            }
                    }
                    for(int i = 0; i < retObj.fileItems.size(); i++)
                    {
                        MGDLFileItem fileItem = retObj.fileItems.get(i);
                        if(isLoadingFile(fileItem.fileName))
                        {
                            retObj.fileItems.remove(fileItem);
                            i--;
                        }
                    }
                    for (int i = 0; i < retObj.fileItems.size(); i++)
                    {
                        MGDLFileItem fileItem = retObj.fileItems.get(i);
                        if(isDummyMedium(fileItem.fileName))
                        {
                            retObj.fileItems.remove(fileItem);
                            retObj.fileItems.add(0, fileItem);
                        }
                    }
                    for(int i = 0; i < retObj.fileItems.size(); i++)
                    {
                        MGDLFileItem fileItem = retObj.fileItems.get(i);
                        if(isLayerFile(fileItem.fileName))
                        {
                            retObj.fileItems.remove(fileItem);
                            retObj.fileItems.add(0, fileItem);
                        }
                    }
                    break;
            }
        }
        return retObj;
    }

    /**
     * "1.2.0" becomes 120; a null version throws NullPointerException.
     */
    public static int parseVersionInt(String version) {
        String x = version.replaceAll("\\.", "");
        return Integer.parseInt(x);
    }

    /**
     * Reads the file "license" inside the content folder; an IOException is printed and gives
     * null.
     */
    public static byte[] readLicenseBytes(String cid, MGFileManager fileManager) {
        byte[] buf = null;
        StringBuilder licensePath = new StringBuilder(cid);
        licensePath.append(File.separatorChar);
        licensePath.append("license");
        try {
            buf = fileManager.readFile(licensePath.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buf;
    }

    public static void updateLookInsideInfo(ContentsInfo contentsInfo, String key1, String key2,
                                            MGFileManager fileManager) {
        // Does nothing once both bounds are known; -1 in either one means not yet worked out.
        if (contentsInfo.lookInsideStartPage != -1 &&
                contentsInfo.lookInsideEndPage != -1) {
            return;
        }
        byte[] decrypted = decryptLicense(readLicenseBytes(contentsInfo.contentId, fileManager),
                key1.getBytes(),
                key2 != null ? key2.getBytes() : null);

        MGLicense license = null;
        MGOnlineContentsListItem item = getOnlineItem(contentsInfo.contentId);
        if (hasPurchaseInfo(contentsInfo.contentId) && item != null && item.isAutoRenewable() == false) {
            license = parseLicenseWithPurchaseDate(decrypted, contentsInfo.contentId);
        } else if (ViewerUtil.isLookInsideContent(contentsInfo.contentId) == true) {
            license = parseLicenseObject(decrypted, contentsInfo.contentId);
        } else {
            license = parseLicenseJson(decrypted);
        }

        if (license == null) {
            Log.e("PUBLIS", "loadLookInSideInfoIfNecessary license is null");
            return;
        }

        // 未知の種別のときは全ページ試し読みのままにする
        int[] lookInsideInfo = {1, 1};
        // Ordinal 2 takes the EPUB last-page range, 3 the page permission, and 5 sets both bounds
        // to -2, which getLookInsidePage reads as the whole book.
        switch (ContentPermissionUtil.getPermissionType(license).ordinal()) {
            case 2:
                lookInsideInfo = ContentPermissionUtil.getEpubLastPageRange(license);
                break;
            case 3:
                lookInsideInfo = ContentPermissionUtil.getPagePermission(license);
                break;
            case 5:
                lookInsideInfo[1] = -2;
                lookInsideInfo[0] = -2;
                break;
            default:
                Log.w("PUBLIS", "MGContentsManager:loadLookInSideInfoIfNecessary unknown lookinside permission type");
                break;
        }

        contentsInfo.lookInsideStartPage = lookInsideInfo[0];
        contentsInfo.lookInsideEndPage = lookInsideInfo[1];
    }

    /**
     * Reads cid/info_1_0_0.json; when that gives null, a file named after the item's content type
     * is read instead. Any IOException gives null.
     */
    public static byte[] readInfoJsonBytes(String cid, MGFileManager fileManager)
    {
        StringBuilder path = new StringBuilder(cid).append(File.separatorChar).append("info_1_0_0.json");
        String fileName = "info_1_0_0.json";
        try {
            byte[] buf = fileManager.readFile(path.toString());
            if (buf == null) {
                // 平文のinfo_1_0_0.jsonがなければコンテンツ種別ごとのinfoファイルを読む
                MGOnlineContentsListItem contentsListItem = getOnlineItem(cid);
                if (contentsListItem == null) {
                    fileName = null;
                } else {
                    int ordinal = contentsListItem.getContentsType().ordinal();
                    // Ordinal 1 selects the wallpaper info file, 4 or 6 the aozora file; any other
                    // type reads info_1_0_0.json again.
                    if (ordinal == 1) {
                        fileName = "wallpaper_info_1_0_0.json";
                    } else if (ordinal == 4 || ordinal == 6) {
                        fileName = "aozora_info_1_0_0.json";
                    }
                }
                buf = fileManager.readFile(new StringBuilder(cid).append(File.separatorChar).append(fileName).toString());
            }
            return buf;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the bookmark list, then marks the shelf row for classTag as changed. An empty list
     * returns false with no database work. The result reflects only the bookmark update; a failed
     * shelf write is printed and still returns true.
     */
    public static boolean updateShelfContent(final int magazineContentType, MGDatabaseManager databaseManager, final String classTag, final ArrayList<BookMarkListItem> shelfIdAndContentsPairList) {

        if (shelfIdAndContentsPairList.isEmpty()) {
            return false;
        }

        boolean success = databaseManager.updateBookMarkList(magazineContentType, shelfIdAndContentsPairList);
        if (success) {

            databaseManager.acquireDatabase();
            try {
                SQLiteDatabase database = databaseManager.getWritableDatabase();
                database.beginTransaction();

                try {
                    ContentValues values = new ContentValues();
                    values.put("CID", classTag);
                    values.put("CHANGED", Integer.valueOf(1));

                    // update returns the number of rows changed; 0 means no row for this CID, so
                    // one is inserted instead.
                    int rowId = database.update("SHELF_CONTENT_INFO",
                            values, "CID=?", new String[] {String.valueOf(classTag)});
                    if (rowId == 0) {
                        database.insert("SHELF_CONTENT_INFO", null, values);
                    }
                    database.setTransactionSuccessful();

                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            } finally {
                databaseManager.releaseDatabase();
            }
        }
        return success;
    }

    /**
     * Synchronized on the manager, so two threads never write the same image at once. An existing
     * file counts as success; OutOfMemoryError from createImageFile gives false.
     */
    public final synchronized boolean createImageIfNecessary(int width, int height, String imagePath, int imageId) {
        if (fileManager.exists(imagePath)) {
            return true;
        }
        boolean created;
        try {
            created = createImageFile(imagePath, width, height, imageId, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            created = false;
        }
        return created;
    }

    /**
     * Moves the item from latestContents to savedItems when savedItems exists and holds under
     * 10000 entries, or already holds the id so the size does not grow. No lock is taken here.
     */
    public void moveToItemCache(String contentId)
    {
        OnlineContentsItemCache cache = itemCache;
        MGOnlineContentsListItem item = cache.latestContents.get(contentId);
        if (   item != null
            && cache.savedItems != null
            && (cache.savedItems.size() < 10000 || cache.savedItems.containsKey(contentId)))
        {
            cache.savedItems.put(contentId, item);
            cache.latestContents.remove(contentId);
        }
    }

    /**
     * Only format 1 gets local images. Dummy images at medium and large size must both be made, or
     * false is returned; loading images at both sizes are then made, but a failure there is only
     * logged and true is still returned.
     */
    public boolean createLocalImage(ContentsInfo contentsInfo) {
        if (contentsInfo == null) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary contentsInfo is null");
            return false;
        }
        if (contentsInfo.contentFormat != 1) {
            return false;
        }
        boolean dummyCreated = false;
        String middleDummyPath = getContentsFilePath(contentsInfo, "dummy_middle", true);
        if (middleDummyPath == null) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create path to middle dummy image");
        } else if (!createImageIfNecessary(contentsInfo.mediumImageWidth, contentsInfo.mediumImageHeight,
                middleDummyPath, R.drawable.viewer_dummy)) {
            Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create middle dummy image");
        } else {
            String largeDummyPath = getContentsFilePath(contentsInfo, "dummy_large", true);
            if (largeDummyPath == null) {
                Log.e("PUBLIS",
                        "MGContentsManager:createDummyImageIfNecessary fail to create path to large dummy image");
            } else if (createImageIfNecessary(contentsInfo.largeImageWidth, contentsInfo.largeImageHeight,
                    largeDummyPath, R.drawable.viewer_dummy)) {
                dummyCreated = true;
            } else {
                Log.e("PUBLIS", "MGContentsManager:createDummyImageIfNecessary fail to create large dummy image");
            }
        }
        if (!dummyCreated) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to create dummy image for "
                    + contentsInfo.contentId);
            return false;
        }
        // Each pair stops at its first failure, so a failed medium image means no large one is
        // tried.
        boolean loadingCreated = false;
        String middleLoadingPath = getContentsFilePath(contentsInfo, "loading_image", true);
        if (middleLoadingPath == null) {
            Log.e("PUBLIS",
                    "MGContentsManager:createLoadingImageIfNecessary fail to create path to middle loading image");
        } else if (!createImageIfNecessary(contentsInfo.mediumImageWidth, contentsInfo.mediumImageHeight,
                middleLoadingPath, R.drawable.loading_middle)) {
            Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create middle loading image");
        } else {
            String largeLoadingPath = getContentsFilePath(contentsInfo, "loading_large", true);
            if (largeLoadingPath == null) {
                Log.e("PUBLIS",
                        "MGContentsManager:createLoadingImageIfNecessary fail to create path to large loading image");
            } else if (!createImageIfNecessary(contentsInfo.largeImageWidth, contentsInfo.largeImageHeight,
                    largeLoadingPath, R.drawable.loading_middle)) {
                Log.e("PUBLIS", "MGContentsManager:createLoadingImageIfNecessary fail to create large loading image");
            } else {
                loadingCreated = true;
            }
        }
        if (!loadingCreated) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to create loading image for "
                    + contentsInfo.contentId);
        }
        return true;
    }

    public void notifyBookShelfUpdate(UpdateBookShelfNotificationType notificationType,
            MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result) {

        ObserverNotificationInfo.BookShelfUpdateInfo updateBookShelfInfo =
                new ObserverNotificationInfo.BookShelfUpdateInfo(notificationType, result);

        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.type = ObserverNotificationInfo.ObserverType.BOOKSHELF_UPDATE_OBSERVER;
        info.bookShelfUpdateInfo = updateBookShelfInfo;
        // Observable.notifyObservers does nothing unless setChanged was called first, so every
        // notify method here sets it.
        setChanged();
        notifyObservers(info);
    }

    public boolean createLocalImageIfNecessary(String contentId) {
        if (contentId == null) {
            Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary contentId is null");
            return false;
        }
        ArrayList<ContentsInfo> infoList = readContentsInfo(contentId, fileManager);
        if (infoList != null && !infoList.isEmpty()) {
            return createLocalImage(infoList.get(0));
        }
        Log.e("PUBLIS", "MGContentsManager:createLocalImageIfNecessary fail to get ContentsInfo for " + contentId);
        return false;
    }

    public void notifyMoveContentListData()
    {
        ObserverNotificationInfo o = new ObserverNotificationInfo();
        o.type = ObserverNotificationInfo.ObserverType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER;
        setChanged();
        notifyObservers(o);
    }

    public void notifyContentsListReceived(boolean processCancelled,
                                            boolean executedUpdate, boolean fromZero, boolean fromServer, int siteId)
    {
        ObserverNotificationInfo.ContentsListReceivedInfo e = new ObserverNotificationInfo.ContentsListReceivedInfo(
                processCancelled, executedUpdate, fromZero, fromServer, siteId);
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.type = ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER;
        info.contentsListReceivedInfo = e;
        setChanged();
        notifyObservers(info);
    }

    public void deleteFiles(String contentId, DeletionTarget target) {
        synchronized (cacheLock) {
            String path = contentId + File.separatorChar;

            switch (target) {
                case DELETE_ALL:
                    MGFileManager.delete(path);
                    break;

                case KEEP_LICENSE: {
                    // licenseファイル以外を削除する
                    MGFileManager.RegexMatcher rjs = new MGFileManager.RegexMatcher("^(?!license).*$|.+license.*|license.+");
                    // The regex matches every name except exactly "license": "p_001.jpg" matches
                    // the first branch, "license_old" matches "license.+", while "license" fails
                    // all three branches, so only the license file stays.
                    MGFileManager.deleteMatching(MGFileManager.toFile(path, true)
                            .getAbsolutePath(), rjs);
                    break;
                }
            }
        }
    }

    /** The download service's reports (DOWNLOADING_OBSERVER), passed on to this manager's observers */
    public void notifyDownloadingInfo(ObserverNotificationInfo info) {
        setChanged();
        notifyObservers(info);
    }

    public void notifyContentsStatusChanged(String contentId, ContentsListStatus.ContentsStatus status)
    {
        ObserverNotificationInfo o = new ObserverNotificationInfo();
        o.type = ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER;
        ObserverNotificationInfo.ContentsStatusInfo info = new ObserverNotificationInfo.ContentsStatusInfo();
        o.contentsStatusInfo = info;
        info.contentsId = contentId;
        info.status = status;
        setChanged();
        notifyObservers(o);
    }

    /**
     * The item is flagged pending delete while its download row and downloadedContents entry are
     * removed under writeLock; the files are removed after that lock is released, under cacheLock
     * in deleteFiles.
     */
    public void deleteContents(String contentId, DeletionTarget target) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item != null) {
            item.setPendingDelete(true);
        }
        writeLock.lock();
        try {
            databaseManager.deleteDownloadList(contentId);
            downloadedContents.remove(contentId);
        } finally {
            writeLock.unlock();
        }
        // DELETE_ALL removes the whole content folder, KEEP_LICENSE all but the license file.
        deleteFiles(contentId, target);
        if (item != null) {
            item.setPendingDelete(false);
        }
    }

    public void notifySubscriptionUpdate(List<String> cids)
    {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.type = ObserverNotificationInfo.ObserverType.UPDATE_SUBSCRIPTION_INFO_OBSERVER;
        ObserverNotificationInfo.UpdateSubscriptionInfo a = new ObserverNotificationInfo.UpdateSubscriptionInfo();
        info.updateSubscriptionInfo = a;
        a.subscriptionUrls = cids;
        setChanged();
        notifyObservers(info);
    }

    /**
     * Flags the item as pending delete, then queues deleteContents on downloadExecutor. Background
     * callers use setPendingDelete while others write the field directly. If the executor rejects
     * the task the flag is reset here; otherwise the task clears it when done. A null id does
     * nothing.
     */
    public void deleteContentsAsync(final String contentId, boolean isBackground)
    {
        if(contentId == null)
            return;
        boolean success      = false;
        final MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item != null) {
            if (isBackground) {
                item.setPendingDelete(true);
            } else {
                item.pendingDelete = true;
            }
        }
        try {
            downloadExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    deleteContents(contentId, DeletionTarget.DELETE_ALL);
                    if(item != null)
                        item.setPendingDelete(false);
                }

            });
            success   = true;
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
        if(!success) {
            if (item != null) {
                if (isBackground) {
                    item.setPendingDelete(false);
                } else {
                    item.pendingDelete = false;
                }
            }
        }

    }

    // 試し読みコンテンツが上限を超えたら、最後に読んだもの以外で最も古いものを削除する
    public void deleteOldestLookInsideContents(boolean beforeAdding) {
        ArrayList<ContentsInfo> allInfo = new ArrayList<>();
        ArrayList<ContentsInfo> lookInsideInfo = new ArrayList<>();
        String noContentId = null;
        databaseManager.loadContentsList(allInfo, null);
        for (ContentsInfo info : allInfo) {
            if (info.isLookInside) {
                lookInsideInfo.add(info);
            }
        }
        // After adding (beforeAdding false) deletion starts above 3 look-inside entries; before
        // adding it starts at 3, making room for the new one. Example: 4 entries with beforeAdding
        // false removes one. Each call deletes at most one.
        if (!beforeAdding && lookInsideInfo.size() <= 3 || beforeAdding && lookInsideInfo.size() < 3) {
            return;
        }
        // The most recently opened look-inside entry is kept out of the deletion choice below.
        ContentsInfo lastRead = Collections.max(lookInsideInfo, new Comparator<ContentsInfo>() {
            @Override
            public int compare(ContentsInfo info, ContentsInfo otherInfo) {
                return databaseManager.getLastOpenDate(info.contentId)
                        .compareTo(databaseManager.getLastOpenDate(otherInfo.contentId));
            }
        });
        // A last-open date equal to the epoch leaves no entry excluded.
        final String lastReadId = databaseManager.getLastOpenDate(lastRead.contentId).compareTo(new Date(0L)) != 0
                ? lastRead.contentId : noContentId;
        // The excluded entry sorts after all others, and the rest by createdDate, so the minimum
        // is the oldest entry that was not last read.
        String oldestId = Collections.min(lookInsideInfo, new Comparator<ContentsInfo>() {
            @Override
            public int compare(ContentsInfo info, ContentsInfo otherInfo) {
                String excludedId = lastReadId;
                boolean infoExcluded = excludedId != null && excludedId.equals(info.contentId);
                boolean otherExcluded = excludedId != null && excludedId.equals(otherInfo.contentId);
                return infoExcluded == otherExcluded ? info.createdDate.compareTo(otherInfo.createdDate)
                        : infoExcluded ? 1 : -1;
            }
        }).contentId;
        // Once files are gone the item's status goes back to not purchased and not downloaded.
        deleteContents(oldestId, DeletionTarget.DELETE_ALL);
        MGOnlineContentsListItem item = getOnlineItem(oldestId);
        if (item != null) {
            item.setContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
        }
    }

    /**
     * The integer from the runner is mapped through fromIntegerValue. In debug mode a GC is
     * requested after every transaction, even a failed one. The runner works on the contents list
     * tables, so the transaction is on the contents list database.
     */
    public UpdateDbResult runDbTransaction(
            MGDatabaseManager.WriteTransactinableRunner runner, boolean isDebug)
    {
        try {
            return UpdateDbResult.fromIntegerValue(
                    databaseManager.runInContentListTransaction(runner));
        } finally {
            if (isDebug) {
                System.gc();
            }
        }
    }

    /**
     * The runner gets the unmodifiable snapshot while globalReadLock is held;
     * getOnlineContentsList takes the same read lock again, which reentrancy allows. The runner's
     * int is returned unchanged.
     */
    public int runWithReadLock(ContentsListOperationRunner runner) {
        globalReadLock.lock();
        try {
            return runner.run(getOnlineContentsList());
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * Same as runWithReadLock under the write lock; a writer still sees the snapshot as it was, so
     * it must null cachedItemList itself if it changes the maps.
     */
    public int runWithWriteLock(ContentsListOperationRunner runner) {
        globalWriteLock.lock();
        try {
            return runner.run(getOnlineContentsList());
        } finally {
            globalWriteLock.unlock();
        }
    }

    /**
     * Streams a contents list object: version and total_entries are skipped, total_pages fills
     * totalPages, and the contents array is read in batches of ContentsV2Tool.LIMIT, each
     * converted by parseLightContentsJson and appended. Parsing stops after contents. Errors are
     * printed and the list is returned with whatever was added.
     */
    public LightContentsList parseLightContentsList(byte[] data, MGTaskManager.Cancellable cancellable) {
        LightContentsList list = new LightContentsList();
        if (contentsV2Tool != null) {
            ContentsV2Tool tool = contentsV2Tool;
            if (data != null) {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data)));
                    reader.beginObject();
                    try {
                        objectLoop:
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("version")) {
                                reader.skipValue();
                                continue;
                            }
                            if (name.equals("total_entries")) {
                                reader.nextInt();
                                continue;
                            }
                            if (name.equals("total_pages")) {
                                list.totalPages = reader.nextInt();
                                continue;
                            }
                            if (name.equals("contents")) {
                                SimpleDateFormat dateFormat = DateUtils.dateFormat;
                                ArrayList<MGLightContentsListItem> converted = new ArrayList<>();
                                Pattern pattern = versionPattern();
                                reader.beginArray();
                                try {
                                    // 一定件数ごとに読み込んで変換する
                                    while (true) {
                                        if (!reader.hasNext()) {
                                            // This continue leaves the inner try, so its finally
                                            // runs endArray before the next name is read.
                                            continue objectLoop;
                                        }
                                        ArrayList batch = new ArrayList<>();
                                        // Each batch holds at most LIMIT raw maps; a GC is
                                        // requested after each one.
                                        for (int i = 0; i < ContentsV2Tool.LIMIT && reader.hasNext(); i++) {
                                            batch.add(tool.gson.fromJson(reader, tool.mapType));
                                        }
                                        System.gc();
                                        // Cancellation is checked after a batch is read and before
                                        // it is converted, so the batch just read is not added.
                                        if (cancellable != null && cancellable.isTaskCancelled()) {
                                            Log.w("PUBLIS",
                                                    "ContentsV2Tool : parseLightContentsJson cancelled return GetContentsResult.RESULT_CANCEL");
                                            break;
                                        }
                                        // converted is reused across batches and emptied before
                                        // each conversion, so each batch is added once.
                                        converted.clear();
                                        tool.parseLightContentsJson(batch, dateFormat, pattern, converted);
                                        list.items.addAll(converted);
                                    }
                                } finally {
                                    reader.endArray();
                                }
                                break;
                            }
                            reader.skipValue();
                        }
                    } catch (Throwable t) {
                        reader.endObject();
                        throw t;
                    }
                    reader.endObject();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() JsonSyntaxException");
                } catch (JsonIOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() JsonIOException");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() IllegalStateException");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() IOException");
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    Log.e("PUBLIS", "ContentsV2Tool : parseLightContentsJson() ClassCastException");
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.w("PUBLIS",
                                    "ContentsV2Tool :  parseLightContentsJson() IOException when JsonReaer closes.");
                        }
                    }
                }
            } else {
                Log.e("PUBLIS",
                        "ContentsV2Tool : parseLightContentsJson() dataSrc = " + data + ", outLightContentsList = "
                        + list);
            }
        } else {
            Log.e("PUBLIS",
                    "MGContentsManager:getLightContentsListAndTotalEntries() mContentsV2Tool = " + contentsV2Tool);
        }
        return list;
    }

    /**
     * Each key is interned so equal names share one String; counts arrive from Gson as Double.
     */
    public void addTagGroups(Map<String, Object> tagGroups, ArrayList<MGOnlineContentsListItem.TagGroupInfo> list) throws JSONException {
        for (String key : tagGroups.keySet()) {
            String name = internTagName(key);
            int count = ((Double) tagGroups.get(name)).intValue();
            list.add(new MGOnlineContentsListItem.TagGroupInfo(name, count));
        }
    }

    /**
     * A failed item is printed and left out, so the list can hold fewer than count items.
     */
    public List<MGLightContentsListItem> readLightItems(ObjectInputStream stream, int count) {
        ArrayList<MGLightContentsListItem> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            try {
                list.add(MGLightContentsListItem.readFromStream(stream, coverRenderer, databaseManager, globalReadLock,
                        globalWriteLock));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Type 0 gives the common loading image, type 1 the common dummy_medium image, e.g.
     * "c1/p_common_loading.jpg" for contentId c1, prefix p and suffix .jpg; other types give null.
     */
    public String getCommonImagePath(int type)
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(contentsInfo.contentId);
        sb.append(File.separatorChar);
        sb.append(contentsInfo.imagePrefix);
        switch (type)
        {
            case 0: sb.append("_common_loading");       break;
            case 1: sb.append("_common_dummy_medium");  break;

            default:
                return null;
        }

        return appendFileName(sb.toString(),
                contentsInfo.imageSuffix,
                fileManager);
    }

    /**
     * firstContents is replaced by the listed ids found in recentItems; an id missing from
     * recentItems is dropped even if firstContents had it.
     */
    public void reduceAdvanceGetItemCache(List<String> remainContentIds) {
        if (remainContentIds == null) {
            Log.e("PUBLIS", "MGContentsManager:reduceAdvanceGetItemCache remainContentIdList is null");
            return;
        }
        globalWriteLock.lock();
        try {
            HashMap<String, MGOnlineContentsListItem> remainItems = new HashMap<>();
            for (String contentId : remainContentIds) {
                MGOnlineContentsListItem item = itemCache.getRecentItem(contentId);
                if (item == null) {
                    continue;
                }
                remainItems.put(contentId, item);
            }
            OnlineContentsItemCache cache = itemCache;
            cache.firstContents.clear();
            cache.firstContents.putAll(remainItems);
        } finally {
            globalWriteLock.unlock();
        }
    }

    /**
     * index counts from 0: index 0 gives "..._index_001" plus the image suffix.
     */
    public String getIndexPath(int index)
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null) {
            return null;
        }

        return appendFileName(new StringBuilder(contentsInfo.contentId).append(File.separatorChar)
                        .append(contentsInfo.imagePrefix).append("_index")
                        .append(String.format("_%03d", Integer.valueOf(index + 1))).toString(),
                contentsInfo.imageSuffix,
                fileManager);
    }

    /**
     * The map is cleared and refilled under writeLock so readers never see it half loaded; returns
     * what loadDownloadedContents returns.
     */
    public int reloadDownloadedContents() {
        writeLock.lock();
        try {
            downloadedContents.clear();
            return databaseManager.loadDownloadedContents(downloadedContents);
        } finally {
            writeLock.unlock();
        }
    }

    public String getIndexImagePath(int type) {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(contentsInfo.contentId);
        sb.append(File.separatorChar);
        sb.append(contentsInfo.imagePrefix);
        sb.append("_index");
        switch (type) {
            case 0:
                return appendFileName(sb.append("_cover").toString(), contentsInfo.imageSuffix, fileManager);
            case 1:
                return appendFileName(sb.append("_title").toString(), contentsInfo.imageSuffix, fileManager);
            default:
                return null;
        }
    }

    /**
     * Must run while a list update is in progress (savedItems present), otherwise it throws. With
     * reload, totalItems is refilled from the database; in both cases every item's status is
     * refreshed. Returns the number of items in totalItems.
     */
    public int refreshOnlineContentsList(final boolean reload, final boolean deleteList) {
        if (!itemCache.hasSavedItems()) {
            throw new IllegalStateException("this method MUST be called while contents list is updating.");
        }
        final HashMap<String, MGOnlineContentsListItem> loadedItems = new HashMap<>();
        if (reload) {
            globalReadLock.lock();
            try {
                int count = 1;
                int offset = 0;
                // Loads pages of 70 rows until one returns 0, moving the offset by each count: 150
                // rows take calls returning 70, 70, 10 and 0.
                while (count > 0) {
                    count = databaseManager.loadContentsList(loadedItems, globalReadLock, globalWriteLock, offset, 70);
                    offset += count;
                }
            } finally {
                globalReadLock.unlock();
            }
        }
        // Only a reload changes the map; runWithReadLock callers already hold the read lock.
        final Lock lock = reload ? globalWriteLock : globalReadLock;
        lock.lock();
        try {
            OnlineContentsItemCache cache = itemCache;
            // The operator is applied directly to the cache's totalItems and savedItems maps, with
            // the lock chosen above already held.
            new OnlineContentsItemCache.CacheOperator() {
                @Override
                public void apply(Map<String, MGOnlineContentsListItem> totalItems,
                        Map<String, MGOnlineContentsListItem> savedItems) {
                    Collection<MGOnlineContentsListItem> items;
                    if (reload) {
                        totalItems.clear();
                        totalItems.putAll(loadedItems);
                        cachedItemList = null;
                        items = totalItems.values();
                        for (MGOnlineContentsListItem item : items) {
                            CoverRenderer renderer = coverRenderer;
                            synchronized (item.coverLock) {
                                item.coverRenderer = renderer;
                            }
                        }
                    } else {
                        items = null;
                    }
                    if (items == null) {
                        items = totalItems.values();
                    }
                    // The instance read lock keeps downloadedContents from being reloaded while
                    // refreshItemStatus reads it.
                    MGContentsManager.this.readLock.lock();
                    try {
                        for (MGOnlineContentsListItem item : items) {
                            refreshItemStatus(item, deleteList, false);
                        }
                    } finally {
                        MGContentsManager.this.readLock.unlock();
                    }
                }
            }.apply(cache.totalItems, cache.savedItems);
            return cache.totalItems.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds the same form of path as appendFileName, e.g. "c1/p_common_dummy_large.jpg".
     */
    public String getDummyLargePath() {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null) {
            return null;
        }
        return new StringBuilder(contentsInfo.contentId).append(File.separatorChar).append(contentsInfo.imagePrefix)
                .append("_common_dummy_large").append(contentsInfo.imageSuffix).toString();
    }

    /**
     * Works out an item's status from downloadedContents and its own flags, using
     * setContentsStatus for background callers and applyContentsStatus otherwise. Returns false
     * only for a null item.
     */
    public boolean refreshItemStatus(MGOnlineContentsListItem item, boolean deleteList, boolean isBackground) {
        if (item == null) {
            Log.w("PUBLIS", "MGContentsManager:refreshOnlineContentsList skip because item == null");
            return false;
        }

        // Only items with a downloaded entry that still read as not purchased and not downloaded
        // are upgraded: look-inside first, then purchased and downloaded, then purchased only,
        // else unchanged.
        if (!downloadedContents.containsKey(item.contentsId)) {
            Log.w("PUBLIS", "MGContentsManager:setDownloadedStatus skip because item == null or not saved mDownloadContentsList");
        } else {
            MGDownloadedContentsListItem cl = downloadedContents.get(item.contentsId);
            if (item.isNotPurchasedNotDownloaded()) {
                ContentsListStatus.ContentsStatus status;
                if (cl != null && cl.isLookInside) {
                    status = ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADED;
                } else if (cl != null && (item.isPurchasedFlag() || item.hasPurchaseRecord)) {
                    status = ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED;
                } else if (item.isPurchased()) {
                    status = ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED;
                } else {
                    status = ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED;
                }
                if (isBackground) {
                    item.setContentsStatus(status);
                } else {
                    item.applyContentsStatus(status);
                }
            }

            // With deleteList, a downloaded entry whose item is still not purchased has its files
            // deleted in the background.
            if (deleteList && cl != null && item.isNotPurchasedNotDownloaded()) {
                deleteContentsAsync(item.contentsId, isBackground);
            }
        }

        // Background callers hold the item's write lock around the flag and the status update.
        if (item.needsRefresh()) {
            if (isBackground) {
                item.writeLock.lock();
                try{
                    item.refreshRequested = true;
                    item.listStatus.updateCurrentStatus();
                } finally {
                    item.writeLock.unlock();
                }
            } else {
                item.refreshRequested = true;
                item.listStatus.updateCurrentStatus();
            }
        }

        // A purchased-and-downloaded item keeps that status; otherwise, when isDownloadMissing
        // reports the files gone, a purchased item that is not auto-renewable becomes purchased
        // but not downloaded and any other becomes not purchased.
        if (item.isPurchasedAndDownloaded()) {
            if (isBackground) {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
            } else {
                item.applyContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED);
            }
        } else if (item.isDownloadMissing(new MGOnlineContentsListItem.DownloadedChecker() {
            @Override
            public boolean isDownloaded(String contentId) {
                return downloadedContents.containsKey(contentId);
            }
        })) {
            if (item.isPurchased() && !item.isAutoRenewable()) {
                if (isBackground) {
                    item.setContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                } else {
                    item.applyContentsStatus(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED);
                }
            } else if (isBackground) {
                item.setContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
            } else {
                item.applyContentsStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
            }
        }

        // The listener is attached under the listStatus monitor so that later status changes reach
        // this manager's observers.
        OnContentsStatusChangedListener listener = statusListener;
        ContentsListStatus evt = item.listStatus;
        synchronized(evt)
        {
            evt.statusChangedListener = listener;
        }
        return true;
    }

    public String getPagePath(int suffixNumber)
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if ((contentsInfo == null) || (pageGroupIndex == -1) || (pageGroupCount == -1) || (fileTag == null)) {
            return null;
        }

        int groupIndex = pageGroupIndex;
        int direction = pageReadingDirection;
        int groupCount = pageGroupCount;
        String tag = fileTag;
        // Direction 1 numbers files from the end: with groupCount 4, suffix 0 gives file 4 and
        // suffix 3 gives file 1; otherwise suffix 0 gives file 1. Example result:
        // "c1/p_002_tag_004.jpg".
        int fileNumber = (direction == 1 ? groupCount - 1 - suffixNumber : suffixNumber) + 1;
        return appendFileName(new StringBuilder(contentsInfo.contentId).append(File.separatorChar)
                        .append(contentsInfo.imagePrefix)
                        .append(String.format("_%03d_", Integer.valueOf(groupIndex))).append(tag)
                        .append(String.format("_%03d", Integer.valueOf(fileNumber))).toString(),
                contentsInfo.imageSuffix,
                fileManager);
    }

    /**
     * pageNum counts from 0, so page 0 gives "_001". Types 1 to 3 add _large, _medium or
     * _thumbnail with the image suffix, 4 uses the text suffix with no tag, 5 adds _layer with the
     * JSON suffix; other types give null.
     */
    public String getPageFilePath(int pageNum, int fileType)
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(contentsInfo.contentId);
        sb.append(File.separatorChar);
        sb.append(contentsInfo.imagePrefix);
        sb.append(String.format("_%03d", Integer.valueOf(pageNum + 1)));
        switch (fileType) {
            case 1:
                return appendFileName(sb.append("_large").toString(), contentsInfo.imageSuffix, fileManager);
            case 2:
                return appendFileName(sb.append("_medium").toString(), contentsInfo.imageSuffix, fileManager);
            case 3:
                return appendFileName(sb.append("_thumbnail").toString(), contentsInfo.imageSuffix, fileManager);
            case 4:
                return appendFileName(sb.toString(), contentsInfo.textSuffix, fileManager);
            case 5:
                return appendFileName(sb.append("_layer").toString(), contentsInfo.jsonSuffix, fileManager);
            default:
                return null;
        }
    }

    public ContentsInfo getCurrentContentsInfo()
    {
        if (currentContents != null) return currentContents;
        return null;
    }

    /**
     * Deletes the license file under contentsPath; the link history list is left as it is.
     */
    public void clearLinkHistoryFile(String contentsPath) {
        MGFileManager.delete(new StringBuilder(contentsPath).append(File.separatorChar).append("license").toString());
    }

    public String getContentsFile(String fileName, boolean isSecured)
    {
        ContentsInfo ci = getCurrentContentsInfo();
        if (ci == null)
        {
            return null;
        }
        return getContentsFilePath(ci, fileName, isSecured);
    }

    /**
     * The firstContents entry is kept but marked not purchased, under its write lock, with its
     * last date cleared; the entry is removed from recentItems, latestContents and the active
     * items. No global lock is taken here.
     */
    public void removeOnlineContentsListItem(String contentId) {
        if (contentId == null) {
            Log.e("PUBLIS", "MGContentsManager:removeOnlineContentsListItem() contentId is null.");
            return;
        }
        OnlineContentsItemCache cache = itemCache;
        MGOnlineContentsListItem item = cache.firstContents.get(contentId);
        if (item != null) {
            item.writeLock.lock();
            try {
                item.purchased = false;
            } finally {
                item.writeLock.unlock();
            }
            item.lastDate = null;
        }
        if (cache.recentItems.get(contentId) != null) {
            cache.recentItems.remove(contentId);
        }
        if (cache.latestContents.get(contentId) != null) {
            cache.latestContents.remove(contentId);
        }
        if (cache.getActiveItems().get(contentId) != null) {
            cache.getActiveItems().remove(contentId);
        }
    }

    /**
     * Ends a list update: a non-empty savedItems replaces totalItems and the snapshot is dropped.
     */
    public void applySavedItems() {
        globalWriteLock.lock();
        try {
            OnlineContentsItemCache cache = itemCache;
            try {
                if (cache.savedItems != null && !cache.savedItems.isEmpty()) {
                    cache.totalItems.clear();
                    cache.totalItems.putAll(cache.savedItems);
                    cachedItemList = null;
                }
            } finally {
                // savedItems is cleared even when it was empty or the copy threw.
                cache.savedItems = null;
            }
        } finally {
            globalWriteLock.unlock();
        }
    }

    public boolean updateLookInsideTag(int pageIndex)
    {
        // コンテンツが設定されていなければtagは更新しない
        if (currentContents == null) {
            return false;
        }

        String tag = "";
        // Page 0 and single-language contents use an empty tag; otherwise the tag is "_" plus the
        // language at pageIndex, e.g. "_en" for index 1 of [ja, en]. An index beyond languageList
        // throws.
        if (currentContents.isMultiLanguage && pageIndex != 0) {
            tag = "_" + currentContents.languageList.get(pageIndex);
        }

        if (tag != null && !tag.equals(lookInsideTag)) {
            lookInsideTag = tag;
            return true;
        }
        return false;
    }

    /**
     * Returns the stored LIST_LASTUP preference, or null when none is stored, reading under
     * dbLock.
     */
    public String getLastListUpdate()
    {
        synchronized (dbLock) {
            return (databaseManager.getPreferences().getString("LIST_LASTUP", null));
        }
    }

    /**
     * Updates the value on the item in every cache map that holds it, drops the snapshot, then
     * writes both list tables in one transaction.
     */
    public void setExtraValue(final String contentId, final String value) {
        globalWriteLock.lock();
        try {
            OnlineContentsItemCache cache = itemCache;
            new OnlineContentsItemCache.CacheOperator() {
                @Override
                public void apply(Map<String, MGOnlineContentsListItem> totalItems,
                        Map<String, MGOnlineContentsListItem> savedItems) {
                    if (totalItems != null) {
                        MGOnlineContentsListItem item = totalItems.get(contentId);
                        if (item != null) {
                            item.updateNumber(value);
                        }
                    }
                    if (savedItems != null) {
                        MGOnlineContentsListItem item = savedItems.get(contentId);
                        if (item != null) {
                            item.updateNumber(value);
                        }
                    }
                    OnlineContentsItemCache currentCache = itemCache;
                    MGOnlineContentsListItem tempItem = currentCache.getRecentItem(contentId);
                    if (tempItem != null) {
                        tempItem.updateNumber(value);
                    }
                    MGOnlineContentsListItem downloadingItem = currentCache.getLatestContent(contentId);
                    if (downloadingItem != null) {
                        downloadingItem.updateNumber(value);
                    }
                    MGOnlineContentsListItem latestItem = currentCache.getFirstContent(contentId);
                    if (latestItem != null) {
                        latestItem.updateNumber(value);
                    }
                    cachedItemList = null;
                    MGContentListDatabaseManager listDb = databaseManager.contentListDatabaseManager;
                    listDb.lockWrite();
                    try {
                        SQLiteDatabase database = listDb.getWritableDatabase();
                        database.beginTransaction();
                        try {
                            boolean updatedSaved = listDb.updateExtraValue(database, listDb.getReadableTableName(),
                                    contentId, value);
                            // The transaction commits if either table reports an update; otherwise
                            // endTransaction rolls it back.
                            if (listDb.updateExtraValue(database, listDb.getWritableTableName(), contentId, value)
                                    | updatedSaved) {
                                database.setTransactionSuccessful();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            database.endTransaction();
                        }
                    } finally {
                        listDb.unlockWrite();
                    }
                }
            }.apply(cache.totalItems, cache.savedItems);
        } finally {
            globalWriteLock.unlock();
        }
    }

    public final int getLookInsidePage(ContentsInfo contentsInfo, int requestType)
    {
        if (contentsInfo.lookInsideStartPage == -1 || contentsInfo.lookInsideEndPage == -1)
        {
            Log.e("PUBLIS", "MGContentsManager:getLookInsidePage lookinside info is uninitialized");
            return -1;
        }

        // 試し読み範囲の指定がない場合
        if (contentsInfo.lookInsideStartPage == -2 ||
                contentsInfo.lookInsideEndPage == -2)
        {
            // -2 bounds mean the whole book: count and end are pageCount and start is 1.
            switch (requestType) {
                case 0:
                case 2:
                    return contentsInfo.pageCount;
                case 1:
                    return 1;
                default:
                    Log.w("PUBLIS", "MGContentsManager:getDummyPageNumOnNoPermissionTypeLookInside requestType is invalid");
                    return -1;
            }
        }

        // Example with start 3 and end 10: type 0 gives 8, type 1 gives 3, type 2 gives 10; other
        // types give -1.
        switch (requestType)
        {
            case 0:
                return contentsInfo.lookInsideEndPage - contentsInfo.lookInsideStartPage + 1;
            case 1:
                return contentsInfo.lookInsideStartPage;
            case 2:
                return contentsInfo.lookInsideEndPage;
            default:
                Log.e("PUBLIS", "MGContentsManager:getLookInsidePage requestType is invalid");
                return -1;
        }
    }

    /**
     * A non-null date marks the content purchased and a null date clears the purchase. The item is
     * found in the saved or total map, or in the recent, latest or first caches; its fields and
     * the matching totals entry are changed, then both list tables are written.
     */
    public void setContentPurchasedDate(final String contentId, final Date purchasedDate) {
        globalWriteLock.lock();
        try {
            itemCache.applyTo(new OnlineContentsItemCache.CacheOperator() {
                @Override
                public void apply(Map<String, MGOnlineContentsListItem> totalItems,
                        Map<String, MGOnlineContentsListItem> savedItems) {
                    boolean hasDate = purchasedDate != null;
                    OnlineContentsItemCache cache = itemCache;
                    MGOnlineContentsListItem item;
                    MGOnlineContentsListItem totalItem;
                    // During an update (savedItems present) the item and its totals entry may be
                    // different objects; with a date both are put back into their maps and dropped
                    // from recentItems and latestContents.
                    if (cache.hasSavedItems()) {
                        item = savedItems.get(contentId);
                        if (item == null) {
                            item = cache.getRecentItem(contentId);
                        }
                        if (item == null) {
                            item = cache.getLatestContent(contentId);
                        }
                        if (item == null) {
                            item = cache.getFirstContent(contentId);
                        }
                        if (item == null) {
                            Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate() error end. There is no read-target-item in mSavedOnlineContentsItemList, mItempItemCache and mDownloadingItemCache. cid = "
                                    + contentId);
                            return;
                        }
                        totalItem = totalItems.get(contentId);
                        if (totalItem == null) {
                            totalItem = item;
                        }
                        if (hasDate) {
                            savedItems.put(contentId, item);
                            totalItems.put(contentId, totalItem);
                            cache.removeRecentItem(contentId);
                            cache.removeLatestContent(contentId);
                        }
                    } else {
                        item = totalItems.get(contentId);
                        if (item == null) {
                            item = cache.getRecentItem(contentId);
                        }
                        if (item == null) {
                            item = cache.getLatestContent(contentId);
                        }
                        if (item == null) {
                            item = cache.getFirstContent(contentId);
                        }
                        if (item == null) {
                            Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate error end. There is no read-target-item in mTotalOnlineContentsItemList, mItempItemCache and mDownloadingItemCache. cid="
                                    + contentId);
                            return;
                        }
                        if (hasDate) {
                            totalItems.put(contentId, item);
                            cache.removeRecentItem(contentId);
                            cache.removeLatestContent(contentId);
                        }
                        totalItem = item;
                    }
                    // Availability is read before purchased and lastDate change, so it reflects
                    // the item's state on entry; 2 when available, otherwise getAvailability().
                    int availability = item.isAvailable() ? 2 : item.getAvailability();
                    int totalAvailability = !totalItem.isAvailable() ? totalItem.getAvailability() : 2;
                    item.purchased = hasDate;
                    item.lastDate = purchasedDate;
                    item.availability = availability;
                    totalItem.purchased = hasDate;
                    totalItem.lastDate = purchasedDate;
                    totalItem.availability = totalAvailability;
                    cachedItemList = null;
                    MGOnlineContentsListItemForDBStore store = new MGOnlineContentsListItemForDBStore();
                    store.populateFrom(item);
                    MGOnlineContentsListItemForDBStore totalStore = new MGOnlineContentsListItemForDBStore();
                    totalStore.populateFrom(totalItem);
                    try {
                        MGContentListDatabaseManager listDb = databaseManager.contentListDatabaseManager;
                        // Each table gets its row only if it already has one for this id or a date
                        // is being set, each in its own transaction: the totals copy to the
                        // writable table, the item copy to the readable one.
                        if (listDb.containsContent(contentId, listDb.getWritableTableName()) || hasDate) {
                            MGContentListDatabaseManager writer = databaseManager.contentListDatabaseManager;
                            writer.lockWrite();
                            try {
                                SQLiteDatabase database = writer.getWritableDatabase();
                                database.beginTransaction();
                                try {
                                    writer.storeItem(database, writer.getWritableTableName(), totalStore);
                                    database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }
                            } finally {
                                writer.unlockWrite();
                            }
                        }
                        listDb = databaseManager.contentListDatabaseManager;
                        if (listDb.containsContent(contentId, listDb.getReadableTableName()) || hasDate) {
                            MGContentListDatabaseManager writer = databaseManager.contentListDatabaseManager;
                            writer.lockWrite();
                            try {
                                SQLiteDatabase database = writer.getWritableDatabase();
                                database.beginTransaction();
                                try {
                                    writer.storeItem(database, writer.getReadableTableName(), store);
                                    database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }
                            } finally {
                                writer.unlockWrite();
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Log.e("PUBLIS", "MGContentsManager:setContentPurchasedDate error end. catch exception");
                    }
                }
            });
        } finally {
            globalWriteLock.unlock();
        }
    }

    /**
     * The cache is capped at 10000 ids; an id already present can still be replaced.
     */
    public void addItemToCache(boolean overwrite, MGOnlineContentsListItem item) {
        OnlineContentsItemCache cache = itemCache;
        if (cache.size() < 10000 || cache.containsKey(item.contentsId)) {
            cache.putItem(item, overwrite);
        }
    }

    /**
     * Fills the look-inside range on first use, then returns its page count.
     */
    public int getLookInsidePageCount()
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null)
        {
            return -1;
        }
        updateLookInsideInfo(contentsInfo,
                primaryKey, secondaryKey, fileManager);
        return getLookInsidePage(contentsInfo, 0);
    }

    public boolean setCurrentContentsInfo(ContentsInfo contentsInfo){
        this.currentContents = contentsInfo;
        return contentsInfo != null;
    }

    /**
     * Only entries of type 0 are added, and only when the last entry is also type 0 with a
     * different page: after [page 3], adding 3 leaves size 1 and adding 5 gives size 2.
     */
    public int addLinkHistory(int pageIndex) {
        // ページ遷移による履歴の更新をする,pageIndexは0が先頭
        ArrayList<MGLinkHistory> history = linkHistory;
        if ( history == null ) {
            return -1;
        }

        if (history.size() == 0) {
            MGLinkHistory aLink = new MGLinkHistory();
            aLink.type = 0;
            aLink.pageIndex = pageIndex;
            linkHistory.add(aLink);
        } else {
            MGLinkHistory lastLink = linkHistory.get(linkHistory.size()-1);
            if (lastLink.type == 0 &&
                pageIndex != lastLink.pageIndex) {
                // 連続して同じページが積まれていくことはない
                MGLinkHistory aLink = new MGLinkHistory();
                aLink.type = 0;
                aLink.pageIndex = pageIndex;
                linkHistory.add(aLink);
            }
        }

        return linkHistory.size();
    }

    /**
     * An unmodifiable copy of itemCache.values(), reused until a writer sets cachedItemList to
     * null.
     */
    public final List<MGOnlineContentsListItem> getOnlineContentsList() {
        globalReadLock.lock();
        try {
            if (cachedItemList != null) {
                return cachedItemList;
            }
            cachedItemList = Collections.unmodifiableList(new ArrayList<>(itemCache.values()));
            return cachedItemList;
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * Prefers the info file on disk and falls back to the database; returns false when neither has
     * it.
     */
    public boolean setCurrentContents(String cid){
        ArrayList<ContentsInfo> infoList = readContentsInfo(cid, fileManager);
        return setCurrentContentsInfo(infoList != null && !infoList.isEmpty() ? infoList.get(0)
                : databaseManager.getContentsInfo(cid));
    }

    public int getOnlineContentsCount() {
        globalReadLock.lock();
        try {
            return itemCache.size();
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * Brings the saved info and the item up to date once a download ends. A full download clears
     * the look-inside fields. A trial or look-inside download recomputes the range from the
     * license and then trims look-inside entries. Progress counters reset, the downloaded list is
     * reloaded, and the RECEIVE_DOWNLOADED action comes last so it sees the reloaded list.
     */
    public void onDownloadCompleted(String contentId) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item != null) {
            ContentsInfo info = databaseManager.getContentsInfo(contentId);
            if (info != null) {
                // A download that is neither a trial nor look-inside, in progress or done, counts
                // as full.
                if (!item.isTrial() && !item.isDownloadingLookinside() && !item.isLookinsideDownloaded()) {
                    info.isLookInside = false;
                    info.lookInsideStartPage = -1;
                    info.lookInsideEndPage = -1;
                    databaseManager.saveContentsInfo(info);
                } else {
                    LoadLicenseSortMode mode = LoadLicenseSortMode.NONE;
                    MGLicense license = loadLicenseFromFiles(contentId, primaryKey, secondaryKey, fileManager, mode);
                    int[] lookInsideInfo = {-1, -1};
                    int ordinal = ContentPermissionUtil.getPermissionType(license).ordinal();
                    if (ordinal == 2) {
                        lookInsideInfo = ContentPermissionUtil.getEpubLastPageRange(license);
                    } else if (ordinal == 3) {
                        lookInsideInfo = ContentPermissionUtil.getPagePermission(license);
                    }
                    info.isLookInside = true;
                    info.lookInsideStartPage = lookInsideInfo[0];
                    info.lookInsideEndPage = lookInsideInfo[1];
                    databaseManager.saveContentsInfo(info);
                    // beforeAdding false: this content is already counted, so deletion starts
                    // above 3.
                    deleteOldestLookInsideContents(false);
                }
            }
            item.setProgress(0);
            item.setDownloadedSize(0);
            item.setTotalSize(0);
            if (item.hasUpdate()) {
                item.setHasUpdate(false);
            }
        }
        reloadDownloadedContents();
        if (item != null) {
            item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
        }
    }

    /**
     * The request runs on a new minimum-priority thread, so this method returns before the
     * listener is called.
     */
    public void getPpvRentalRight(final int itemId, final PpvManager.GetPpvRentalRightListener listener) {
        final PpvManager manager = ppvManager;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.getPpvRentalRight(itemId, listener);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** The rental right of the given id (getPpvRentalRight), as SeriesCommon asks it. */
    public void getPpvRentalRightById(final int rightId, final PpvManager.GetPpvRentalRightListener listener) {
        getPpvRentalRight(rightId, listener);
    }

    // 同じ文字列のインスタンスを使い回す
    public synchronized String internTagName(String name) {
        // The first String stored for a given text is the one returned for all later equal names.
        String cached = tagNames.get(name);
        if (cached != null) {
            return cached;
        }
        tagNames.put(name, name);
        return name;
    }

    public boolean verifyDownloadedFiles(MGLicense license, MGFileManager manager) {
        if (license == null) {
            return false;
        }
        String directory = new StringBuilder(license.contentId).append(File.separatorChar).toString();
        String jarPath = directory + license.jarFileName;
        boolean valid = true;
        for (MGDLFileItem item : license.fileItems) {
            try {
                String path = directory + item.fileName;
                // Info JSON entries are not checked and keep the result of the previous file.
                if (!path.endsWith("info_1_0_0.json")) {
                    valid = manager.isValidFile(path, item.fileSize, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
                valid = false;
            }
            // The first invalid file deletes the main jar (jarFileName), not the failing file, and
            // stops the check.
            if (!valid) {
                MGFileManager.delete(jarPath);
                return false;
            }
        }
        return true;
    }

    public boolean reloadDownloadedList() {
        reloadDownloadedContents();
        return true;
    }

    /**
     * Leaves linkHistory null, so addLinkHistory returns -1 until the list is set again.
     */
    public void clearLinkHistory() {
        ArrayList<MGLinkHistory> history = linkHistory;
        if (history != null) {
            history.clear();
            linkHistory = null;
        }
    }

    public void clearCache() {
        globalWriteLock.lock();
        try {
            itemCache.saveItems();
            cachedItemList = null;
        } finally {
            globalWriteLock.unlock();
        }
    }

    public boolean isCacheEmpty() {
        globalReadLock.lock();
        try {
            return itemCache.isEmpty();
        } finally {
            globalReadLock.unlock();
        }
    }

    /**
     * 表示中のコンテンツのディレクトリに fileName があるか
     */
    public boolean hasFile(String fileName) {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        return contentsInfo != null && MGFileManager.exists(contentsInfo.contentId + File.separatorChar + fileName);
    }

    /**
     * 表示中のコンテンツのディレクトリの fileName を読む(表示中のコンテンツがないか、ファイルがなければ null)
     */
    public byte[] readFile(String fileName) throws IOException {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null) {
            return null;
        }
        return MGFileManager.readFile(contentsInfo.contentId + File.separatorChar + fileName);
    }

    /**
     * リンク履歴(戻る操作で取り出すスタック)の位置を index にする: 先頭の index 件を残す(0: 空にする)
     */
    public void setLinkHistoryIndex(int index) {
        ArrayList<MGLinkHistory> history = linkHistory;
        // A negative index makes subList throw; an index at or beyond the size does nothing.
        if (history != null && index < history.size()) {
            history.subList(index, history.size()).clear();
        }
    }

    /**
     * ビューアーの再起動前に、表示中のコンテンツと一時的な表示情報を捨てる
     */
    public void resetContents() {
        currentContents = null;
        lookInsideTag = null;
        fileTag = null;
        pageGroupIndex = -1;
        pageGroupCount = -1;
        pageReadingDirection = 0;
        clearLinkHistory();
    }

    public boolean hasCurrentContents() {
        return currentContents != null;
    }

    public MGLicense loadLicense(String contentId, LoadLicenseSortMode mode) {
        return loadLicenseFromFiles(contentId, primaryKey, secondaryKey, fileManager, mode);
    }

    public byte[] getLicenseBytes(String cid)
    {
        return readLicenseBytes(cid, fileManager);
    }

    public int convertNativePage(int currentPage)
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null)
        {
            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        return convertPageIndex(currentPage, contentsInfo.pageCount);
    }

    public int convertPageNumber(int currentPage)
    {
        ContentsInfo contentsInfo = getCurrentContentsInfo();
        if (contentsInfo == null)
        {
            throw new IllegalStateException("MGContentsManager:convertNativePageToFileSuffixNum ContentsInfo is null");
        }
        int numberOfPages = contentsInfo.pageCount;
        int fileSuffixNum = 1;
        // Negative pages give the last file, pages 0 to pageCount give one less, larger ones give
        // 1: with pageCount 10, -1 gives 9, 5 gives 4, 11 gives 1.
        if (currentPage < 0)
        {
            fileSuffixNum = numberOfPages - 1;
        }
        else if (currentPage <= numberOfPages)
        {
            fileSuffixNum = currentPage - 1;
        }
        return fileSuffixNum;
    }

    /**
     * Copies the recentItems entry into savedItems without removing it from recentItems, with the
     * same 10000 cap as addItemToCache.
     */
    public void moveToTotalCache(String contentId)
    {
        OnlineContentsItemCache cache = itemCache;
        MGOnlineContentsListItem item = cache.recentItems.get(contentId);
        if (   item != null
            && (cache.savedItems.size() < 10000 || cache.savedItems.containsKey(contentId)))
        {
            cache.savedItems.put(contentId, item);
        }
    }

    /**
     * Decodes the drawable unscaled as RGB_565, scales it to width by height, and writes it as
     * JPEG at quality 100. Success needs compress to return true and both streams to close
     * cleanly; otherwise the file is deleted. Other throwables clean up and are rethrown, so an
     * OutOfMemoryError reaches createImageIfNecessary. An error in decoding or scaling comes
     * before the try and passes straight through.
     */
    public final boolean createImageFile(String imagePath, int width, int height, int imageId, boolean filter)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        boolean result = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        System.gc();
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), imageId, options),
                width, height, filter);
        FileOutputStream fos = null;
        OutputStream bos = null;
        boolean compressed = false;
        try
        {
            // The parent directory is created when missing; if that fails, any partial file is
            // deleted and false returned.
            String parent = new File(imagePath).getParent();
            if (!fileManager.exists(parent) && !MGFileManager.createDirectory(parent)) {
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create parent directory");
                MGFileManager.delete(imagePath);
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create image file");
                return false;
            }
            fos = new FileOutputStream(imagePath);
            bos = new BufferedOutputStream(fos);
            compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // The bitmap is recycled as soon as it is written, before the streams close.
            bitmap.recycle();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            MGFileManager.delete(imagePath);
            Log.e("PUBLIS", "MGContentsManager:createImage fail to create image file");
            return false;
        }
        catch (Throwable t)
        {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    compressed = false;
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                    result = compressed;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                result = compressed;
            }
            if (!result) {
                MGFileManager.delete(imagePath);
                Log.e("PUBLIS", "MGContentsManager:createImage fail to create image file");
            }
            // Rethrown after cleanup so the caller still sees the error.
            throw t;
        }
        // The buffered stream is closed first so its bytes are flushed to the file; a failure
        // there counts as a failed write.
        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            compressed = false;
        }
        try {
            fos.close();
            result = compressed;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!result) {
            MGFileManager.delete(imagePath);
            Log.e("PUBLIS", "MGContentsManager:createImage fail to create image file");
        }
        return result;
    }

    /**
     * Moves an entry from firstContents to savedItems under the same size cap and savedItems check
     * as moveToItemCache.
     */
    public void moveToBackupCache(String contentId)
    {
        OnlineContentsItemCache cache = itemCache;
        MGOnlineContentsListItem item = cache.firstContents.get(contentId);
        if (   item != null
            && cache.savedItems != null
            && (cache.savedItems.size() < 10000 || cache.savedItems.containsKey(contentId)))
        {
            cache.savedItems.put(contentId, item);
            cache.firstContents.remove(contentId);
        }
    }

    public static boolean isLicenseNonNull(MGLicense license) {
        return (license != null);
    }

    public static native byte[] nativeDecryptLicense(byte[] p0, byte[] p1);

    /**
     * True for codes 6 and above, such as 6, 8, 12 and 14.
     */
    public static boolean isEpubFormat(int contentFormat) {
        return contentFormat >= 6;
    }

    /**
     * Negative indexes give 1, indexes above numberOfPages give numberOfPages - 1, others give
     * index + 1: with 10 pages, -3 gives 1, 4 gives 5, 12 gives 9.
     */
    public static int convertPageIndex(int pageIndex, int numberOfPages) {
        return pageIndex >= 0 ? pageIndex > numberOfPages ? numberOfPages - 1 : 1 + pageIndex : 1;
    }

    public void cleanup()
    {
    }

    /**
     * totalPages stays 0 when total_pages is absent; items grows batch by batch in
     * parseLightContentsList.
     */
    public static class LightContentsList {
        public int totalPages;
        public final List<MGLightContentsListItem> items = new ArrayList<>();

        public LightContentsList() {
            items.clear();
        }
    }

    public interface DownloadedListOperationRunner {
        public abstract int processDownloadedList(List<MGDownloadedContentsListItem> downloadedList);
    }

    /**
     * Receives the unmodifiable snapshot; its return value is passed back by runWithReadLock and
     * runWithWriteLock.
     */
    public interface ContentsListOperationRunner {
        public abstract int run(List<MGOnlineContentsListItem> mOnlineContentsItemList);
    }

    static public interface OnContentsStatusChangedListener
    {
        public void onStatusChanged(String contentId, ContentsListStatus.ContentsStatus status);
    }

    public static class MGVersion
    {
        public final int major;
        public final int minor;
        public final int patch;

        public MGVersion(String version)
        {
            if (version == null) version = "";
            String[] versionStrings = version.split("\\.");
            if (versionStrings.length < 3)
            {
                major = 0;
                minor = 0;
                patch = 0;
            }
            else
            {
                major = Integer.valueOf(versionStrings[0]);
                minor = Integer.valueOf(versionStrings[1]);
                patch = Integer.valueOf(versionStrings[2]);
            }
        }
    }

    static public class MGDLFileItem implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public volatile String fileName;
        public volatile long fileSize;

        public MGDLFileItem(String n, long s)
        {
            fileName = n;
            fileSize = s;
        }

        /**
         * Must read in the same order writeObject writes: default fields, then fileName, then
         * fileSize; changing one side alone breaks reading stored items.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
            in.defaultReadObject();
            fileName = (String)in.readObject();
            fileSize = in.readLong();
        }

        private void writeObject(ObjectOutputStream out) throws IOException{
            out.defaultWriteObject();
            out.writeObject(fileName);
            out.writeLong(fileSize);
        }
    }

    public enum MGLicensePermissionType {
        epub_index,
        index,
        epub_last_page,
        page,
        unknown,
        none
    }

    /**
     * fileItems and pendingItems are changed by the verify methods while holding this object's
     * monitor; missingCount stays -1 until countPageFiles runs.
     */
    public static class MGLicense
    {
        public volatile int missingCount = -1;
        public final String contentId;
        public final String permission;
        public final String urlPrefix;
        public final int version;
        public final int contentFormat; // content_format
        public final String jarFileName;
        public final long jarFileSize;
        public final String layerJarFileName;
        public final long layerJarFileSize;
        public volatile ArrayList<MGDLFileItem> fileItems;
        public volatile ArrayList<MGDLFileItem> pendingItems;

        public MGLicense(String cid, String perm, String prefix,
                String ver, int format, String jar, long jarSize,
                String layerJarName, long layerJarSize, ArrayList<MGDLFileItem> items)
        {
            contentId = cid;
            permission = perm;
            urlPrefix = prefix;
            // The dotted text becomes a number, "1.2.0" giving 120; null text throws, which
            // parseLicenseJson catches.
            version = parseVersionInt(ver);
            contentFormat = format;
            jarFileName = jar;
            jarFileSize = jarSize;
            layerJarFileName = layerJarName;
            layerJarFileSize = layerJarSize;
            fileItems = items;
            pendingItems = new ArrayList<MGDLFileItem>();
        }
    }

    public enum LoadLicenseSortMode {
        SORT_FULL,                  // フルソート
        SORT_MINIMAL,               // 最小限のソート
        NONE,                       // ソートしない
    }

    /**
     * Selects what deleteFiles removes from a content folder.
     */
    public enum DeletionTarget {
        DELETE_ALL,
        KEEP_LICENSE,
    }

    public enum UpdateBookShelfNotificationType {
        UPDATE_START,
        UPDATE_END
    }

    public enum ContentsItemType {
        TYPE_UNSPECIFIED,           // 未設定
        TYPE_USER_DEPENDED,         // ユーザの操作によって変化する情報があるタイプ
        TYPE_KEEP_METADATA,         // タイトル、作品説明などのメタデータを保持しないといけないタイプ
        TYPE_UNNECESSARY,           // どの情報も保持しなくて良いタイプ
    }

    public enum LookInsideType
    {
        PERMISSION_TYPE,
        NO_PERMISSION_TYPE,
        ERROR
    }

    public enum GetContentsResult
    {
        RESULT_OK,
        RESULT_CONTENT_EMPTY,
        RESULT_NG,
        RESULT_CANCEL
    }

    // DB更新処理の結果
    public enum UpdateDbResult
    {
        RESULT_OK,
        RESULT_OK_RECEIVE_CONTENT_EMPTY,
        RESULT_NG,
        RESULT_CANCEL,
        ;

        /**
         * Scans values() for the constant's position; null is logged and gives -1.
         */
        public static int getIntegerValue(UpdateDbResult input){
            for(int i = 0; i < UpdateDbResult.values().length; i++){
                if(UpdateDbResult.values()[i] == input)
                    return i;
            }
            Log.e("PUBLIS", "MGContentsManager:UpdateDbResult getIntegerValue failed input="
                    + input);
            return -1;
        }

        /**
         * 0 to 3 map to the constants in declaration order, so this inverts getIntegerValue; any
         * other number is logged and gives RESULT_NG.
         */
        public static UpdateDbResult fromIntegerValue(int input)
        {
            UpdateDbResult result = RESULT_NG;
            switch (input)
            {
                case 0:  result = RESULT_OK;                          break;
                case 1:  result = RESULT_OK_RECEIVE_CONTENT_EMPTY;    break;
                case 2:  result = RESULT_NG;                          break;
                case 3:  result = RESULT_CANCEL;                      break;
                default:
                    Log.e("PUBLIS", "MGContentsManager:UpdateDbResult valueOf failed input=" + input);
                    break;
            }
            return result;
        }
    }
}
