package com.talbeza.android.sh_hanadan.viewer.common;

public class BookMarkListItem {
    public BookMarkListItem() {}
    public BookMarkListItem(BookMarkListItem src) {}
}
