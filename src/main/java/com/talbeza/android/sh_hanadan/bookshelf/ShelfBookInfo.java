/*
 * Plain mutable holder that keeps one book's identifying, descriptive and date fields in memory so
 * books can be sorted individually; it has no behaviour of its own.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.util.BookInfoUtils;

import java.util.Date;

/**
 * 個別ソートのために書籍の情報をメモリに置くための構造体。
 */
public class ShelfBookInfo {
    public String bookId;
    public Date purchasedDate;
    public String title;
    public String author;
    public BookInfoUtils.Category category;
    public String seriesName;
    public String genre;
    public String shelfTitle;
    public Date lastOpenDate;
}
