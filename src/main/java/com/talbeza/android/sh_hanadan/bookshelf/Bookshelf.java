/*
 * Holds one bookshelf's identity, sort type and shelf type, plus a ShelfBookInfoArray of book keys
 * used for display. Keys are read from BookshelfDB into bookIds by reloadBooks, reordered in place
 * by sortBooks, narrowed into seriesIds by searchBooks, and written back through updateBooks.
 * While seriesIds is non-null it replaces bookIds as the displayed list, so getBookCount and
 * getBookInfo read it; reloadBooks and searchBooks reset it to null first. newBookIds holds the
 * per-book selection flipped by toggleSelection. The nested enums convert shelf and sort types to
 * and from ordinal positions.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.util.SearchUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

//本棚情報
public class Bookshelf {
    /**
     * Used by loadBooks, loadAllBookIds, reloadBooks and updateBooks; per-book lookups go through
     * static BookshelfDB methods instead.
     */
    public BookshelfDB db = null;
    public UUID uuid;
    public String title;
    public String category;
    public SortType sortType;
    public ShelfType shelfType;
    public boolean selected;   //本棚の選択状態 trueならば選択状態

    //表示用 ※MGOnlineContentsListItemのkeyを保持
    public ShelfBookInfoArray shelfBookInfoArray;

    //コンストラクタ
    //  uuidStr : 本棚固有のID ※nullの場合は新たに生成する
    //  title : 本棚名
    //  category : カテゴリ名
    //  sortType : 並び替え種別
    //  shelfType : 本棚種別
    public Bookshelf(String uuidStr, String title, String category, SortType sortType, ShelfType shelfType, BookshelfDB db) {
        selected = false;
        // A null id gives a fresh random UUID; a non-null string must be in standard UUID form, or
        // UUID.fromString throws IllegalArgumentException.
        if (uuidStr == null) {
            this.uuid = UUID.randomUUID();
        } else {
            uuid = UUID.fromString(uuidStr);
        }
        this.title = title;
        this.category = category;
        this.sortType = sortType;
        this.shelfType = shelfType;
        this.db = db;
        // Starts with an empty key list until reloadBooks or another caller fills bookIds.
        shelfBookInfoArray = new ShelfBookInfoArray(new ArrayList<String>());
    }

    //個別の本情報を取得
    //position : 取得対象位置
    //onlySeriesFront : true:seriesIdsから取得 false:bookIdsから取得
    //返り値 : 書籍１冊分のShelfBookInfo情報 (範囲外の場合はnull)
    public ShelfBookInfo getBookInfo(int position, boolean onlySeriesFront) {
        ShelfBookInfo book = null;
        if (onlySeriesFront) {
            ArrayList<String> frontSeriesIds = shelfBookInfoArray.seriesIds;
            // size() > position guards only the upper end; a negative position still reaches get,
            // which throws IndexOutOfBoundsException.
            if (frontSeriesIds != null && frontSeriesIds.size() > position) {
                book = BookshelfDB.getShelfBookInfo(shelfBookInfoArray.seriesIds.get(position));
            }
        } else {
            ArrayList<String> frontBookIds = shelfBookInfoArray.bookIds;
            if (frontBookIds != null && frontBookIds.size() > position) {
                book = BookshelfDB.getShelfBookInfo(shelfBookInfoArray.bookIds.get(position));
            }
        }

        return book;
    }

    //DBから本のkey一覧を読み込む
    public ArrayList<String> loadBooks() {
        // Returns the DB list without storing it; reloadBooks is the call that puts it into
        // shelfBookInfoArray.
        return db.getVisibleShelfBookIds(this);
    }

    public ArrayList<String> loadAllBookIds() {
        return db.getShelfBookIds(this);
    }

    //保持しているbookIds情報のコピーを取り出す
    public ArrayList<String> getBookIds() {
        return new ArrayList<>(shelfBookInfoArray.bookIds);
    }

    //表示対象の本の数を取り出す (seriesIdsがあればその数、なければbookIdsの数)
    public int getBookCount() {
        // For example, after a search that matched 3 of 20 books this returns 3; once reloadBooks
        // sets seriesIds to null it returns 20.
        return shelfBookInfoArray.seriesIds == null ? shelfBookInfoArray.bookIds.size() : shelfBookInfoArray.seriesIds.size();
    }

    public String getUuid() {
        return uuid.toString();
    }

    /**
     * Replaces bookIds with the DB's visible keys and empties the new, updated and search lists.
     * When isAllSelect is true the previous newBookIds entries are put back without duplicates;
     * otherwise the selection is dropped.
     */
    public void reloadBooks(boolean isAllSelect) {
        ShelfBookInfoArray oldShelfBookInfos = shelfBookInfoArray;

        ArrayList<String> newBookIds = db.getVisibleShelfBookIds(this);
        // oldShelfBookInfos is the same object as shelfBookInfoArray, so the selection must be
        // cloned here before its list is cleared below.
        ArrayList<String> oldNewBookIds = (ArrayList<String>) oldShelfBookInfos.newBookIds.clone();

        // Empties the old list object before swapping in the new one; lists handed out by
        // getBookIds are copies and keep their contents.
        shelfBookInfoArray.bookIds.clear();
        shelfBookInfoArray.bookIds = newBookIds;
        shelfBookInfoArray.newBookIds.clear();
        shelfBookInfoArray.updatedBookIds.clear();

        if(isAllSelect) {
            for (String bookId : oldNewBookIds) {
                // Skips keys that appear more than once in the saved selection.
                if (!shelfBookInfoArray.newBookIds.contains(bookId)) {
                    shelfBookInfoArray.newBookIds.add(bookId);
                }
            }
        }
        // Dropping the search result makes getBookCount and the display fall back to the full
        // bookIds.
        if (shelfBookInfoArray.seriesIds != null) {
            shelfBookInfoArray.seriesIds.clear();
            shelfBookInfoArray.seriesIds = null;
        }
    }

    /**
     * Filters the current bookIds into seriesIds, keeping their present order. Null or empty text
     * leaves seriesIds null, so every book is shown. task must be an AsyncTask or the cast throws
     * ClassCastException; cancellation is checked before each book, and a cancelled search leaves
     * only the hits found so far.
     */
    public void searchBooks(String searchText, Object task) {
        if (shelfBookInfoArray.seriesIds != null) {
            shelfBookInfoArray.seriesIds.clear();
            shelfBookInfoArray.seriesIds = null;
        }

        if (searchText != null && searchText.length() != 0) {
            shelfBookInfoArray.seriesIds = new ArrayList<String>();
            String searchTextLowerCase = searchText.toLowerCase(); //aaaa や AAAAA などで検索されても引っかかるようにする
            
            ArrayList<String> bookIds = shelfBookInfoArray.bookIds;

            for (String bookId : bookIds) {
                if (((AsyncTask)task).isCancelled()) {
                    return;
                }
                boolean isHit = SearchUtils.matchesSearch(10, searchTextLowerCase, MGContentsManager.getOnlineItem(bookId));
                if(isHit) {
                    shelfBookInfoArray.seriesIds.add(bookId);
                }
            }
        }

    }

    //並び替え種別に従ってbookIdsを並び替える
    public void sortBooks() {
        // Reorders bookIds in place; GENRE and NONE reach the default branch and leave the order
        // unchanged.
        switch (sortType) {
            case LAST_OPEN_DATE: {
                //最終閲覧日のある本を先に、ない本を後ろに並べる
                ArrayList<String> openedBookIds = new ArrayList<>();
                ArrayList<String> notOpenedBookIds = new ArrayList<>();
                // For example A (opened), B (never opened), C (opened) become A and C ordered by
                // sortByDateThenKey, followed by B.
                for (String bookId : shelfBookInfoArray.bookIds) {
                    if (BookshelfDB.getLastOpenDate(bookId) == null) {
                        notOpenedBookIds.add(bookId);
                        continue;
                    }
                    openedBookIds.add(bookId);
                }
                Collections.sort(openedBookIds, ShelfUtils.sortByDateThenKey);
                Collections.sort(notOpenedBookIds, ShelfUtils.sortByContentItem);
                // clear plus addAll keeps the same list object, so anyone holding bookIds sees the
                // new order.
                shelfBookInfoArray.bookIds.clear();
                shelfBookInfoArray.bookIds.addAll(openedBookIds);
                shelfBookInfoArray.bookIds.addAll(notOpenedBookIds);
                break;
            }
            case PURCHASED_DATE: {
                //購入日のある本を先に、ない本を後ろに並べる
                ArrayList<String> purchasedBookIds = new ArrayList<>();
                ArrayList<String> notPurchasedBookIds = new ArrayList<>();
                for (String bookId : shelfBookInfoArray.bookIds) {
                    // The split is on whether BookshelfDB.getPublishDate returns null; dated books
                    // go first, ordered by sortByReadStatusThenKey.
                    if (BookshelfDB.getPublishDate(bookId) == null) {
                        notPurchasedBookIds.add(bookId);
                        continue;
                    }
                    purchasedBookIds.add(bookId);
                }
                Collections.sort(purchasedBookIds, ShelfUtils.sortByReadStatusThenKey);
                Collections.sort(notPurchasedBookIds, ShelfUtils.sortByContentItem);
                shelfBookInfoArray.bookIds.clear();
                shelfBookInfoArray.bookIds.addAll(purchasedBookIds);
                shelfBookInfoArray.bookIds.addAll(notPurchasedBookIds);
                break;
            }
            case SERIES:
                Collections.sort(shelfBookInfoArray.bookIds, ShelfUtils.sortBySeriesTitle);
                break;
            case SERIAL_VOLUME:
                Collections.sort(shelfBookInfoArray.bookIds, ShelfUtils.sortByBookType);
                break;
            case SERIES_SHELF_TITLE_HURIGANA:
                Collections.sort(shelfBookInfoArray.bookIds, ShelfUtils.sortBySeriesId);
                break;
            default:
                break;
        }
    }

    //本棚に登録されている本情報の更新
    //bookIds : 更新対象の本のkeyのList(ソート済み)
    public boolean updateBooks(ArrayList<String> bookIds) {
        // Always returns true; the given list goes to the DB as the shelf's key list and is not
        // copied into shelfBookInfoArray.
        db.setShelfBookIds(this, bookIds);
        return true;
    }

    /** 本の選択状態を切り替えます */
    public void toggleSelection(String shelfBookInfo) {
        ShelfBookInfoArray shelfBookInfoArray = this.shelfBookInfoArray;
        // Present keys are removed and absent ones appended, so two calls with the same key
        // restore the earlier state.
        if (shelfBookInfoArray.newBookIds.contains(shelfBookInfo)) {
            shelfBookInfoArray.newBookIds.remove(shelfBookInfo);
        } else {
            shelfBookInfoArray.newBookIds.add(shelfBookInfo);
        }
    }

    // コピーコンストラクタ
    public Bookshelf(Bookshelf bookshelf) {
        // Passing the source's uuid string keeps the same identity; the empty ShelfBookInfoArray
        // made by the delegated constructor is then replaced by one built from the source's.
        this(bookshelf.uuid.toString(), bookshelf.title, bookshelf.category, bookshelf.sortType, bookshelf.shelfType, bookshelf.db);
        this.shelfBookInfoArray = new ShelfBookInfoArray(bookshelf.shelfBookInfoArray);
        this.selected = bookshelf.selected;
    }

    //本棚の種類
    public enum ShelfType {
        //These are used for position information.
        NONE,           //NONEは使用しない 挙動に影響あるので変更注意
        ALL_SHELF,      //All本棚
        MY_SHELF,       //My本棚
        SERIES_SHELF,   //シリーズ本棚
        EACH_SERIES_SHELF //各巻設定本棚
        ;

        /**
         * Linear search over the first NUM_OF_SHELF_TYPES values, returning the ordinal, e.g.
         * MY_SHELF gives 2; an unmatched type gives 0 (NONE) and a null type throws
         * NullPointerException at equals.
         */
        public static int indexOf(ShelfType type) {
            ShelfType[] values = values();
            for (int i = 0; i < NUM_OF_SHELF_TYPES; i++) {
                if (type.equals(values[i])) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Inverse of indexOf: 3 gives SERIES_SHELF, while -1 or 5 falls outside the range and
         * gives NONE.
         */
        public static ShelfType fromIndex(int index) {
            ShelfType[] values = values();
            if (0 <= index && NUM_OF_SHELF_TYPES > index) {
                return values[index];
            } else {
                return NONE;
            }
        }
    }

    /**
     * Must equal the number of ShelfType constants; a smaller value hides the last types from
     * indexOf and fromIndex, a larger one makes values[i] throw.
     */
    public static final int NUM_OF_SHELF_TYPES = 5;

    //本棚のソートタイプ
    public enum SortType {
        //These are used for position information.
        NONE,  		    //NONEは使用しない 挙動に影響あるので変更注意
        LAST_OPEN_DATE, //最終閲覧日
        PURCHASED_DATE, //購入日
        SERIES,         //タイトル
        GENRE,          //ジャンル
        SERIAL_VOLUME,  // シリーズ(巻号)
        SERIES_SHELF_TITLE_HURIGANA ;    // ふりがな:タイトル

        /**
         * Same ordinal search as ShelfType.indexOf, e.g. SERIES gives 3 and an unmatched type
         * gives 0.
         */
        public static int indexOf(SortType type) {
            SortType[] values = values();
            for (int i = 0; i < NUM_OF_SORT_TYPES; i++) {
                if (type.equals(values[i])) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Must equal the seven SortType constants for indexOf to reach every one.
     */
    public static final int NUM_OF_SORT_TYPES = 7;
}
