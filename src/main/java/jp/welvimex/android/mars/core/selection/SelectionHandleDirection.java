/*
 * Constants map by ordinal, from LEFT as 0 to DOWN as 3; keep this order.
 */
package jp.welvimex.android.mars.core.selection;

/**
 * 選択ハンドルが付く向き。ネイティブから序数で通知される。
 */
public enum SelectionHandleDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN
}
