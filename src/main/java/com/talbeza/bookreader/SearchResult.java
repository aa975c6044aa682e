/*
 * Immutable search outcome that pairs a status with a page number; the constructor stores the page
 * number as given and does not check it against the status.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

public class SearchResult {
    public enum Status {
        FOUND,    // 文字列がページ中に見つかった
        NOT_FOUND,// 文字列がページ中に無かった
        ERROR,    // エラーがあった
    }
    private final Status mStatus;
    private final int mPageNumber;

    public SearchResult(@NonNull Status status, int pageNumber) {
        mStatus = status;
        mPageNumber = pageNumber;
    }

    /**
     * 検索結果のページ番号
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * 検索された状況
     */
    @NonNull
    public Status getStatus() {
        return mStatus;
    }
}
