/*
 * Only two directions exist; there is no vertical or unspecified value.
 */
package jp.welvimex.android.mars.core.epub;

/**
 * ページ送りの方向。
 */
public enum PageProgression {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
