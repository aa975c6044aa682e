/*
 * Holds one page of episodes together with entry and page totals; each episode has an order,
 * flags, coin values, string dates and tags.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

import java.util.List;
import java.util.Map;

//エピソードを読み取るためのクラス
public class WorkEpisodeForGson {
    public int total_entries; //エピソード数
    public int total_pages;     //ページ数

    //コンテンツ
    public List<EpisodeContents> contents;
    public static class EpisodeContents{
        public int serial_volume;
        public boolean is_free;
        public String update_notification_date;
        public String cover_url;
        public String content_id;
        public int reward_coin_of_reading;
        /**
         * Integer rather than int, so an absent price stays null and has to be checked before
         * unboxing.
         */
        public Integer price_in_coin_for_ppv;
        public String free_to_ppv_until;
        public String name;
        public boolean is_new;  //新規か
        public Tags tags;
    }

    public static class Tags {
        public Map<String, Integer> ca_url_link;
    }
}
