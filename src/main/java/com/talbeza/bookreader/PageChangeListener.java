/*
 * Defines the callback fired when the shown page changes and the immutable event it receives,
 * which records the old and new page numbers, time spent on the previous page, whether the view
 * includes the first or last page, and whether a user caused the change.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.util.EventListener;

/**
 * ページ変更監視クラス
 */
public interface PageChangeListener extends EventListener {
    /**
     * ページ変更時に呼び出されるイベント
     * @param e ページ変更イベント
     */
    void onPageChanged(@NonNull PageChangeEvent e);

    /**
     * ページ変更時のイベントを表す
     */
    class PageChangeEvent {
        private final int mOldPageNumber;       // 変更前ページ数
        private final int mNewPageNumber;       // 変更後のページ数
        private final int mStayTime;            // 前ページに滞在していた時間
        private final boolean mContainsFirstPage;       // 現ページに最初のページが含まれている
        private final boolean mContainsLastPage;        // 現ページの表示範囲に最終ページが含まれている
        private final boolean mIsFromUser;              // ユーザー操作による変化かどうか

        /**
         * All six values are set once here and never change afterwards.
         */
        public PageChangeEvent(int oldPageNumber, int newPageNumber, int stayTime, boolean containsFirstPage,
                        boolean containsLastPage, boolean isFromUser) {
            mOldPageNumber = oldPageNumber;
            mNewPageNumber = newPageNumber;
            mStayTime = stayTime;
            mContainsFirstPage = containsFirstPage;
            mContainsLastPage = containsLastPage;
            mIsFromUser = isFromUser;
        }

        public boolean containsFirstPage() {
            return mContainsFirstPage;
        }

        public boolean containsLastPage() {
            return mContainsLastPage;
        }

        public int getNewPageNumber() {
            return mNewPageNumber;
        }

        public int getOldPageNumber() {
            return mOldPageNumber;
        }

        public int getStayTime() {
            return mStayTime;
        }

        @NonNull
        @Override
        public String toString() {
            // Prints all six fields, including isFromUser, in a single "PageChangeEvent(...)"
            // line.
            StringBuilder sb = new StringBuilder();
            sb.append("PageChangeEvent(");
            sb.append("oldPageNumber=").append(mOldPageNumber);
            sb.append(", newPageNumber=").append(mNewPageNumber);
            sb.append(", stayTime=").append(mStayTime);
            sb.append(", containsFirstPage=").append(mContainsFirstPage);
            sb.append(", containsLastPage=").append(mContainsLastPage);
            sb.append(", isFromUser=").append(mIsFromUser);
            sb.append(")");
            return sb.toString();
        }
    }
}
