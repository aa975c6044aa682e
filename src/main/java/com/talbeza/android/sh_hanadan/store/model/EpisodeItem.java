/*
 * Immutable display record for one episode: the constructor copies each argument into a public
 * final field without checks, so null strings and any int values, negative ones included, are
 * stored unchanged.
 */
package com.talbeza.android.sh_hanadan.store.model;

/**
 * 作品のエピソード一件の表示情報
 */
public class EpisodeItem {
    /** コンテンツID */
    public final String contentsId;
    /** タイトル */
    public final String title;
    /** コンテンツ名 */
    public final String contentsName;
    /** ビューアの種別 */
    public final String readerCode;
    /** サムネイル画像のURL */
    public final String thumbnailUrl;
    /** 更新日 */
    public final String releaseDate;
    /** コイン価格 */
    public final int price;
    /** 読むと貰えるコイン */
    public final int rewardCoin;
    /** 無料かどうか */
    public final boolean isFree;
    /** 新着かどうか */
    public final boolean isNew;
    /** アイテムのバージョン */
    public final int itemVersion;
    /** タップ時に開くリンク。なければ null */
    public final String linkUrl;

    public EpisodeItem(String contentsId, String title, String readerCode, String thumbnailUrl, String releaseDate,
                       int price, int rewardCoin, boolean isFree, boolean isNew, int itemVersion, String linkUrl) {
        this.contentsId = contentsId;
        this.title = title;
        // contentsName has no parameter of its own and is always set from title, so for every
        // instance the two fields hold the same string.
        this.contentsName = title;
        this.readerCode = readerCode;
        this.thumbnailUrl = thumbnailUrl;
        this.releaseDate = releaseDate;
        this.price = price;
        this.rewardCoin = rewardCoin;
        this.isFree = isFree;
        this.isNew = isNew;
        this.itemVersion = itemVersion;
        this.linkUrl = linkUrl;
    }
}
