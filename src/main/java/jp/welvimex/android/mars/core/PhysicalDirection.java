/*
 * MarsViewSwitchMaps maps these four ordinals to switch cases 1 to 4, in the order listed.
 */
package jp.welvimex.android.mars.core;

/**
 * 画面上の方向。
 */
public enum PhysicalDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
