/*
 * Holds a saved shelf scroll state as three final values: the item position, its offset, and
 * whether the grid layout was showing.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * 本棚のスクロール位置(保存時の表示モードを含む)
 */
public class ShelfScrollPosition {
    public final int position;
    public final int offset;
    public final boolean isGrid;

    public ShelfScrollPosition(int position, int offset, boolean isGrid) {
        this.position = position;
        this.offset = offset;
        this.isGrid = isGrid;
    }
}
