/*
 * Collects static helpers for the bookshelf screen: comparators that order content ids by dates,
 * titles or series data looked up through BookshelfDB and MGContentsManager, the logic that adds
 * purchased contents to the all shelf and rebuilds the per-series shelves, read-status flags,
 * shelf colors and shelf ordering, and cover-loading helpers. addToBookshelvesInBackground runs on
 * a low-priority thread, serialized on the ShelfUtils class lock. It calls
 * addNewItemsWithDownloadDate and then rebuildEachSeriesShelves when books were added or the
 * series shelf needs compensation. Shelf content changes are made while holding
 * BookshelfDB.writeLock, and cached status lookups happen under its readLock. CoverLoadManager
 * takes the head of a request queue on the main thread, runs its task on a background
 * HandlerThread and advances once that task finishes.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf.ShelfType;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB.EachSeriesShelfInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager.ContentsListOperationRunner;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem.ContentsStatusCheckable;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The class of static utility methods and classes for book shelf screen.
 */
public final class ShelfUtils {

    /**
     * A Comparator which sorts by the date of BookshelfDB.getLastOpenDate, newest first.<br>
     * Books without a date come last.
     */
    public static final Comparator<String> sortByLatestListDate = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            Date lhsListDate = BookshelfDB.getLastOpenDate(lhs);
            Date rhsListDate = BookshelfDB.getLastOpenDate(rhs);

            if (lhsListDate == null && rhsListDate == null) {
                return 0;
            }
            if (lhsListDate == null) {
                return 1;
            }
            if (rhsListDate == null) {
                return -1;
            }
            // Negating compareTo puts the later date first; a book opened yesterday sorts ahead of
            // one opened last week.
            return lhsListDate.compareTo(rhsListDate) * -1;
        }
    };

    /**
     * A Comparator which sorts by sortByDownloadDate.<br>
     * Book title is a tie-breaker.
     */
    public static final Comparator<String> sortByReadStatusThenKey =
        new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // When the publish dates are equal or both are missing, the title order of
                // sortByContentItem decides.
                int dateDiff = ((ShelfUtils.sortByDownloadDate).compare(lhs, rhs));
                if (dateDiff != 0) {
                    return dateDiff;
                }
                // a tie-breaker
                return (ShelfUtils.sortByContentItem).compare(lhs, rhs);
            }
        };

    /**
     * A Comparator which sorts by the date of BookshelfDB.getPublishDate, newest first.<br>
     * Books without a date come last.
     */
    public static final Comparator<String> sortByDownloadDate =
        new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Date lhsDownloadDate = BookshelfDB.getPublishDate(lhs);
                Date rhsDownloadDate = BookshelfDB.getPublishDate(rhs);

                if (lhsDownloadDate == null && rhsDownloadDate == null) {
                    return 0;
                }
                if (lhsDownloadDate == null) {
                    return 1;
                }
                if (rhsDownloadDate == null) {
                    return -1;
                }
                // The negated comparison puts the later publish date first, as in
                // sortByLatestListDate.
                return lhsDownloadDate.compareTo(rhsDownloadDate) * -1;
            }
        };

    /**
     * A Comparator which sorts by sortByLatestListDate.<br>
     * Book title is a tie-breaker.
     */
    public static final Comparator<String> sortByDateThenKey =
        new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int dateDiff = ((ShelfUtils.sortByLatestListDate).compare(lhs, rhs));
                if (dateDiff != 0) {
                    return dateDiff;
                }
                // a tie-breaker
                return (ShelfUtils.sortByContentItem).compare(lhs, rhs);
            }
        };

    /**
     * A Comparator which sorts by title.
     */
    public static final Comparator<String> sortByContentItem =
        new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                BookshelfDB bookshelfDb = BookshelfDB.instance;
                // Ids unknown to MGContentsManager sort after known ones. Two known items are
                // ordered by MGOnlineContentsListItem.TITLE_ORDER.
                MGOnlineContentsListItem lhsContentsListItem = MGContentsManager.getOnlineItem(lhs);
                MGOnlineContentsListItem rhsContentsListItem = MGContentsManager.getOnlineItem(rhs);
                if (lhsContentsListItem == null && rhsContentsListItem == null) {
                    return 0;
                } else if (lhsContentsListItem == null) {
                    return 1;
                } else if (rhsContentsListItem == null) {
                    return -1;
                }
                return (MGOnlineContentsListItem.TITLE_ORDER).compare(lhsContentsListItem, rhsContentsListItem);
            }
        };

    /**
     * Comparator for sorting series bookshelf
     */
    public static final Comparator<String> sortBySeriesTitle =
        new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                MGOnlineContentsListItem lhsContentsListItem = MGContentsManager.getOnlineItem(lhs);
                MGOnlineContentsListItem rhsContentsListItem = MGContentsManager.getOnlineItem(rhs);
                if (lhsContentsListItem == null && rhsContentsListItem == null) {
                    return 0;
                } else if (lhsContentsListItem == null) {
                    return 1;
                } else if (rhsContentsListItem == null) {
                    return -1;
                }

                // The cover key is the primary sort key. A null key sorts after any non-null key,
                // and two null keys count as equal so that the volume and reading comparisons
                // decide.
                String lhsSortSeriesId = lhsContentsListItem.getCoverKey();
                String rhsSortSeriesId = rhsContentsListItem.getCoverKey();
                //make sure that each data is a valid value
                if (lhsSortSeriesId == null && rhsSortSeriesId == null) {
                    lhsSortSeriesId = "";
                    rhsSortSeriesId = "";
                } else if (lhsSortSeriesId == null) {
                    return 1;
                } else if (rhsSortSeriesId == null) {
                    return -1;
                }

                int seriesIdCompare = lhsSortSeriesId.compareTo(rhsSortSeriesId);
                if (seriesIdCompare != 0) {
                    return seriesIdCompare;
                }

                // Larger limitsForSecondaryItems sorts first: with lhs 1 and rhs 3 the result is
                // 2, so rhs comes before lhs.
                int volumeCompare = rhsContentsListItem.limitsForSecondaryItems -
                        lhsContentsListItem.limitsForSecondaryItems;
                if (volumeCompare != 0) {
                    return volumeCompare;
                }

                // The final tie-break is the title reading, with null treated as an empty string,
                // so it sorts before any non-empty reading.
                String lhsSortTitle = lhsContentsListItem.getTitleReading();
                String rhsSortTitle = rhsContentsListItem.getTitleReading();
                //make sure that each data is a valid value
                if (lhsSortTitle == null) {
                    lhsSortTitle = "";
                }
                if (rhsSortTitle == null) {
                    rhsSortTitle = "";
                }
                return lhsSortTitle.compareTo(rhsSortTitle);
            }
        };

    /**
     * Comparator for sorting series bookshelf
     */
    public static final Comparator<String> sortBySeriesId =
        new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                MGOnlineContentsListItem lhsContentsListItem = MGContentsManager.getOnlineItem(lhs);
                MGOnlineContentsListItem rhsContentsListItem = MGContentsManager.getOnlineItem(rhs);
                // Unlike the other comparators, a missing item and a null cover key both become an
                // empty string, which sorts before every non-empty key instead of last.
                String lhsSortSeriesId = lhsContentsListItem==null ? null : lhsContentsListItem.getCoverKey();
                String rhsSortSeriesId = rhsContentsListItem==null ? null : rhsContentsListItem.getCoverKey();
                //make sure that each data is a valid value
                if (lhsSortSeriesId == null) {
                    lhsSortSeriesId = "";
                }
                if (rhsSortSeriesId == null) {
                    rhsSortSeriesId = "";
                }
                return lhsSortSeriesId.compareTo(rhsSortSeriesId);
            }
        };

    /**
     * A Comparator which sorts by extraCount in descending order.
     */
    public static final Comparator<String> sortByBookType =
            new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    MGOnlineContentsListItem lhsContentsListItem = MGContentsManager.getOnlineItem(lhs);
                    MGOnlineContentsListItem rhsContentsListItem = MGContentsManager.getOnlineItem(rhs);
                    if (lhsContentsListItem == null && rhsContentsListItem == null) {
                        return 0;
                    } else if (lhsContentsListItem == null) {
                        return 1;
                    } else if (rhsContentsListItem == null) {
                        return -1;
                    }
                    int lhsExtramapCount = lhsContentsListItem.limitsForSecondaryItems;
                    int rhsExtramapCount = rhsContentsListItem.limitsForSecondaryItems;
                    // Descending order: with lhs 2 and rhs 5 the result is 3, so rhs comes first.
                    // Missing items still go last.
                    return rhsExtramapCount - lhsExtramapCount;
                }
            };

    /**
     * Receives the result of adding books to the bookshelves.
     */
    public interface AddToBookshelvesResultListener {
        public void onResult(Result result);
    }

    public enum Result {
        RESULT_NG,
        RESULT_OK,    //there are updated book list
        RESULT_OK_NOUPDATE;    //there are NO updated book list

        private Result() {
        }
    }

    /**
     * Regroups the visible books of the all shelf by thumbnail key. Each group is synced into the
     * each-series shelf whose title equals that key. The shelf list is then replaced so that only
     * those synced series shelves remain, and the first book of each group is stored on the merged
     * series shelf.
     */
    public static void rebuildEachSeriesShelves() {

        BookshelfDB db = BookshelfDB.getInstance();

        ArrayList<Bookshelf> shelves = db.getShelves();

        ArrayList<String> allBooks = db.getVisibleShelfBookIds(db.getAllShelf());

        //get a list of each series shelf whose shelf exists
        HashMap<String, Bookshelf> titleShelfMap = new HashMap<String, Bookshelf>();
        for (Bookshelf shelf : shelves) {
            if (shelf.shelfType == ShelfType.EACH_SERIES_SHELF) {
                titleShelfMap.put(shelf.title, shelf);
            }
        }

        //get a list of series ids
        HashMap<String, String> seriesId2TitleMap = new HashMap<String, String>();
        ArrayList<MGOnlineContentsListItem> contentItems = new ArrayList<MGOnlineContentsListItem>();
        for (String book : allBooks) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(book);
            // Books without an online item or a thumbnail key join no series group, and their ids
            // are not considered further.
            if (item == null || item.getThumbnailKey() == null) {
                continue;
            }
            // This map from thumbnail key to cover key is handed to the TreeMap comparator below,
            // so it must list every key that the TreeMap will hold.
            seriesId2TitleMap.put(item.getThumbnailKey(), item.getCoverKey());
            contentItems.add(item);
        }

        // Because the TreeMap orders its keys with EachSeriesShelfInfoComparator, iterating
        // values() fixes both the order of the representative books and the order in which series
        // shelves are appended to the shelf list.
        TreeMap<String, EachSeriesShelfInfo> infoMap =
                new TreeMap<String, EachSeriesShelfInfo>(db.new EachSeriesShelfInfoComparator(seriesId2TitleMap));

        //register books to the map depending on its series
        for (MGOnlineContentsListItem item : contentItems) {
            String thumbnailKey = item.getThumbnailKey();
            EachSeriesShelfInfo info = infoMap.get(thumbnailKey);
            if (info == null) {
                // The existing shelf is found by matching a shelf title to the thumbnail key. The
                // new info is created with whatever the lookup returned, including null when no
                // shelf has that title.
                Bookshelf seriesShelf = titleShelfMap.get(thumbnailKey);
                info = db.new EachSeriesShelfInfo(thumbnailKey, seriesShelf);
                infoMap.put(thumbnailKey, info);
            }
            String bookId = item.getContentsId();
            info.bookIds.add(bookId);
        }

        //sort book ids
        ArrayList<String> seriesShelfShowBooks = new ArrayList<String>();
        ArrayList<Bookshelf> updateEachSeriesShelves = new ArrayList<Bookshelf>();
        for (EachSeriesShelfInfo info : infoMap.values()) {
            ArrayList<String> bookIds = info.bookIds;
            String showBook;
            if (bookIds != null && !bookIds.isEmpty()) {
                // Each group is sorted by db.contentsOrderComparator, and the first id after
                // sorting represents the series on the merged series shelf.
                Collections.sort(bookIds, db.contentsOrderComparator);
                showBook = bookIds.get(0);
            } else {
                showBook = null;
            }
            if (showBook == null) {
                continue;
            }
            seriesShelfShowBooks.add(showBook);

            Bookshelf eachSeriesShelf = info.shelf;
            //update the contents of the each series shelf
            ReentrantReadWriteLock.WriteLock writeLock = BookshelfDB.writeLock;
            // Only the difference is written. For a shelf holding A and B and a group of B and C,
            // A is deleted and C is added, while B's row stays untouched.
            writeLock.lock();
            try {
                ArrayList<String> curSeriesBookshelfBookIds = db.getShelfBookIds(eachSeriesShelf);
                ArrayList<String> unusedItems = new ArrayList<String>();
                for (String oldItem : curSeriesBookshelfBookIds) {
                    if (!info.bookIds.contains(oldItem)) {
                        unusedItems.add(oldItem);
                    }
                }
                ArrayList<String> newItems = new ArrayList<String>();
                for (String newItem : info.bookIds) {
                    if (!curSeriesBookshelfBookIds.contains(newItem)) {
                        newItems.add(newItem);
                    }
                }
                BookshelfDB.databaseManager.deleteBookshelfContentList(eachSeriesShelf.getUuid(), unusedItems);
                BookshelfDB.databaseManager.addBookshelfContents(eachSeriesShelf.getUuid(), newItems);
            } finally {
                writeLock.unlock();
            }

            updateEachSeriesShelves.add(eachSeriesShelf);
        }

        boolean success = true;
        ReentrantReadWriteLock.WriteLock writeLock = BookshelfDB.writeLock;
        // The shelf list is rebuilt under the write lock. Shelves of other types keep their
        // current order, and the synced series shelves are appended in TreeMap order. An
        // each-series shelf whose series no longer has a visible book is therefore dropped from
        // the list.
        writeLock.lock();
        try {
            ArrayList<Bookshelf> currentShelves = db.getShelves();

            //keep all shelves except the current each series shelves
            ArrayList<Bookshelf> updatedShelves = new ArrayList<Bookshelf>();
            for (Bookshelf shelf : currentShelves) {
                if (shelf.shelfType != ShelfType.EACH_SERIES_SHELF) {
                    updatedShelves.add(shelf);
                }
            }
            //add the new series
            updatedShelves.addAll(updateEachSeriesShelves);

            success = db.replaceShelves(updatedShelves);
        } finally {
            writeLock.unlock();
        }
        // When replaceShelves reports failure, the merged series shelf is given an empty list
        // instead of the representative books.
        if (!success) {
            seriesShelfShowBooks.clear();
        }
        Bookshelf mergedSeriesShelf = db.getSeriesShelf();
        // This update runs after the write lock has been released.
        db.setShelfBookIds(mergedSeriesShelf, seriesShelfShowBooks);

    }

    /**
     * Additional database behavior: add download date to eligible content.
     *
     * @param cidList list of target contents.
     * @param mgDatabaseManager referrer of SQLite database.
     * @param currentSeriesBookshelfBooks list of current bookshelf contents.
     * @return the result of the update.
     */
    public static Result addNewItemsWithDownloadDate(List<String> cidList, MGDatabaseManager mgDatabaseManager,
            List<String> currentSeriesBookshelfBooks) {
        ArrayList<Pair<String, Date>> newItems = new ArrayList<Pair<String, Date>>();
        // A copy is checked and extended, so the caller's list stays unchanged and a cid repeated
        // in cidList is accepted only once: for [X, X] the second X is skipped.
        ArrayList<String> currentSeriesBookshelfBooksCopy = new ArrayList<String>(currentSeriesBookshelfBooks);

        Date currentDate = null;

        for (String cid : cidList) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(cid);
            if (item == null) {
                continue;
            }

            // An item passes this check only if it is purchased or hasStatusFlags(129) holds, the
            // same test that addPurchasedToBookshelves uses to collect ids.
            if (!item.isPurchasedFlag() && !item.hasStatusFlags(129)) {
                continue;
            }

            // Bulk-buying items, ids already in the all shelf and auto-renewable items are skipped
            // in turn, so they never get a download date.
            if (item.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
                continue;
            }

            if (currentSeriesBookshelfBooksCopy.contains(cid)) {
                continue;
            }

            if (item.isAutoRenewable()) {
                continue;
            }

            // An item without a last date gets the current time. That Date is created lazily once,
            // so every undated item in one call shares the same timestamp.
            Date date = item.getLastDate();
            if (date == null) {
                if (currentDate == null) {
                    currentDate = new Date();
                }
                date = currentDate;
            }
            currentSeriesBookshelfBooksCopy.add(cid);
            newItems.add(new Pair<String, Date>(cid, date));
        }

        // When nothing qualifies, the database is not touched and the caller is told there was no
        // update.
        if (newItems.size() == 0) {
            return Result.RESULT_OK_NOUPDATE;
        }

        // The dates are written inside one transaction, between acquireDatabase and
        // releaseDatabase. A SQLException is printed and not rethrown; endTransaction then rolls
        // back the whole batch, and the method still goes on to update the all shelf.
        mgDatabaseManager.acquireDatabase();
        try {
            SQLiteDatabase database = mgDatabaseManager.getWritableDatabase();

            //add download date to eligible content
            database.beginTransaction();
            try {
                for (Pair<String,Date> item : newItems) {
                    mgDatabaseManager.saveDateColumn(database, item.first,
                            "DOWNLOAD_DATE", item.second);
                }
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } finally {
            mgDatabaseManager.releaseDatabase();
        }

        BookshelfDB db = BookshelfDB.getInstance();
        Bookshelf allShelf = db.getAllShelf();
        ArrayList<String> relatedBooks = new ArrayList<String>();
        for (Pair<String, Date> p : newItems) {
            relatedBooks.add(p.first);
        }
        BookshelfDB shelfDb = allShelf.db;
        BookshelfDB.writeLock.lock();
        try {
            // Deleting and then adding the same ids leaves each new id exactly once on the all
            // shelf, even if a row for it already existed.
            BookshelfDB.databaseManager.deleteBookshelfContentList(allShelf.getUuid(), relatedBooks);
            BookshelfDB.databaseManager.addBookshelfContents(allShelf.getUuid(), relatedBooks);
        } finally {
            BookshelfDB.writeLock.unlock();
        }
        // Observers of the all shelf's database are notified after the write lock is released.
        shelfDb.changeObservable.notifyChanged();

        return Result.RESULT_OK;
    }

    /**<p>
     * Adds the given contents to the all shelf with a download date in a background thread,
     * then rebuilds the each series shelves when needed. <br>
     *
     * The result is passed to the listener given as parameter.
     * </p>
     * @param contentIds list of target contents
     * @param mgDatabaseManager referrer of SQLite database
     * @param listener the interface that will be informed when execution of this
     *        method is complete.
     *
     */
    public static void addToBookshelvesInBackground(final List<String> contentIds,
            final MGDatabaseManager mgDatabaseManager,
            final AddToBookshelvesResultListener listener) {

        Thread missedItemsInsertThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Result result = null;
                // Locking on the ShelfUtils class serializes concurrent background adds, so
                // reading the all shelf, inserting and rebuilding never interleave between two
                // threads.
                synchronized (ShelfUtils.class) {
                    Bookshelf allShelf = BookshelfDB.getInstance().getAllShelf();
                    // The all shelf's current ids are loaded inside the lock, so the duplicate
                    // check in addNewItemsWithDownloadDate sees the result of any earlier add.
                    ArrayList<String> currentSeriesBookshelfBooks = allShelf.loadAllBookIds();
                    result = addNewItemsWithDownloadDate(contentIds, mgDatabaseManager,
                            currentSeriesBookshelfBooks);
                    // Books were added, so the series shelves are rebuilt. With no new books, a
                    // rebuild happens only if the compensation check below asks for one.
                    if (result == Result.RESULT_OK) {
                        rebuildEachSeriesShelves();
                    } else if (result == Result.RESULT_OK_NOUPDATE) {
                        BookshelfDB db = BookshelfDB.getInstance();
                        boolean shouldBeCompensated = false;

                        // rebuild when the series shelf holds an excluded item,
                        // or when there is no each series shelf but the all shelf has books
                        if (db.countEachSeriesShelves() > 0) {
                            for (String cid : db.getShelfBookIds(db.getSeriesShelf())) {
                                if (db.isExcludedItem(MGContentsManager.getOnlineItem(cid))) {
                                    shouldBeCompensated = true;
                                    break;
                                }
                            }
                        } else {
                            shouldBeCompensated = db.getAllShelf().loadBooks().size() != 0;
                        }
                        if (shouldBeCompensated) {
                            rebuildEachSeriesShelves();
                        }
                    }
                }
                // The listener is called on this background thread, after the class lock is
                // released, and not on the UI thread.
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
        // The thread runs at minimum priority.
        missedItemsInsertThread.setPriority(Thread.MIN_PRIORITY);
        missedItemsInsertThread.start();
    }

    public static void addContentToBookshelves(String contentId, final MGDatabaseManager mgDatabaseManager,
            final AddToBookshelvesResultListener listener) {
        // An id unknown to MGContentsManager ends the call without starting a thread, so the
        // listener is never called in that case.
        if(MGContentsManager.getOnlineItem(contentId) == null) {
            return;
        }
        ArrayList<String> contentIds = new ArrayList<String>();
        contentIds.add(contentId);
        addToBookshelvesInBackground(contentIds, mgDatabaseManager, listener);
    }

    public static void addPurchasedToBookshelves(MGPurchaseContentsManager purchaseContentsManager,
            final MGDatabaseManager mgDatabaseManager, final AddToBookshelvesResultListener listener) {

        final List<String> contentIds = new ArrayList<String>();
        // Ids are collected while the purchase manager holds its read lock. The other filters,
        // such as bulk buying or already shelved, are applied later in
        // addNewItemsWithDownloadDate.
        ContentsListOperationRunner runner = new ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> contentsList) {
                for (MGOnlineContentsListItem item : contentsList) {
                    if (item.matchesStatus(new ContentsStatusCheckable() {
                        @Override
                        public boolean matches(MGOnlineContentsListItem item) {
                            return item.isPurchasedFlag() || item.hasStatusFlags(129);
                        }
                    })) {
                        contentIds.add(item.contentsId);
                    }
                }
                return 0;
            }
        };
        purchaseContentsManager.runWithReadLock(runner);

        // The list is handed to the background thread only after the read-locked run has returned.
        addToBookshelvesInBackground(contentIds, mgDatabaseManager, listener);
    }

    /**
     * <p>
     * Check whether a book could be downloaded on the shelf where the book is now.<br>
     * Only requests of the download source 2 are checked: while the current shelf is
     * the all shelf, the result of MGDownloadManager.isContentsUnavailable is returned.
     * </p><br>
     * @param contentsID : the target content for Downloading
     * @param downloadSource : the source of the download request
     * @return true when the download request can be handled
     */
    public static boolean canDownloadOnShelf(String contentsID, int downloadSource) {
        boolean decisionFlg = true;
        // The current shelf id counts as a position in ShelfConfig.shelfTypes. If ALL_SHELF sits
        // at index 0 and the saved id is 0, a source-2 request gets the answer of
        // isContentsUnavailable; every other case returns true.
        if (downloadSource == 2
                && Arrays.asList(ShelfConfig.shelfTypes).indexOf(ShelfType.ALL_SHELF) == ShelfUtils.getCurrentShelfId()) {
            decisionFlg = MGDownloadManager.isContentsUnavailable(contentsID);
        }
        return decisionFlg;
    }

    /**
     * Integrate three elements (present shelf: 4, finish reading: 2, bookmark: 1)
     * @param publicationKey the target content
     * @param shelf the shelf to check
     * @return the sum of the flags
     */
    public static int getReadStatusFlags(String publicationKey, Bookshelf shelf) {
        // Each flag is one bit. For example, a selected book that has a bookmark but is not
        // finished gives 4 + 1 = 5.
        int id = 0;
        // The 4 bit comes from the shelf's newBookIds, not from the database.
        if (shelf.shelfBookInfoArray.newBookIds.contains(publicationKey)) {
            id += 0x4;
        }
        boolean finishReading;
        // The cached finish-reading list is read under the read lock. When the cache is null, the
        // database is queried instead while still holding the same lock.
        BookshelfDB.readLock.lock();
        try {
            if (BookshelfDB.finishReadingList != null) {
                finishReading = BookshelfDB.finishReadingList.contains(publicationKey);
            } else {
                Log.w("PUBLIS", "BookshelfDB: isFinishReading: mIsFinishReadingList is null.");
                finishReading = BookshelfDB.databaseManager.isFinishReading(publicationKey);
            }
        } finally {
            BookshelfDB.readLock.unlock();
        }
        if (finishReading) {
            id += 0x2;
        }
        boolean hasBookmark;
        // Bookmarks are checked the same way: the cached id list if present, otherwise the book's
        // bookmarks are loaded and any entry counts.
        BookshelfDB.readLock.lock();
        try {
            if (BookshelfDB.hasBookmarkCidList != null) {
                hasBookmark = BookshelfDB.hasBookmarkCidList.contains(publicationKey);
            } else {
                Log.w("PUBLIS", "BookshelfDB: hasBookmark: mHasBookmarkCidList is null.");
                ArrayList<BookMarkListItem> bookmarks = new ArrayList<BookMarkListItem>();
                BookshelfDB.databaseManager.loadBookMarks(bookmarks, publicationKey);
                hasBookmark = !bookmarks.isEmpty();
            }
        } finally {
            BookshelfDB.readLock.unlock();
        }
        if (hasBookmark) {
            id += 0x0001;
        }
        return id;
    }

    /**
     * Returns getReadStatusFlags for each of the keys
     * @param keys the target contents
     * @param shelf the shelf to check
     * @return the flags in the order of the keys
     */
    public static ArrayList<Integer> getReadStatusFlagsList(ArrayList<String> keys, Bookshelf shelf) {
        ArrayList<Integer> returnList = new ArrayList<Integer>();

        for (String s : keys) {
            returnList.add(getReadStatusFlags(s, shelf));
        }
        return returnList;
    }

    /**
     * インデックスとシェルフタイプに応じた色を返す
     * @param index ソートされたリストの中での項目の順位
     * @param shelfType 期待する色を取得したいシェルフのタイプ
     * @return 指定されたインデックス、シェルフタイプに合った色のid（該当しないタイプでは0）
     */
    public static int getShelfColor(int index, ShelfType shelfType){
        int shelfId =0;
        //色数で剰余を取り、配列の範囲内に収める
        switch(shelfType){
        case ALL_SHELF:
            // The modulo keeps the index inside the color array; with three colors, index 4 gives
            // the color at position 1.
            shelfId = ShelfConfig.shelfBackgroundsPrimary[index % ShelfConfig.shelfBackgroundsPrimary.length];
            break;
        case MY_SHELF:
            shelfId = ShelfConfig.shelfBackgroundsSecondary[index % ShelfConfig.shelfBackgroundsSecondary.length];
            break;
        case SERIES_SHELF:
            shelfId = ShelfConfig.shelfBackgroundsTertiary[index % ShelfConfig.shelfBackgroundsTertiary.length];
            break;
        case EACH_SERIES_SHELF:
            shelfId = ShelfConfig.shelfBackgroundsQuaternary[index % ShelfConfig.shelfBackgroundsQuaternary.length];
            break;
        default :
            shelfId = 0;
            break;
        }
        return shelfId;
    }

    /**
     * Returns the id of the current shelf saved in the config.
     */
    public static int getCurrentShelfId() {
        // 0 is returned when no shelf id has been saved.
        return Config.getInstance().getInteger("CurrentShelfId", 0);
    }

    /**
     * Returns the height of the grid for showing cover.<br>
     * The height is the sum of the base width, the cover shadow, the top margin and the text height.
     * @param context the context to get resources
     * @param baseWidth the base size to calculate the height of grid.
     *        In most cases, this is the width of grid.
     * @param textHeight the height of the text including top and bottom paddings.
     * @return the integer value representing the height of grid.
     */
    public static int getCoverGridHeight(Context context, float baseWidth, int textHeight) {

        Resources r = context.getResources();

        // baseWidth is truncated before the sum. For example 100.7 with a shadow of 4, a top
        // margin of 8 and a text height of 30 gives 142.
        int gridHeight = (int)baseWidth
                + r.getDimensionPixelSize(R.dimen.cover_shadow_size);
        gridHeight += r.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top);
        gridHeight += textHeight;
        return gridHeight;
    }

    /**
     * 渡された本棚をShelfConfig.shelfTypesの順番に整列し、
     * その後にマイ本棚、シリーズごとの本棚を追加して返す。
     * 参照渡しでの変更は行わない。
     */
    public static ArrayList<Bookshelf> sortShelvesByType(ArrayList<Bookshelf> shelves) {

        ArrayList<Bookshelf> orderedShelves = new ArrayList<Bookshelf>();

        HashMap<ShelfType, Bookshelf> orderedMap = new HashMap<ShelfType, Bookshelf>();
        ArrayList<Bookshelf> myShelves = new ArrayList<Bookshelf>();
        ArrayList<Bookshelf> eachSeriesShelves = new ArrayList<Bookshelf>();

        for (Bookshelf target : shelves) {
            // Only one all shelf and one series shelf are kept, the last of each in the input. My
            // shelves and each-series shelves keep their input order.
            switch (target.shelfType) {
            case ALL_SHELF:
                orderedMap.put(ShelfType.ALL_SHELF, target);
                break;
            case MY_SHELF:
                myShelves.add(target);
                break;
            case SERIES_SHELF:
                orderedMap.put(ShelfType.SERIES_SHELF, target);
                break;
            case EACH_SERIES_SHELF:
                eachSeriesShelves.add(target);
                break;
            }
        }

        // Fixed shelves follow ShelfConfig.shelfTypes and absent types are skipped. My shelves and
        // then each-series shelves are appended after them.
        for (ShelfType type : ShelfConfig.shelfTypes) {
            Bookshelf inputBookshelf = orderedMap.get(type);
            if (inputBookshelf != null){
                orderedShelves.add(inputBookshelf);
            }
        }
        //シリーズ本棚シェルフをすべて追加
        orderedShelves.addAll(myShelves);
        orderedShelves.addAll(eachSeriesShelves);
        return orderedShelves;
    }

    /**
     * Subclasses decide through isLoadable whether a queued request still applies. start must be
     * called first: until subThreadHandler exists, a loadable head request is not sent anywhere
     * and stays queued.
     */
    public static abstract class CoverLoadManager {
        public boolean stopped = false;
        public Handler subThreadHandler = null;
        public final Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_LAUNCH_JOB_THREAD:
                    // A head request that is no longer loadable is dropped and the next one
                    // dispatched. A loadable head is sent to the worker but left in the queue; it
                    // is removed only after its task has run.
                    if (!stopped && !requests.isEmpty()) {
                        CoverLoadRequest request = requests.get(0);
                        if (isLoadable(request.shelfIndex)) {
                            if (subThreadHandler != null) {
                                Message subMsg = subThreadHandler.obtainMessage(MESSAGE_LAUNCH_JOB_THREAD);
                                subMsg.obj = request;
                                subThreadHandler.sendMessage(subMsg);
                            }
                        } else {
                            requests.remove(0);
                            dispatchNextRequest();
                        }
                    }
                    break;
                default:
                    Log.w("PUBLIS", "ShelfUtils:CoverLoadManager mMainHandler catch unknown message.");
                    break;
                }
            }
        };
        static final int MESSAGE_LAUNCH_JOB_THREAD = 0x00000001;
        static final int MESSAGE_START_NEW_THREAD = 0x00000000;

        public final ArrayList<CoverLoadRequest> requests = new ArrayList<CoverLoadRequest>();

        public int maxRequests = 1;

        /**
         * Quitting the looper and clearing subThreadHandler means the next start creates a new
         * HandlerThread. Pending main-thread messages are cleared only when a worker existed, but
         * the queue is always emptied.
         */
        public void stop() {
            stopped = true;
            if (subThreadHandler != null) {
                subThreadHandler.getLooper().quit();
                subThreadHandler.removeMessages(MESSAGE_LAUNCH_JOB_THREAD);
                subThreadHandler.removeMessages(MESSAGE_START_NEW_THREAD);
                subThreadHandler = null;
                mainHandler.removeMessages(MESSAGE_LAUNCH_JOB_THREAD);
                mainHandler.removeMessages(MESSAGE_START_NEW_THREAD);
            }
            requests.clear();
        }

        public final void dispatchNextRequest() {
            // The hasMessages check keeps at most one pending launch message, so repeated calls
            // collapse into one. The zero delay makes the launch run on a later main-loop turn
            // instead of inside the caller.
            if (!stopped && ! mainHandler.hasMessages(MESSAGE_LAUNCH_JOB_THREAD)) {
                mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MESSAGE_LAUNCH_JOB_THREAD), 0);
            }
        }

        public abstract boolean isLoadable(int shelfIndex);

        /**
         * Calling start again while a worker exists only clears the stopped flag and reuses that
         * worker.
         */
        public void start() {
            stopped = false;
            if (subThreadHandler == null) {
                HandlerThread loadThread = new HandlerThread("CoverLoadThreadManager", android.os.Process.THREAD_PRIORITY_BACKGROUND);
                loadThread.start();
                subThreadHandler = new Handler(loadThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case MESSAGE_LAUNCH_JOB_THREAD:
                            final CoverLoadRequest request = (CoverLoadRequest)msg.obj;
                            // A request whose launch message arrives after stop is dropped without
                            // running its task.
                            if (stopped) {
                                return;
                            }
                            request.task.run();
                            // Removing the finished request and dispatching the next one are
                            // posted to the main thread, where the head of the queue is also read.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // remove uses CoverLoadRequest.equals, so the first queued
                                    // request with the same content id, shelf index and column
                                    // index is the one removed.
                                    requests.remove(request);
                                    if (stopped) {
                                        return;
                                    }
                                    dispatchNextRequest();
                                }
                            });
                            break;
                        default:
                            Log.w("PUBLIS", "ShelfUtils:CoverLoadManager mSubThreadHandler catch unknown message.");
                            break;
                        }
                    }
                };
            }
        }
    }

    public static class CoverLoadRequest {
        public final Runnable task;
        public final String contentId;
        public final int shelfIndex;
        public final int columnIndex;

        public interface RunnableEndListener {
        }

        /**
         * The given runnable is wrapped, and the wrapper becomes the task that the worker thread
         * runs.
         */
        public CoverLoadRequest(String contentId, int shelfIndex, int columnIndex, final Runnable taskRunnable) {
            task = new Runnable() {
                @Override
                public void run() {
                    taskRunnable.run();
                    synchronized (CoverLoadRequest.this) {
                    }
                }
            };
            this.contentId = contentId;
            this.shelfIndex = shelfIndex;
            this.columnIndex = columnIndex;
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof CoverLoadRequest) {
                CoverLoadRequest other = (CoverLoadRequest) o;
                if (shelfIndex == other.shelfIndex
                        && columnIndex == other.columnIndex
                        && contentId.equals(other.contentId)) {
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Subclasses supply trimToSize, which putBitmap calls before adding a new key to a full cache.
     * All map access through these methods is synchronized on the cache.
     */
    public abstract static class CoverCache {
        public final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        public int maxSize = 10;

        public CoverCache() {}

        public synchronized Bitmap getBitmap(String coverPath) {
            Bitmap cachedBitmap = bitmaps.get(coverPath);
            if (cachedBitmap != null) {
                return cachedBitmap;
            }
            return null;
        }

        public synchronized void removeBitmap(String coverPath){
            bitmaps.remove(coverPath);
        }

        public synchronized void putBitmap(String coverPath, Bitmap bitmap) {
            // Trimming happens only for a new key once the map holds maxSize entries; replacing
            // the bitmap of an existing key never trims. With maxSize 10 and 10 entries, a new key
            // first triggers trimToSize and is then added.
            if (bitmaps.size() >= maxSize && !bitmaps.containsKey(coverPath)) {
                trimToSize();
            }
            bitmaps.put(coverPath, bitmap);
        }

        public abstract void trimToSize();
    }
}
