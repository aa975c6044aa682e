/*
 * Holds a list of work details: title, reading, description, token, a landscape image URL, a
 * completion flag, and custom fields for sharing, a banner, list order and linked colour and
 * monochrome tokens.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

import java.util.List;

//作品情報を読み取るためのクラス
public class WorkDataForGson {

    //作品情報
    public List<Works> works;
    public static class Works{
        public String title;
        public String description;
        public String work_id_token;
        public String title_pronunciation;

        //タイトル画像URL（横長画像）
        public LandscapeImage landscape_image;

        //カスタムフィールド
        public CustomFields custom_fields;

        /**
         * Both booleans in this holder default to false when unset, so a missing value reads as
         * not concluded and not shown from the first episode.
         */
        public boolean concluded; //完結済みフラグ
    }

    public static class LandscapeImage {
        public String url = null; //タイトル画像アドレス
    }

    public static class CustomFields {
        public String share_string; //シェア文字列
        public String bottom_banner_url; //広告画像URL

        public boolean show_list_from_1st_for_hanadan; //一覧を1話目から表示するか

        public String color_work_id_token;       //カラー版作品ID
        public String monochrome_work_id_token;  //モノクロ版作品ID

    }

}
