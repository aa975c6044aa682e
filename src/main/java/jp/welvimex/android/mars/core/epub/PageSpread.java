/*
 * Declaration order is the native value mapping, so reordering constants breaks decoding.
 */
package jp.welvimex.android.mars.core.epub;

/**
 * ページを見開きのどちら側に置くか。ネイティブから序数で通知される。
 */
public enum PageSpread {
    PAGE_SPREAD_ANY,
    PAGE_SPREAD_LEFT,
    PAGE_SPREAD_CENTER,
    PAGE_SPREAD_RIGHT
}
