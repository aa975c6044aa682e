package jp.welvimex.android.mars.core;

/**
 * テクスチャを描くときの設定。
 */
public class TextureRenderer {
    /** 不透明度 (0..255) */
    public int alpha = 255;
}
