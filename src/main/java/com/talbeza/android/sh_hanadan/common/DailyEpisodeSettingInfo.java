/*
 * Immutable holders for daily-episode delivery data. The outer class keeps one setting row, and
 * the nested class describes one episode that can currently be downloaded, with every field fixed
 * by its constructor.
 */
package com.talbeza.android.sh_hanadan.common;

/**
 * 日刊連載の設定 (DAILY_EPISODE_SETTING の1行)
 */
public class DailyEpisodeSettingInfo {
    public final String workIdToken;
    public final String startDate;
    public final int startEpisode;
    /** current_downloadable_contents のJSON配列文字列 */
    public final String currentDownloadableEpisode;
    public final String deliveryState;

    public DailyEpisodeSettingInfo(String workIdToken, String startDate, int startEpisode,
                                   String currentDownloadableEpisode, String deliveryState) {
        this.workIdToken = workIdToken;
        this.startDate = startDate;
        this.startEpisode = startEpisode;
        // The JSON array text is kept unparsed; nothing here turns it into
        // CurrentDownloadableContentsInfo objects.
        this.currentDownloadableEpisode = currentDownloadableEpisode;
        this.deliveryState = deliveryState;
    }

    /**
     * 現在ダウンロードできる話
     */
    public static class CurrentDownloadableContentsInfo {
        /**
         * This carries the same kinds of keys as DailyEpisodeSeriesInfo: the
         * individual_sequential_delivery_id held there as seriesId, and the workIdToken.
         */
        public final String individualSequentialDeliveryId;
        public final String workIdToken;
        /** content_id_token */
        public final String contentId;
        public final int serialVolume;

        /**
         * The nested class is static, so instances are built without any outer setting object.
         */
        public CurrentDownloadableContentsInfo(String individualSequentialDeliveryId, String workIdToken,
                                               String contentId, int serialVolume) {
            this.individualSequentialDeliveryId = individualSequentialDeliveryId;
            this.workIdToken = workIdToken;
            this.contentId = contentId;
            this.serialVolume = serialVolume;
        }
    }
}
