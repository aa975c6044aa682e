package jp.welvimex.android.mars.core;

/**
 * 見開きをビューに合わせる方法。
 */
public enum SpreadFitType {
    /** 幅に合わせる */
    WIDTH,
    /** 高さに合わせる */
    HEIGHT,
    /** 全体が収まるように中央に置く */
    CENTER
}
