/*
 * NONE, FRONT and BACK map to ordinals 0, 1 and 2; reordering them changes what native code
 * receives.
 */
package jp.welvimex.android.mars.core;

/**
 * 裏面カリングの方法。序数がネイティブに送られる。
 */
public enum CullMode {
    NONE,
    FRONT,
    BACK
}
