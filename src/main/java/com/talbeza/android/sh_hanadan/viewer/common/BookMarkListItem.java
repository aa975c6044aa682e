/*
 * Holds one bookmark as a mutable record of public fields. The extra positions and pageSubIndex
 * default to -1, and every other field defaults to 0, null or false. The item can be built empty,
 * from the eight core fields, or as a copy of another item.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

/**
 * しおり一件 (BOOKMARK_PAGE の1行)
 */
public class BookMarkListItem {
    public String contentId = null;
    /** しおりのページ (pageFormat の形式) */
    public int page = 0;
    /** ビューアーごとの位置情報 (EX1..EX3) */
    public int extra1 = -1;
    public int extra2 = -1;
    public int extra3 = -1;
    /** メモ */
    public String description = null;
    /** しおりを付けた日時 (ms) */
    public long bookmarkDate = 0;
    /** EPUBの位置 */
    public String pageRef = null;
    /** 旧形式のしおりのビューアー内部のページ */
    public int nativePage = 0;
    /** page の形式 (0: 統一ページ, -1: 変換済み) */
    public int pageFormat = 0;
    /**
     * Defaults to -1. Of the constructors, only the copy constructor sets it.
     */
    public int pageSubIndex = -1;
    /** 一覧で選択されているか (保存しない) */
    public boolean checked = false;

    public BookMarkListItem() {
    }

    /**
     * Leaves nativePage at 0, pageFormat at 0 (unified page) and pageSubIndex at -1, so page is
     * read as a unified page.
     */
    public BookMarkListItem(String contentId, int page, int extra1, int extra2, int extra3, String description,
            long bookmarkDate, String pageRef) {
        this.contentId = contentId;
        this.page = page;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.description = description;
        this.bookmarkDate = bookmarkDate;
        this.pageRef = pageRef;
    }

    /**
     * Copies every field except checked, so a copy always starts unselected. A null src throws
     * NullPointerException.
     */
    public BookMarkListItem(BookMarkListItem src) {
        this.contentId = src.contentId;
        this.page = src.page;
        this.extra1 = src.extra1;
        this.extra2 = src.extra2;
        this.extra3 = src.extra3;
        this.description = src.description;
        this.bookmarkDate = src.bookmarkDate;
        this.pageRef = src.pageRef;
        this.nativePage = src.nativePage;
        this.pageFormat = src.pageFormat;
        this.pageSubIndex = src.pageSubIndex;
    }
}
