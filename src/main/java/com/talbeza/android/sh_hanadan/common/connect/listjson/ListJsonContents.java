/*
 * Keeps one content record as private fields, mostly strings, with only the sort code as int and
 * the availability flag as boolean. Prices, dates and the purchase flag stay as text, so no
 * parsing or checking happens here. The only method is toString, which prints every field as a
 * name:value pair for logging or inspection.
 */
package com.talbeza.android.sh_hanadan.common.connect.listjson;

/**
 * リストJSONエレメント
 */
public class ListJsonContents {
    /**
     * コンテンツID
     */
    private String mContentId;
    /**
     * App Storeの商品ID
     */
    private String mItunesProductId;
    /**
     * Google Playにおける商品ID
     */
    private String mAndroidProductId;
    /**
     * コンテンツのバージョン
     */
    private String mContentVersion;
    /**
     * コンテンツのタイトル名
     */
    private String mContentName;
    /**
     * コンテンツの読みガナ
     */
    private String mContentName2;
    /**
     * コンテンツの巻序
     */
    private String mContentVolume;
    /**
     * コンテンツの著者名
     */
    private String mContentAuthor;
    /**
     * コンテンツの著者名の読みガナ
     */
    private String mContentAuthor2;
    /**
     * コンテンツのISBNコード
     */
    private String mContentIsbn;
    /**
     * 自由記述によるコンテンツの説明文
     */
    private String mContentDescription;
    /**
     * コンテンツの説明文の読みガナ
     */
    private String mContentDescription2;
    /**
     * コンテンツの価格
     */
    private String mContentPrice;
    /**
     * コンテンツの通貨単位
     */
    private String mContentCurrency;
    /**
     * ユーザによるコンテンツの購入可否
     */
    private String mContentPurchased;
    /**
     * コンテンツ購入日
     */
    private String mContentPurchasedDate;
    /**
     * コンテンツのジャンル
     */
    private String mContentGenre;
    /**
     * コンテンツの定期購読期間
     */
    private String mContentSeries;
    /**
     * コンテンツのソートコード
     */
    private int mContentSortCode;
    /**
     * コンテンツの公開開始(定期更新)
     */
    private String mContentDeliverStartDate;
    /**
     * コンテンツの定期購読可否
     */
    private boolean mAvailable;
    /**
     * コンテンツのカバーイメージURL
     */
    private String mContentCoverUrl;
    /**
     * コンテンツのカバーイメージタイムスタンプ
     */
    private String mContentCoverTimestamp;
    /**
     * コンテンツの内部プレビューファイルパス
     */
    private String mContentPreview;
    /**
     * コンテンツの立ち読みファイルURL
     */
    private String mContentLookInside;

    /**
     * Fields print in declaration order, each as its name, a colon and its value; a string field
     * that was never set prints as null.
     */
    @Override
    public String toString() {
        // One builder collects all 25 pairs with 24 separators between them; values are not
        // escaped, so a comma inside a description cannot be told apart from a separator.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("mContentId:");
        stringBuilder.append(mContentId);
        stringBuilder.append(", ");
        // Both store product ids are printed even when null, so a missing id shows as null instead
        // of being skipped.
        stringBuilder.append("mItunesProductId:");
        stringBuilder.append(mItunesProductId);
        stringBuilder.append(", ");
        stringBuilder.append("mAndroidProductId:");
        stringBuilder.append(mAndroidProductId);
        stringBuilder.append(", ");
        stringBuilder.append("mContentVersion:");
        stringBuilder.append(mContentVersion);
        stringBuilder.append(", ");
        stringBuilder.append("mContentName:");
        stringBuilder.append(mContentName);
        stringBuilder.append(", ");
        // Each field ending in 2 follows its base field directly, keeping a name next to its
        // reading in the output.
        stringBuilder.append("mContentName2:");
        stringBuilder.append(mContentName2);
        stringBuilder.append(", ");
        stringBuilder.append("mContentVolume:");
        stringBuilder.append(mContentVolume);
        stringBuilder.append(", ");
        stringBuilder.append("mContentAuthor:");
        stringBuilder.append(mContentAuthor);
        stringBuilder.append(", ");
        stringBuilder.append("mContentAuthor2:");
        stringBuilder.append(mContentAuthor2);
        stringBuilder.append(", ");
        stringBuilder.append("mContentIsbn:");
        stringBuilder.append(mContentIsbn);
        stringBuilder.append(", ");
        stringBuilder.append("mContentDescription:");
        stringBuilder.append(mContentDescription);
        stringBuilder.append(", ");
        stringBuilder.append("mContentDescription2:");
        stringBuilder.append(mContentDescription2);
        stringBuilder.append(", ");
        // The price is appended as stored text with no formatting; the currency follows as its own
        // pair.
        stringBuilder.append("mContentPrice:");
        stringBuilder.append(mContentPrice);
        stringBuilder.append(", ");
        stringBuilder.append("mContentCurrency:");
        stringBuilder.append(mContentCurrency);
        stringBuilder.append(", ");
        stringBuilder.append("mContentPurchased:");
        stringBuilder.append(mContentPurchased);
        stringBuilder.append(", ");
        stringBuilder.append("mContentPurchasedDate:");
        stringBuilder.append(mContentPurchasedDate);
        stringBuilder.append(", ");
        stringBuilder.append("mContentGenre:");
        stringBuilder.append(mContentGenre);
        stringBuilder.append(", ");
        stringBuilder.append("mContentSeries:");
        stringBuilder.append(mContentSeries);
        stringBuilder.append(", ");
        stringBuilder.append("mContentSortCode:");
        // The int sort code goes through String.valueOf and prints 0 when it was never set.
        stringBuilder.append(String.valueOf(mContentSortCode));
        stringBuilder.append(", ");
        stringBuilder.append("mContentDeliverStartDate:");
        stringBuilder.append(mContentDeliverStartDate);
        stringBuilder.append(", ");
        stringBuilder.append("mAvailable:");
        // The boolean prints as true or false, and as false when it was never set.
        stringBuilder.append(String.valueOf(mAvailable));
        stringBuilder.append(", ");
        stringBuilder.append("mContentCoverUrl:");
        stringBuilder.append(mContentCoverUrl);
        stringBuilder.append(", ");
        stringBuilder.append("mContentCoverTimestamp:");
        stringBuilder.append(mContentCoverTimestamp);
        stringBuilder.append(", ");
        stringBuilder.append("mContentPreview:");
        stringBuilder.append(mContentPreview);
        stringBuilder.append(", ");
        stringBuilder.append("mContentLookInside:");
        stringBuilder.append(mContentLookInside);
        // Unlike ListJson, no separator follows the last value, so the string ends with the
        // look-inside URL.
        return stringBuilder.toString();
    }
}
