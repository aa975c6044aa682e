/*
 * SHOWN_AS_NORMAL_PAGES keeps such items in page order; HIDDEN drops them.
 */
package jp.welvimex.android.mars.core;

/**
 * linear="no" のspineアイテムの表示方法。
 */
public enum AuxiliaryPresentationType {
    SHOWN_AS_NORMAL_PAGES,
    HIDDEN
}
