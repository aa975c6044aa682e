/*
 * One series list row; totalEpisode holds formatted label text from setSeriesItems, not a number.
 */
package com.talbeza.android.sh_hanadan.episode;

public class SeriesListItem {
    public String seriesId;        // シリーズID
    public String workIdToken;     // work_id_token
    public String title;           // タイトル
    public String imageUrl;        // イメージURL
    public String totalEpisode;    // トータルエピソード数
}
