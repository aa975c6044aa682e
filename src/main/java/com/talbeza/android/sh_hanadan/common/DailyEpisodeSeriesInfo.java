/*
 * Immutable, Serializable holder for one daily-episode series row, with all five values fixed by
 * the constructor and read through public final fields.
 */
package com.talbeza.android.sh_hanadan.common;

import java.io.Serializable;

/**
 * 日刊連載のシリーズ (DAILY_EPISODE_SERIES の1行)
 */
public class DailyEpisodeSeriesInfo implements Serializable {
    /** individual_sequential_delivery_id */
    public final String seriesId;
    public final String workIdToken;
    public final String title;
    /** 最新話の巻数 (latest_serial_volume) */
    public final int totalEpisode;
    public final String imageUrl;

    /**
     * Values are stored exactly as given, with no null or range checks.
     */
    public DailyEpisodeSeriesInfo(String seriesId, String workIdToken, String title, int totalEpisode, String imageUrl) {
        this.seriesId = seriesId;
        this.workIdToken = workIdToken;
        this.title = title;
        this.totalEpisode = totalEpisode;
        this.imageUrl = imageUrl;
    }
}
