/*
 * Immutable display record for one series: the constructor copies six strings into public final
 * fields without validation, so a null argument is stored as null and the author names stay in one
 * unsplit string.
 */
package com.talbeza.android.sh_hanadan.store.model;

/**
 * 作品(シリーズ)一件の表示情報
 */
public class SeriesItem {
    /** 作品ID */
    public final String workIdToken;
    /** サムネイル画像のURL */
    public final String thumbnailUrl;
    /** 見出し */
    public final String headline;
    /** タイトル */
    public final String title;
    /** 著者("/" 区切り) */
    public final String author;
    /** 説明 */
    public final String description;

    public SeriesItem(String workIdToken, String thumbnailUrl, String headline, String title, String author, String description) {
        this.workIdToken = workIdToken;
        this.thumbnailUrl = thumbnailUrl;
        this.headline = headline;
        this.title = title;
        this.author = author;
        this.description = description;
    }
}
