/*
 * Groups three value types read from the works (series) API: a work, an episode and a volume. Each
 * is a static nested Serializable class whose public final fields are set once by its constructor,
 * so instances carry no WorksInfo reference and can be serialized and passed on their own.
 * WorksInfo itself holds no state; callers build the nested objects directly.
 */
package com.talbeza.android.sh_hanadan.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 作品(シリーズ)APIから取得した作品・話・巻の情報
 */
public class WorksInfo {

    /**
     * 作品の情報
     */
    public static class WorkData implements Serializable {
        public final String workIdToken;
        public final String title;
        public final String titlePronunciation;
        public final String description;
        /** 完結しているか */
        public final boolean concluded;
        public final String landscapeImageUrl;
        /**
         * Assigned as passed in, so later changes to the caller's list show through here; final
         * fixes only the reference.
         */
        public final ArrayList<String> authors;
        /** authors と同じ順の読み仮名 */
        public final ArrayList<String> authorKanas;
        public final String colorWorkId;
        public final String monochromeWorkId;
        public final String shareText;
        public final String footerUrl;
        public final String image3Url;
        public final String catchphrase;
        public final String overlayBannerUrl;
        public final String imageUrl;
        /**
         * Kept exactly as passed, with no range check, so a zero or negative count stays as given.
         */
        public final int episodeCount;
        /** 話の一覧を第1話から表示するか */
        public final boolean ascendingOrder;

        /**
         * Takes one argument per field in declaration order and assigns each unchanged; nothing is
         * validated or defaulted, so null strings and lists stay null.
         */
        public WorkData(String workIdToken, String title, String titlePronunciation, String description,
                        boolean concluded, String landscapeImageUrl, ArrayList<String> authors,
                        ArrayList<String> authorKanas, String colorWorkId, String monochromeWorkId, String shareText,
                        String footerUrl, String image3Url, String catchphrase, String overlayBannerUrl,
                        String imageUrl, int episodeCount, boolean ascendingOrder) {
            this.workIdToken = workIdToken;
            this.title = title;
            this.titlePronunciation = titlePronunciation;
            this.description = description;
            this.concluded = concluded;
            this.landscapeImageUrl = landscapeImageUrl;
            this.authors = authors;
            this.authorKanas = authorKanas;
            this.colorWorkId = colorWorkId;
            this.monochromeWorkId = monochromeWorkId;
            this.shareText = shareText;
            this.footerUrl = footerUrl;
            this.image3Url = image3Url;
            this.catchphrase = catchphrase;
            this.overlayBannerUrl = overlayBannerUrl;
            this.imageUrl = imageUrl;
            this.episodeCount = episodeCount;
            this.ascendingOrder = ascendingOrder;
        }
    }

    /**
     * 話(エピソード)の情報
     */
    public static class EpisodeData implements Serializable {
        public final int totalEntries;
        public final int totalPages;
        public final int episodeNumber;
        public final String contentId;
        public final String imageUrl;
        /** 名前の[]内の文字列 */
        public final String volumeTitle;
        /** 名前の[]の後ろの文字列 */
        public final String subtitle;
        public final int price;
        /** 閲覧のコイン価格 (price_in_coin_for_ppv)。オンラインアイテムの巻 (volume) が持つ値 */
        public final int volume;
        public final boolean isNew;
        public final boolean isFree;
        /**
         * Kept as a raw string, like releaseDate; no date parsing happens here, so any format
         * check falls to whoever reads it.
         */
        public final String freeToPpvUntil;
        public final String releaseDate;
        public final int rewardCoinOfReading;
        public final String title;
        public final String caUrlLink;

        /**
         * Fifteen parameters fill sixteen fields: there is no volume parameter, because volume is
         * derived from price below.
         */
        public EpisodeData(int totalEntries, int totalPages, int episodeNumber, String contentId, String imageUrl,
                           String volumeTitle, String subtitle, int price, boolean isNew, boolean isFree,
                           String freeToPpvUntil, String releaseDate, int rewardCoinOfReading, String title,
                           String caUrlLink) {
            this.totalEntries = totalEntries;
            this.totalPages = totalPages;
            this.episodeNumber = episodeNumber;
            this.contentId = contentId;
            this.imageUrl = imageUrl;
            this.volumeTitle = volumeTitle;
            this.subtitle = subtitle;
            this.price = price;
            // volume copies price, so the two always match; an episode built with price 50 has
            // volume 50.
            this.volume = price;
            this.isNew = isNew;
            this.isFree = isFree;
            this.freeToPpvUntil = freeToPpvUntil;
            this.releaseDate = releaseDate;
            this.rewardCoinOfReading = rewardCoinOfReading;
            this.title = title;
            this.caUrlLink = caUrlLink;
        }
    }

    /**
     * 巻の情報
     */
    public static class VolumeData implements Serializable {
        public final int totalPages;
        /**
         * Spelled contentsId here but contentId in EpisodeData, so code moving between the two
         * types must use each name as it stands.
         */
        public final String contentsId;
        public final String coverUrl;
        public final int volumeNo;
        public final String title;
        public final int price;

        /**
         * Assigns its six arguments unchanged; volumeNo, totalPages and price are not
         * range-checked.
         */
        public VolumeData(int totalPages, String contentsId, String coverUrl, int volumeNo, String title, int price) {
            this.totalPages = totalPages;
            this.contentsId = contentsId;
            this.coverUrl = coverUrl;
            this.volumeNo = volumeNo;
            this.title = title;
            this.price = price;
        }
    }
}
