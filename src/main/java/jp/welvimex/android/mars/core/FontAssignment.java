/*
 * Reordering or inserting constants changes the numbers that native code receives for each generic
 * font.
 */
package jp.welvimex.android.mars.core;

/**
 * 総称フォント名。序数がネイティブに送られる。
 */
public enum FontAssignment {
    STANDARD,
    SERIF,
    SANS_SERIF,
    FIXED,
    CURSIVE,
    FANTASY
}
