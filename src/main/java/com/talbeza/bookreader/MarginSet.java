/*
 * Immutable page margins in pixels, one per side; the no-argument constructor sets all four sides
 * to zero.
 */
package com.talbeza.bookreader;

/**
 * ページの上下左右の余白 (px)。
 */
public class MarginSet {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /** 余白なし */
    public MarginSet() {
        this(0, 0, 0, 0);
    }

    public MarginSet(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
