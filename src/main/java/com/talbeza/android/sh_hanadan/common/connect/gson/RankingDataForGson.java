/*
 * Holds a page of ranked works with totals. Each work has a title, description, token, an author
 * array, a catchphrase holder and two image objects, all as public fields with no logic.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

import java.util.List;

/**
* ランキング情報を読み取るためのクラス
*/
public class RankingDataForGson {

    //作品情報
    public List<Works> works;
    public static class Works{
        public String title;
        public String description;
        public String work_id_token;

        //作者情報
        public Authors[] authors;

        //カスタムフィールド
        public CustomFields custom_fields;

        //作品画像
        public Image image;

        public Image image4;
    }

    public static class Authors {
        public String name_kana;
        public String name; //作者名
    }

    public static class CustomFields {
        public String catchphrase; //キャッチフレーズ
    }

    public static class Image {
        public String url = null; //画像アドレス
        public int width; //横幅
        public int height; //縦幅
    }

    /**
     * These int totals stay 0 when no value is assigned, so a page read without them looks empty.
     */
    public int total_entries;   //全作品数
    public int total_pages;     //全ページ数
}
