/*
 * Groups several lists of book ID strings. The list constructor wraps a caller's list and starts
 * the new and updated lists empty. The copy constructor gives the copy its own lists.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import java.util.ArrayList;

/**
 * 書籍のbook_id等を保持するArrayListをまとめたクラス。
 * コピーコンストラクタでは各ArrayListを複製する。
 */
public class ShelfBookInfoArray {
    public ArrayList<String> bookIds;

    public ArrayList<String> seriesIds;

    /* 新規追加された書籍のbook_idを溜めておくArrayList */
    public final ArrayList<String> newBookIds;

    /* アップデートされた書籍のbook_idを溜めておくArrayList */
    public ArrayList<String> updatedBookIds;

    public ShelfBookInfoArray(ArrayList<String> bookIdArray) {
        // Keeps the caller's list itself rather than a copy, so later changes on either side are
        // shared; seriesIds is left null here.
        bookIds = bookIdArray;
        newBookIds = new ArrayList<>();
        updatedBookIds = new ArrayList<>();}

    public ShelfBookInfoArray(ShelfBookInfoArray shelfBookInfoArray){
        // Each list is copied shallowly into a new ArrayList, so adding or removing IDs on the
        // copy leaves the source unchanged; a null list stays null.
        this.bookIds = shelfBookInfoArray.bookIds != null ?
            new ArrayList<>(shelfBookInfoArray.bookIds) : null;
        this.seriesIds = shelfBookInfoArray.seriesIds != null ?
            new ArrayList<>(shelfBookInfoArray.seriesIds) : null;
        this.newBookIds = shelfBookInfoArray.newBookIds != null ?
            new ArrayList<>(shelfBookInfoArray.newBookIds) : null;
        this.updatedBookIds = shelfBookInfoArray.updatedBookIds != null ?
            new ArrayList<>(shelfBookInfoArray.updatedBookIds) : null;
    }
}
