package com.talbeza.bookreader;

/**
 * 方向を表します。
 */
public enum Axis {
    /**
     * 横方向を表します。
     */
    HORIZONTAL,
    /**
     * 縦方向を表します。
     */
    VERTICAL
}
