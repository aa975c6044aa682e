/*
 * Immutable integer rectangle whose right and bottom edges are exclusive; the two-argument form is
 * anchored at the origin.
 */
package com.talbeza.bookreader.container;

/**
 * 整数座標の矩形。right, bottom は範囲に含まない。
 */
public class Rectangle {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Rectangle(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * 原点から幅 width、高さ height の矩形。
     */
    public Rectangle(int width, int height) {
        this(0, 0, width, height);
    }

    /**
     * For Rectangle(10, 20), (0, 0) and (9, 19) are inside, while (10, 0) and (0, 20) are not.
     */
    public boolean contains(int x, int y) {
        return left <= x && x < right && top <= y && y < bottom;
    }
}
