/*
 * Three values: DEFAULT alongside the two generic families, SERIF and SANS_SERIF.
 */
package jp.welvimex.android.mars.core.setting;

/**
 * 本文の総称フォント。
 */
public enum FontFamily {
    DEFAULT,
    SERIF,
    SANS_SERIF
}
