/*
 * Keeps shelf and per-book state for the bookshelf screens. Static helpers answer per-book lookups
 * (category, dates, title) from a shared ConcurrentHashMap cache and fill gaps from the online
 * contents list or the database. Instance methods load, reorder, save and delete shelves through
 * the shared MGDatabaseManager. The static managers must be set by the five-argument constructor
 * before getInstance or any database method runs, because those methods dereference
 * databaseManager directly. Database reads take the shared read lock and edits take the write
 * lock, and edits fire changeObservable after releasing it.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObservable;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 本棚に割り当てられたデータの管理を行うクラスです。<br />
 *
 */
public class BookshelfDB {
    private static final String TAG = "PUBLIS";

    /**
     * Set lazily by getInstance; createPresetShelves calls methods on it, so it must be non-null
     * before that call.
     */
    public static BookshelfDB instance; // このクラスのシングルトンインスタンス
    /**
     * Assigned by the five-argument constructor and set to null by getInstance after presets are
     * built on an empty database; it stays set when shelves already exist.
     */
    public static Resources resources;

    // アプリ側でプリセット本棚を構築するコールバック。
    public static PresetShelfBuilder presetShelfBuilder;

    // プリセット本棚名、ID、棚種別
    public static String[] shelfNames;
    /**
     * Parallel with shelfNames and shelfTypes: createPresetShelves reads index i of all three for
     * each i below shelfNames.length, so the other two arrays must be at least that long.
     */
    public static String[] shelfIds;
    public static int[] shelfTypes;


    /**
     * Notified after replaceShelves, removeShelf and setShelfBookIds, each time after the write
     * lock is released.
     */
    public final DataSetObservable changeObservable = new DataSetObservable();
    /**
     * Keyed by contents ID; entries are created blank on first lookup, filled field by field by
     * the static getters, and never removed here.
     */
    public static final Map<String, ShelfBookInfo> bookInfoCache = new ConcurrentHashMap<String, ShelfBookInfo>();
    /**
     * Guards databaseManager access and the static caches below; it is reentrant, so a thread
     * holding the write lock can also take the read lock, as replaceShelves does through
     * getShelves.
     */
    public static final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();

    public volatile static MGDatabaseManager databaseManager;
    public volatile static MGPurchaseContentsManager purchaseContentsManager;
    public volatile static NetworkConnection networkConnection;

    /**
     * Replaced wholesale by reloadCaches under the write lock, together with the two fields below.
     */
    public volatile static List<String> finishReadingList;
    public volatile static List<String> hasBookmarkCidList;
    /**
     * Null until reloadCaches runs; getLastOpenDate falls back to the database while it is null.
     */
    public volatile static Map<String, Date> lastOpenDateCache; // 最終オープン日付

    // アプリ側から本棚に追加されるプリセット本棚を構築するコールバックのインタフェース
    public interface PresetShelfBuilder {
        /**
         * Receives the newly created preset shelves once, right after they are saved to an empty
         * database.
         */
        void buildPresetShelves(ArrayList<Bookshelf> presetShelves);
    }

    /**
     * 与えられたコンテンツIDに該当する書籍情報をキャッシュから検索して返します。<br />
     *
     * @param contentsId 取得したい書籍のコンテンツID
     * @return 取得したいコンテンツIDに該当する書籍情報。存在しない場合は空の情報が格納された</br>
     *               {@link com.talbeza.android.sh_hanadan.bookshelf.ShelfBookInfo}オブジェクトが戻ります。
     */
    public static ShelfBookInfo getShelfBookInfo(String contentsId) {
        ShelfBookInfo shelfBookInfo;
        if (BookshelfDB.bookInfoCache.containsKey(contentsId)) {
            shelfBookInfo = BookshelfDB.bookInfoCache.get(contentsId);
        }
        else {
            // A missing ID gets a blank entry whose shelfTitle is the ID itself and whose other
            // fields set here are null; storing it means later getters fill that same object, so
            // the result is never null.
            shelfBookInfo = new ShelfBookInfo();
            shelfBookInfo.shelfTitle = contentsId;
            shelfBookInfo.title = shelfBookInfo.bookId = null;
            shelfBookInfo.genre = null; shelfBookInfo.category = null;
            shelfBookInfo.lastOpenDate = shelfBookInfo.purchasedDate = null;
            shelfBookInfo.author = null;

            BookshelfDB.bookInfoCache.put(contentsId, shelfBookInfo);
        }
        return shelfBookInfo;
    }

/* *****************************************************************************
 * 棚クラス書籍情報
 ********************************************************************************/

    /**
     * 書籍を保存している棚の情報を保持するクラスです。<br />
     *
     */
    public class EachSeriesShelfInfo {
        public Bookshelf shelf = null;        // 棚
        public final ArrayList<String> bookIds = new ArrayList<String>();    // 書籍のコンテンツリスト

        /**
         * コンストラクタ
         * @param seriesId シリーズID
         * @param shelf 本棚オブジェクト
         */
        public EachSeriesShelfInfo(String seriesId, Bookshelf shelf) {
            // With no shelf given, a new each-series shelf object is built for the series ID; it
            // is not saved to the database here.
            this.shelf = shelf;
            if (this.shelf == null) {
                // 相当する本棚がないので新規作成
                this.shelf = new Bookshelf(null, seriesId, "Series", Bookshelf.SortType.SERIAL_VOLUME,
                        Bookshelf.ShelfType.EACH_SERIES_SHELF, BookshelfDB.getInstance());
            }
        }
    }

    /**
     * 各巻設定本棚をシリーズ名(表紙キー)順に並べるComparatorです。<br />
     * シリーズ名のないシリーズは後ろに並び、同名のシリーズはシリーズIDで並べます。
     */
    public class EachSeriesShelfInfoComparator implements Comparator<String> {
        public final Map<String, String> seriesId2TitleMap;   // シリーズID -> シリーズ名

        public EachSeriesShelfInfoComparator(Map<String, String> seriesId2TitleMap) {
            this.seriesId2TitleMap = seriesId2TitleMap;
        }

        @Override
        public int compare(String lhs, String rhs) {
            // Titled IDs sort before untitled ones, and equal or both-missing titles fall back to
            // ID order; e.g. {s1:"B", s2:"A", s3:none} sorts s2, s1, s3.
            String lhsTitle = seriesId2TitleMap.get(lhs);
            String rhsTitle = seriesId2TitleMap.get(rhs);
            if (lhsTitle != null && rhsTitle != null) {
                int titleCompare = lhsTitle.compareTo(rhsTitle);
                if (titleCompare != 0) {
                    return titleCompare;
                }
            } else if (lhsTitle != null) {
                return -1;
            } else if (rhsTitle != null) {
                return 1;
            }
            return lhs.compareTo(rhs);
        }
    }

    /**
     * 指定された書籍IDに該当する書籍のカテゴリーをキャッシュから検索して返します。<br />
     *
     * @param contentsId 取得したい書籍のコンテンツID
     * @return 取得したいコンテンツIDに該当する書籍のカテゴリー。<br />
     *               該当する書籍情報が存在しない場合は、{@code null}が戻ります。</br>
     */
    public static BookInfoUtils.Category getCategory(String contentsId) {
        // An uncached category is derived from the online item's contents-type ordinal and stored;
        // with no online item nothing is cached and null is returned, so the lookup repeats on the
        // next call.
        ShelfBookInfo shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);

        BookInfoUtils.Category category = shelfBookInfo.category;
        if (category == null) {
            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item != null) {
                // コンテンツ種別の定義順で判定する
                switch (item.getContentsType().ordinal()) {
                    case 1:
                        category = BookInfoUtils.Category.WALLPAPER;
                        break;

                    case 0:
                    case 5:
                    case 7:
                        category = BookInfoUtils.Category.COMMIC;
                        break;

                    case 4:
                    case 6:
                        category = BookInfoUtils.Category.NOVEL;
                        break;

                    default:
                        category = BookInfoUtils.Category.NOVEL;
                        break;
                }
                shelfBookInfo.category = category;
            }
        }
        return category;
    }

    /**
     * 書籍がダウンロードされた日付を返します。<br />
     * この情報はキャッシュから読み取られ、キャッシュに情報が存在しない場合はDBから情報の取得をします。<br />
     *
     * @param contentsId 日付を取得したい書籍のコンテンツID
     * @return ダウンロード日付。情報が存在しない場合は{@code null}が戻ります。
     */
    public static Date getDownloadDate(String contentsId) {
        // The value is cached in the entry's lastOpenDate field, so once it is set the
        // DOWNLOAD_DATE query is skipped; a null from the database leaves it uncached and the
        // query repeats next time.
        ShelfBookInfo shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);

        Date date = shelfBookInfo.lastOpenDate;

        if (date == null) {
            // The read lock covers only the database query, not the cache write that follows.
            readLock.lock();
            try {
                date = databaseManager.getShelfContentDate(contentsId, "DOWNLOAD_DATE");
            } finally {
                readLock.unlock();
            }
            shelfBookInfo.lastOpenDate = date;
        }
        return date;
    }

    /**
     * Orders contents IDs by the online item's limitsForSecondaryItems, largest first, with IDs
     * missing from the online list placed last; e.g. values 5 and 3 give 3 - 5 = -2, so the item
     * with 5 sorts first.
     */
    public final Comparator<String> contentsOrderComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            final MGOnlineContentsListItem olcli1 = MGContentsManager.getOnlineItem(lhs);
            final MGOnlineContentsListItem olcli2 = MGContentsManager.getOnlineItem(rhs);

            int result;
            if (olcli1 == null && olcli2 == null) {
                result = 0;
            }
            else if (olcli1 == null) {
                result = 1;
            }
            else if (olcli2 == null) {
                result = -1;
            }
            else {
                result = olcli2.limitsForSecondaryItems - olcli1.limitsForSecondaryItems;
            }
            return result;
        }
    };

    /**
     * このクラスのシングルトンインスタンスを返します。<br />
     *
     * @return このクラスのシングルトンインスタンス
     */
    public static synchronized BookshelfDB getInstance() {
        // Synchronized so only one instance is built; the no-argument constructor sets nothing, so
        // databaseManager must already be assigned through the other constructor or loadShelves
        // fails.
        if (instance == null) {
            instance = new BookshelfDB();
            // An empty shelf table triggers preset creation, which needs instance to be assigned
            // first, as it is just above.
            if (instance.loadShelves().isEmpty()) {
                // DBが空の場合は該当情報保存用の本棚をDBに保存する
                createPresetShelves();
                // resourcesの参照を切る
                resources = null;
            }
        }
        return instance;
    }


    /**
     * 与えられたコンテンツIDに該当する書籍の最終オープン日付を返します。<br />
     *
     * @param contentsId 最終オープン日付を取得したい書籍のコンテンツID
     * @return 指定のコンテンツIDに該当する書籍の最終オープン日付情報。<br />
     *               データが存在しない場合は{@code null}が戻ります。</br>
     */
    public static Date getLastOpenDate(String contentsId) {
        // Read under the read lock so reloadCaches cannot swap the map mid-lookup. When the cache
        // exists, a missing ID yields null without a database query; only a null cache queries
        // LAST_OPEN_DATE, logging a warning each time.
        Date date = null;

        readLock.lock();
        try {
            if (lastOpenDateCache != null) {
                date = lastOpenDateCache.get(contentsId);
            } else {
                Log.w(TAG, "BookshelfDB: getLastOpenDate: last open date cache is null.");
                date  = databaseManager.getShelfContentDate(contentsId, "LAST_OPEN_DATE");
            }
        } finally {
            readLock.unlock();
        }
        return date;
    }

    /**
     * 配信日付を返します。<br />
     * この情報はキャッシュから読み取られ、キャッシュに情報が存在しない場合はストアから情報の取得をします。<br />
     *
     * @param contentsId 日付を取得したい書籍のコンテンツID
     * @return 配信日付。情報が存在しない場合は{@code null}が戻ります。
     */
    public static Date getPublishDate(String contentsId) {
        ShelfBookInfo shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);

        // The publish date comes from the online item's getLastDate and is cached in
        // purchasedDate; with no online item nothing is stored and the lookup repeats.
        Date date = shelfBookInfo.purchasedDate;
        if (date == null) {
            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item != null) {
                date = item.getLastDate();
                shelfBookInfo.purchasedDate = date;
            }
        }
        return date;
    }

    /**
     * 書籍のタイトルを返します。<br />
     * この情報はキャッシュから読み取られ、キャッシュに情報が存在しない場合はストアから情報の取得をします。<br />
     *
     * @param contentsId タイトルを取得したい書籍のコンテンツID
     * @return 書籍のタイトル。情報が存在しない場合は{@code null}が戻ります。
     */
    public static String getContentsTitle(String contentsId) {
        ShelfBookInfo shelfBookInfo = BookshelfDB.getShelfBookInfo(contentsId);
        String title = shelfBookInfo.title;

        // A null title, including one stored after a missing online item, repeats the online
        // lookup on every call; the title is the item's thumbnail key.
        if (title == null) {
            final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            title = item == null ? null : item.getThumbnailKey();
            shelfBookInfo.title = title;
        }
        return title;
    }

    /**
     * 与えられた書籍IDのリストから除外対象の書籍を取り除いたリストを返します。<br />
     * 除外対象の書籍があった場合は、本棚の書籍リストを上書きします。
     *
     * @param db 本棚DB
     * @param shelf 本棚オブジェクト
     * @param ids 書籍のコンテンツIDリスト
     * @return 除外対象を取り除いた書籍のIDリスト
     */
    public static ArrayList<String> filterShelfItems(final BookshelfDB db, Bookshelf shelf, List<String> ids) {
        // Building a set drops duplicates and loses the input order, so [a, b, a] becomes {a, b}
        // in hash order before filtering.
        final Set<String> idSet = new HashSet<String>(ids);
        ArrayList<String> result;
        // Filtering runs only when the purchase list is not updating, the app is online and the
        // purchase cache has data; otherwise the deduplicated IDs are returned unfiltered and the
        // stored shelf is left untouched.
        if (!purchaseContentsManager.isContentsListUpdating() && !MGConnectionManager.isOffline()
                && !purchaseContentsManager.isCacheEmpty()) {
            final MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> list) {
                    final Iterator<String> iter = idSet.iterator();
                    int removed = 0;
                    while (iter.hasNext()) {
                        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(iter.next());
                        if (db.isExcludedItem(item)) {
                            iter.remove();
                            // Any removal sets the flag to 1, and the check below uses it to
                            // decide whether to rewrite the shelf.
                            removed = 1;
                        }
                    }
                    return removed;
                }
            };
            // A non-zero value from runWithReadLock leads to overwriting the shelf's stored book
            // list with the survivors; e.g. {a, b} with b excluded stores and returns [a].
            if (purchaseContentsManager.runWithReadLock(runner) == 0) {
                result = new ArrayList<String>(idSet);
            } else {
                result = new ArrayList<String>(idSet);
                db.setShelfBookIds(shelf, result);
            }
        } else {
            result = new ArrayList<String>(idSet);
        }
        return result;
    }

/* *****************************************************************************
 * マイ本棚関連関数
 ********************************************************************************/

    /**
     * 本棚のリストを返します<br />
     *
     * @return 本棚のリスト。データが存在しない場合は、戻り値の配列の要素数はゼロとなります。
     */
    public ArrayList<Bookshelf> getShelves() {
        // Reads the database on every call; the shelf list itself is not cached.
        ArrayList<Bookshelf> shelves = loadShelves(); // 未ソートのリストをDBから直接読んで使う
        return ShelfUtils.sortShelvesByType(shelves);
    }

    /**
     * ソート済みの本棚リストから「新シリーズ」種類の本棚が幾つあるかを戻します。<br />
     *
     * @return 「新シリーズ」種類の本棚の数
     */
    public int countEachSeriesShelves() {
        int count = 0;
        // Each call reloads and re-sorts the shelves from the database.
        for (Bookshelf shelf : this.getShelves()) {
            if (shelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                count++;
            }
        }
        return count;
    }

    /**
     * ソート済みの本棚リストの中で、「新シリーズ」種類の本棚がある場合にその本棚が何番目に位置するかを戻します。<br />
     *
     * @return 「新シリーズ」種類の本棚までの本棚数
     */
    public int countShelvesBeforeEachSeries() {
        // Counts shelves before the first each-series shelf in sorted order; with none present it
        // returns the total shelf count.
        int count = 0;
        Iterator<Bookshelf> itr = this.getShelves().iterator();
        while (itr.hasNext()) {
            Bookshelf shelf = itr.next();
            if (shelf.shelfType != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * 与えられた本棚に属する書籍のIDリストを返します<br />
     * データベースから直接読み取ります。
     *
     * @param shelf 本棚オブジェクト
     * @return 与えられた本棚に属する書籍のIDリスト。データが存在しない場合は、戻り値の配列の要素数はゼロとなります。
     */
    public final ArrayList<String> getShelfBookIds(Bookshelf shelf) {
        readLock.lock();
        try {
            // Returns the stored IDs without the exclusion filtering of getVisibleShelfBookIds.
            return databaseManager.getContentIds(shelf.getUuid());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 与えられた本棚に属する書籍のうち、除外対象でない書籍のIDリストを返します<br />
     *
     * @param shelf 本棚オブジェクト
     * @return 与えられた本棚に属する書籍のIDリスト。データが存在しない場合は、戻り値の配列の要素数はゼロとなります。
     */
    public ArrayList<String> getVisibleShelfBookIds(final Bookshelf shelf) {
        // A set, so duplicate stored IDs collapse and the result is in hash order; unlike
        // filterShelfItems, this never rewrites the shelf and has no online or cache gate.
        final Set<String> ids = new HashSet<String>();

        final MGContentsManager.ContentsListOperationRunner runner = new MGContentsManager.ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                // The shelf read and the exclusion checks run inside the purchase manager's
                // read-locked callback and also under this class's read lock, so the purchase lock
                // is taken first.
                readLock.lock();
                try {
                    ids.addAll(databaseManager.getContentIds(shelf.getUuid()));
                    final Iterator<String> iter = ids.iterator();
                    while(iter.hasNext()) {
                        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(iter.next());
                        if (isExcludedItem(item)) {
                            iter.remove();
                        }
                    }
                } finally {
                    readLock.unlock();
                }
                return 0;
            }
        };
        purchaseContentsManager.runWithReadLock(runner);

        return new ArrayList<String>(ids);
    }

    /**
     * メイン本棚を返します<br />
     *
     * @return メイン本棚
     */
    public Bookshelf getAllShelf() {
        // Scans the unsorted list and returns the first ALL_SHELF match; having none throws
        // IllegalStateException instead of returning null.
        ArrayList<Bookshelf> shelves = loadShelves();
        for (Bookshelf shelf : shelves) {
            if (shelf.shelfType == Bookshelf.ShelfType.ALL_SHELF) {
                return shelf;
            }
        }
        throw new IllegalStateException("BookshelfDB: Main shelf dose not exist!!");
    }

    /**
     * メイン本棚のインデックス番号を返します<br />
     *
     * @return メイン本棚のインデックス番号
     */
    public int getAllShelfIndex() {
        // The index is taken from the sorted list so it matches positions used by getShelfAt.
        ArrayList<Bookshelf> shelves = getShelves();
        for (int i = 0; i < shelves.size(); ++i) {
            Bookshelf shelf = shelves.get(i);
            if (shelf.shelfType == Bookshelf.ShelfType.ALL_SHELF) {
                return i;
            }
        }
        throw new IllegalStateException("BookshelfDB: Main shelf dose not exist!!");
    }

    /**
     * シリーズ本棚を返します<br />
     *
     * @return シリーズ本棚
     */
    public Bookshelf getSeriesShelf() {
        ArrayList<Bookshelf> shelves = loadShelves();
        for (Bookshelf shelf : shelves) {
            if (shelf.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                return shelf;
            }
        }
        throw new IllegalStateException("BookshelfDB: Series shelf dose not exist!!");
    }

    public final boolean isExcludedItem(MGOnlineContentsListItem item) {
        // True for a missing online item, an unpurchased item, a bulk_buying item, an
        // auto-renewable item or one flagged shuhoMagazinePurchase; callers drop such IDs from
        // visible lists.
        return (item == null ||!item.isPurchasedFlag() ||
                item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying ||
                item.isAutoRenewable() || item.shuhoMagazinePurchase);
    }

    /**
     * 与えられたインデックスに位置する本棚を返します。<br />
     *
     * @param idx 本棚のインデックス
     * @return 与えられたインデックスにある本棚インスタンス
     */
    public Bookshelf getShelfAt(int idx) {
        readLock.lock();
        try {
            ArrayList<Bookshelf> shelves = getShelves();
            // Any index outside 0 to size-1, negatives included, returns null instead of throwing.
            if (idx < shelves.size() && idx >= 0) {
                return shelves.get(idx);
            } else {
                return null;
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 本棚のリストを返します<br />
     * データベースから直接読み取ります。
     * @return 本棚のリスト。データが存在しない場合は、戻り値の配列の要素数はゼロとなります。
     */
    public final ArrayList<Bookshelf> loadShelves() {
        readLock.lock();
        try {
            final MGDatabaseManager manager = databaseManager;
            ArrayList<Bookshelf> shelves;
            // acquireDatabase and releaseDatabase bracket use of the SQLiteDatabase handle, and
            // the release sits in finally so a failed load still releases it.
            manager.acquireDatabase();
            try {
                shelves = manager.loadBookshelves(manager.getReadableDatabase());
            } finally {
                manager.releaseDatabase();
            }
            return shelves;
        } finally {
            readLock.unlock();
        }
    }

    // DBからキャッシュを読み込み直します
    public void reloadCaches() {
        // The caches are replaced under the write lock so a reader holding the read lock never
        // sees a mix of old and new values.
        writeLock.lock();
        try {
            finishReadingList = databaseManager.getFinishedReadingContentIds();
            final MGDatabaseManager manager = databaseManager;
            manager.acquireDatabase();
            try {
                hasBookmarkCidList = manager.getBookMarkContentIds(manager.getReadableDatabase());
            } finally {
                manager.releaseDatabase();
            }
            lastOpenDateCache = databaseManager.getLastOpenDates();
        } finally {
            writeLock.unlock();
        }
    }

/* *****************************************************************************
 * クラスメソッド 編集系
 ********************************************************************************/

    /**
     * すべてのプリセット本棚を作成します<br />
     * <p>削除済みの本棚があっても稼動時に再構築されることはありません</p>
     */
    public static void createPresetShelves() {
        // Must run after instance is set, because it passes BookshelfDB.instance to each shelf and
        // calls methods on it.
        ArrayList<Bookshelf> shelves = new ArrayList<Bookshelf>();

        for (int idx = 0; idx < BookshelfDB.shelfNames.length; ++idx) {
            Bookshelf.SortType type = ShelfConfig.sortType;
            Bookshelf.ShelfType stype = Bookshelf.ShelfType.fromIndex(BookshelfDB.shelfTypes[idx]);
            // Shelves of type SERIES_SHELF get SERIES_SHELF_TITLE_HURIGANA sorting; every other
            // preset uses ShelfConfig.sortType.
            if (stype == Bookshelf.ShelfType.SERIES_SHELF)
                type = Bookshelf.SortType.SERIES_SHELF_TITLE_HURIGANA;
            Bookshelf b = new Bookshelf(null,
                            BookshelfDB.shelfNames[idx],
                            BookshelfDB.shelfIds[idx],
                            type,
                            Bookshelf.ShelfType.fromIndex(BookshelfDB.shelfTypes[idx]),
                            BookshelfDB.instance);
            shelves.add(b);
        }

        // replaceShelves stores the list in sorted order, and saveShelves then marks each shelf's
        // info as changed.
        BookshelfDB.instance.replaceShelves(shelves);
        BookshelfDB.instance.saveShelves(shelves);

        // The builder runs only when at least one preset was created and a builder was supplied.
        if(!shelves.isEmpty()) {
            //プリセット棚に対する副作用構築処理実行
            PresetShelfBuilder builder = BookshelfDB.presetShelfBuilder;
            if (builder != null) {
                builder.buildPresetShelves(shelves);
            }
        }
    }

    /**
     * 与えられた本棚の情報が変更されたことをDBに記録します<br />
     *
     * @param shelves 本棚のリスト
     */
    public void saveShelves(ArrayList<Bookshelf> shelves) {
        writeLock.lock();
        try {
            // Only marks each shelf's info as changed; it writes no shelf fields itself.
            for (Bookshelf shelf : shelves) {
                databaseManager.markBookshelfInfoChanged(shelf.getUuid());
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 棚のリストを指定された順で入れ替えます<br />
     *
     * @param shelves 本棚のリスト
     * @return 成功した場合は{@code true}が戻ります。<br />
     *               エラーが発生した場合は、{@code false}が戻ります。</br>
     */
    public boolean replaceShelves(ArrayList<Bookshelf> shelves) {
        writeLock.lock();
        boolean result;
        try {
            // Sorting first drops shelves whose type ordinal sortShelves does not keep, so such
            // shelves are not saved, and if they already exist their contents are deleted below.
            shelves = sortShelves(shelves);

            // 存在する本棚の一覧を作成する
            ArrayList<Bookshelf> allShelves = this.getShelves();

            // 消される本棚のデータを削除する
            boolean exist;
            // Any existing shelf whose UUID is missing from the new list loses its contents; e.g.
            // replacing existing [A, B, C] with [A, C] deletes B's contents before saving.
            for (Bookshelf shelf : allShelves) {
                exist = false;
                for (Bookshelf newShelf : shelves) {
                    if (newShelf.getUuid().equals(shelf.getUuid())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    // 消される本棚なので、コンテンツデータを削除する
                    databaseManager.deleteBookshelfContents(shelf.getUuid());
                }
            }
            final MGDatabaseManager manager = databaseManager;
            manager.acquireDatabase();
            try {
                final SQLiteDatabase db = manager.getWritableDatabase();
                // The shelf info is written in one transaction, and when saveBookshelfInfo returns
                // false, endTransaction without setTransactionSuccessful rolls that write back;
                // the content deletions above are outside the transaction.
                db.beginTransaction();
                result = manager.saveBookshelfInfo(db, shelves);
                if (result) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            } finally {
                manager.releaseDatabase();
            }
        } finally {
            writeLock.unlock();
        }
        // Notified after the lock is released, whether or not the save succeeded.
        changeObservable.notifyChanged();
        return result;
    }

    /**
     * 本棚を削除します<br />
     *
     * @param target 削除する本棚
     * @return 成功した場合は{@code true}が戻ります。<br />
     *               エラーが発生した場合は、{@code false}が戻ります。<br/>
     */
    public boolean removeShelf(Bookshelf target) {
        writeLock.lock();
        boolean result;
        try {
            // The target is marked changed and passed to saveBookshelf. On success, the remaining
            // shelves are re-sorted and rewritten through replaceShelves, which reenters the write
            // lock and notifies observers itself, so a successful removal notifies twice.
            String targetId = target.getUuid();

            databaseManager.markBookshelfInfoChanged(targetId);

            // 本棚自身の情報を削除
            result = databaseManager.saveBookshelf(target);

            if (result) {
                // 成功した場合のみ並び順を更新する
                replaceShelves(sortShelves(getShelves()));
            }
        } finally {
            writeLock.unlock();
        }
        changeObservable.notifyChanged();

        return result;
    }

    /**
     * 本棚に追加された本リストを上書きします<br />
     *
     * @param shelf 本棚
     * @param ids 該当本棚に追加する書籍のコンテンツID 配列
     */
    public void setShelfBookIds(Bookshelf shelf , ArrayList<String> ids) {
        writeLock.lock();
        try {
            String shelfId = shelf.getUuid();

            // The shelf is marked changed before its content list entries are written.
            databaseManager.markBookshelfInfoChanged(shelfId);
            databaseManager.insertContentListEntries(shelfId, ids);
        } finally {
            writeLock.unlock();
        }

        // 変更を通知する
        changeObservable.notifyChanged();
    }

    public BookshelfDB() {
    }

    /**
     * Rebuilds the list as the ordinal-1 shelf, then the ordinal-3 shelf, then ordinal-2 shelves,
     * then ordinal-4 shelves, each group in input order. Other ordinals are dropped, and for
     * ordinals 1 and 3 only the last such shelf in the input is kept; e.g. [o4 X, o1 A, o2 S, o1
     * B] gives [B, S, X].
     */
    public static ArrayList<Bookshelf> sortShelves(ArrayList<Bookshelf> shelves) {
        ArrayList<Bookshelf> newSeries = new ArrayList<Bookshelf>();
        ArrayList<Bookshelf> others = new ArrayList<Bookshelf>();
        Bookshelf all = null;
        Bookshelf tobeopened = null;
        for (Bookshelf shelf : shelves) {
            // 棚種別の定義順で振り分ける（該当しない種別は含めない）
            switch(shelf.shelfType.ordinal()) {
                case 1:
                    all = shelf;
                    break;
                case 3:
                    tobeopened = shelf;
                    break;
                case 2:
                    newSeries.add(shelf);
                    break;
                case 4:
                    others.add(shelf);
                    break;
                default:
                    break;
            }
        }
        ArrayList<Bookshelf> result = new ArrayList<Bookshelf>();
        if (all != null) {
            result.add(all);
        }
        if (tobeopened != null) {
            result.add(tobeopened);
        }
        result.addAll(newSeries);
        result.addAll(others);

        return result;
    }

    /**
     * BookshelfDB のアプリコンテキスト参照系 / 編集系メソッド用 static インスタンス構築
     * @param context アプリコンテキスト
     * @param databaseManager データベースマネージャ
     * @param purchaseContentsManager 課金済みコンテンツマネージャー
     * @param networkConnection ネットワークマネージャー
     * @param builder プリセット本棚アプリ側構築コールバック
     */
    public BookshelfDB(Context context, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager,
            NetworkConnection networkConnection, PresetShelfBuilder builder) {
        // Assigns the shared static fields, so building another instance this way replaces the
        // managers for every caller; the new object is not stored in instance.
        resources = context.getResources();
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.networkConnection = networkConnection;
        this.presetShelfBuilder = builder;
    }
}
