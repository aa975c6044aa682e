/*
 * Page-count cache messages decode this from one byte, where 0 is PORTRAIT and 1 is LANDSCAPE.
 */
package jp.welvimex.android.mars.core;

/**
 * 画面の向き。
 */
public enum ScreenOrientation {
    PORTRAIT,
    LANDSCAPE
}
