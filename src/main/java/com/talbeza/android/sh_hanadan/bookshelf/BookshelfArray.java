/*
 * Wraps the bookshelf list, maps positions from UI lists onto indexes in it, counts MY_SHELF
 * entries and clears every shelf's selected flag.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import java.util.ArrayList;

public class BookshelfArray {
    // 本棚のリスト
    public ArrayList<Bookshelf> shelves = null;

    public BookshelfArray(ArrayList<Bookshelf> shelves) {
        this.shelves = shelves;
    }

    // 本棚リスト中のポジションから本棚情報を取得します。
    // ダイアログのインデックスとBookshelfArrayのインデックスが2ずれているため、+2しています。
    // position : 取得位置(Dialogでの位置)
    // 返り値 : 本棚情報
    public Bookshelf getShelf(int position) {
        try {
            // Dialog position 0 maps to list index 2, so the first two list entries are never
            // returned here; out-of-range positions throw IndexOutOfBoundsException.
            return (Bookshelf) shelves.get(2 + position);
        } catch(IndexOutOfBoundsException iob) {
            // 範囲外の場合はそのまま例外を投げる
            throw iob;
        }
    }

    // MyShelfの本棚の総数を返します。
    public int getMyShelfCount() {
        int count = 0;
        for (Bookshelf shelf : shelves) {
            if (shelf.shelfType == Bookshelf.ShelfType.MY_SHELF) {
                count++;
            }
        }

        return count;
    }

    // 本棚リスト中のポジションの本棚情報を取得します。
    // 位置2は本棚ではないためnullを返し、それより後ろは1つ前の本棚を返します。
    public Bookshelf getShelfByPosition(int position) {
        if (2 == position) {
            return null;
        }

        Bookshelf shelf;
        try {
            // Positions 0 and 1 map directly and later ones shift back by one, e.g. position 3
            // gives index 2 and position 5 gives index 4.
            if (2 < position) {
                --position;
            }
            shelf = shelves.get(position);
        } catch (IndexOutOfBoundsException iob) {
            // 範囲外の場合はそのまま例外を投げる
            throw iob;
        }

        return shelf;
    }

    public void clearSelections() {
        for (Bookshelf shelf : shelves) {
            shelf.selected = false;
        }
    }
}
