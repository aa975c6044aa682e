package com.talbeza.bookreader.container;

/**
 * ページ進行方向 (OPF page-progression-direction)
 */
public enum PageProgressionDirection {
    /**
     * Page progression from left to right
     */
    LEFT_TO_RIGHT,
    /**
     * Page progression from right to left
     */
    RIGHT_TO_LEFT,
    /**
     * Page progression from top to bottom
     */
    TOP_TO_BOTTOM;
}
