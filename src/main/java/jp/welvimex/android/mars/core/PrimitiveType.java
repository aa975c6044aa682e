/*
 * TRIANGLES is sent as 0 and TRIANGLE_STRIP as 1, so the order of constants matters.
 */
package jp.welvimex.android.mars.core;

/**
 * 描画する図形の種類。序数がネイティブに送られる。
 */
public enum PrimitiveType {
    TRIANGLES,
    TRIANGLE_STRIP
}
