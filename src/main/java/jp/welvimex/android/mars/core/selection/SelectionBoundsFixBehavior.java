package jp.welvimex.android.mars.core.selection;

/**
 * 選択範囲が変わったときに、選択を確定するかどうか。ネイティブから序数で通知される。
 */
public enum SelectionBoundsFixBehavior {
    /** 選択の途中 */
    NOT_FIXED,
    /** 選択が確定した */
    FIXED
}
