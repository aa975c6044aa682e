package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * スクロールによって表示中のページの領域が変わったことを受け取る。
 */
public interface ScrollListener {
    /**
     * @param pages 表示中のページの領域（ページ番号の昇順）
     */
    void onPageScrolled(@NonNull PageArea[] pages);
}
