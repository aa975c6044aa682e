/*
 * Holds a single work's details at top level rather than inside a list, with authors as a List,
 * custom fields including two banner URLs, three image slots, a completion flag and an episode
 * count.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

import java.util.List;

public class WorkDataShowForGson {

    public String title;
    public String title_pronunciation;
    public String description;
    public String work_id_token;

    //作者情報
    public List<Authors> authors;
    public static class Authors {
        public String name_kana;
        public String name; //作者名
    }

    //カスタムフィールド
    public CustomFields custom_fields;
    public static class CustomFields {
        public String color_work_id_token;
        public String monochrome_work_id_token;
        public String bottom_banner_url;
        public String overlay_banner_url;
        public boolean show_list_from_1st;
        public String catchphrase; //キャッチフレーズ

        public String share_string_jumpplus;
    }

    //タイトル画像
    public Image image;
    public Image image3;
    public Image landscape_image;

    public static class Image {
        public String url = null; //画像アドレス
        /**
         * Width and height are strings here, unlike the int sizes in the ranking holder's Image,
         * so callers have to parse them before using them as numbers.
         */
        public String width; //横幅
        public String height; //縦幅
    }

    public boolean concluded; //完結済みフラグ
    public int episode_count; //エピソード数
}
