/*
 * MarsView.applyContentViewStyle writes the ordinal as one byte, so constant order must match
 * native code.
 */
package jp.welvimex.android.mars.core;

/**
 * 見開きの綴じ目（ノド）の影の表示方法。
 */
public enum GutterMode {
    NONE,
    SHOW,
    SHOW_IF_BOTH_REFLOWABLE
}
