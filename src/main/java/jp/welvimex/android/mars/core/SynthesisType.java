/*
 * Page-count cache messages decode this by ordinal from one byte, so FILL_EACH_HALF is 0.
 */
package jp.welvimex.android.mars.core;

/**
 * 見開きの左右ページの合成方法。
 */
public enum SynthesisType {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER
}
