/*
 * Maps a page-turn intent to a horizontal screen direction and back. Forward is RIGHT for
 * left-to-right books and LEFT otherwise; UP and DOWN are never produced, and isForward treats
 * them like LEFT.
 */
package com.talbeza.bookreader;

import com.talbeza.bookreader.container.PageProgressionDirection;

public enum PhysicalDirection {
    UP,    // 上
    DOWN,  // 下
    LEFT,  // 左
    RIGHT; // 右

    public static PhysicalDirection convertToPhysicalDirection(boolean forward, PageProgressionDirection pageProgressionDirection) {
        // For example, backward in a non-left-to-right book gives false == false, so RIGHT.
        return forward == (pageProgressionDirection == PageProgressionDirection.LEFT_TO_RIGHT) ? RIGHT : LEFT;
    }

    public boolean isForward(PageProgressionDirection pageProgressionDirection) {
        return (this == RIGHT) == (pageProgressionDirection == PageProgressionDirection.LEFT_TO_RIGHT);
    }
}
