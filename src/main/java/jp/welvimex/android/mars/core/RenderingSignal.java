package jp.welvimex.android.mars.core;

/**
 * 描画してよいかどうかを、レンダラーがネイティブに返す値。
 */
public enum RenderingSignal {
    /** 描画しない */
    SKIP,
    /** 描画する */
    RENDER
}
