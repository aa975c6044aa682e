/*
 * Holds a list of completed works with title, token, authors and one image each; its nested types
 * copy the ranking holder's but are separate classes and not interchangeable.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

import java.util.List;

//完結済み一覧情報を読み取るためのクラス
public class SeriesEndDataForGson {

    //作品情報
    public List<Works> works;
    public static class Works{
        public String title;
        public String work_id_token;

        //作者情報
        public Authors[] authors;

        //作品画像
        public Image image;
    }

    public static class Authors {
        public String name_kana;
        public String name; //作者名
    }

    public static class Image {
        public String url = null; //画像アドレス
        public int width; //横幅
        public int height; //縦幅
    }
}
