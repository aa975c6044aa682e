/*
 * Names content scroll directions; top to bottom is the only one.
 */
package com.talbeza.bookreader.container;

/**
 * スクロール方向を示します。
 */
public enum ContentScrollDirection {
    TOP_TO_BOTTOM
}
