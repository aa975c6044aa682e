/*
 * Holds a page of volumes, each with name, cover URL, coin price, order and content id; unlike
 * episodes, no entry total is kept.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

import java.util.List;

//冊コミックを読み取るためのクラス
public class WorkVolumeForGson {
    public int total_pages;     //ページ数

    //コンテンツ
    public List<VolumeContents> contents;
    public static class VolumeContents{
        public String name;
        public String cover_url;
        public int price_in_coin;
        public int serial_volume;
        public String content_id;
    }
}
