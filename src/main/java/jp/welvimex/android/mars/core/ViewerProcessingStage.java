package jp.welvimex.android.mars.core;

/**
 * ビューアの処理段階。ネイティブから序数で通知される。
 */
public enum ViewerProcessingStage {
    /** 書籍を開いていない */
    BLANK,
    /** 書籍を読み込み中 */
    LOADING,
    /** レイアウト中 */
    FORMATTING,
    /** 内部処理中 */
    INTERNAL_BUSY
}
