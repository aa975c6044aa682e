/*
 * Pairs a page number with the rectangle that page covers; equalArea compares the four edges only.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * 単一ページの範囲を表す
 */
public class PageArea {
    private final int mPageNumber;
    @NonNull
    private final RectF mRect;

    /**
     * The rectangle is stored by reference, so later changes to it show through getRect.
     */
    public PageArea(int pageNumber, @NonNull RectF rect) {
        this.mPageNumber = pageNumber;
        this.mRect = rect;
    }

    /**
     * The page number is ignored and float edges must match exactly, so two pages at the same
     * position count as equal.
     */
    public boolean equalArea(@NonNull PageArea area) {
        return this.mRect.left == area.mRect.left
                && this.mRect.top == area.mRect.top
                && this.mRect.right == area.mRect.right
                && this.mRect.bottom == area.mRect.bottom;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @NonNull
    public RectF getRect() {
        return mRect;
    }
}
