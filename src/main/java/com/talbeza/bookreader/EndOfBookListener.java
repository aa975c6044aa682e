package com.talbeza.bookreader;

/**
 * 書籍の先頭より前、末尾より後ろへ進もうとしたことを受け取る。
 */
public interface EndOfBookListener {
    /**
     * @param isLastPage 最後のページを表示していたかどうか
     */
    void onEndOfBook(boolean isLastPage);

    /**
     * @param isFirstPage 最初のページを表示していたかどうか
     */
    void onStartOfBook(boolean isFirstPage);
}
