/*
 * Models a reward response that Gson fills from JSON: a message string plus an ad block whose
 * nested objects carry settings under the app_driver, ad_stir, iron_source and ca_reward keys.
 * Getters exist for the Ad block and for its AppDriver and CaReward parts; the AdStir and
 * AdIronSource fields have no accessors here. A block missing from the JSON stays null, so getAd()
 * and each nested getter can return null.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.annotations.SerializedName;

public final class RewardInfo {
    @SerializedName("ad")
    private Ad ad;
    public String message;

    public Ad getAd() {
        return this.ad;
    }

    public class AdIronSource {
        @SerializedName("user_id")
        private String userId;
        @SerializedName("app_key")
        private String appKey;
    }

    /**
     * Groups the four optional nested blocks; only appDriver and caReward can be read from outside
     * through getters.
     */
    public class Ad {
        @SerializedName("app_driver")
        private AppDriver appDriver;
        @SerializedName("ad_stir")
        private AdStir adStir;
        @SerializedName("iron_source")
        private AdIronSource ironSource;
        @SerializedName("ca_reward")
        private CaReward caReward;

        public AppDriver getAppDriver() {
            return this.appDriver;
        }

        public CaReward getCaReward() {
            return this.caReward;
        }

        /**
         * The getters cover every field except offerwallUrl, which Gson fills but nothing here
         * returns.
         */
        public class CaReward {
            @SerializedName("offerwall_url")
            private String offerwallUrl;
            @SerializedName("superwall_url")
            private String superwallUrl;
            @SerializedName("anywall_url")
            private String anywallUrl;
            @SerializedName("detail_url")
            private String detailUrl;
            @SerializedName("user_id")
            private String userId;
            @SerializedName("hashed_user_id")
            private String hashedUserId;

            public String getAnywallUrl() {
                return this.anywallUrl;
            }

            public String getDetailUrl() {
                return this.detailUrl;
            }

            public String getHashedUserId() {
                return this.hashedUserId;
            }

            public String getSuperwallUrl() {
                return this.superwallUrl;
            }

            public String getUserId() {
                return this.userId;
            }
        }

        public class AdStir {
            @SerializedName("media_id")
            private String mediaId;
            @SerializedName("ad_id")
            private String adId;
            @SerializedName("media_user_id")
            private String mediaUserId;
            @SerializedName("ad_unit_id")
            private String adUnitId;
            @SerializedName("ad_no_for_ppv")
            private int adNoForPpv;
        }

        /**
         * Four string values read from media_id, site_id, identifier and digest, each returned
         * unchanged by its getter.
         */
        public class AppDriver {
            @SerializedName("media_id")
            private String mediaId;
            @SerializedName("site_id")
            private String siteId;
            @SerializedName("identifier")
            private String identifier;
            @SerializedName("digest")
            private String digest;

            public String getDigest() {
                return this.digest;
            }

            public String getIdentifier() {
                return this.identifier;
            }

            public String getMediaId() {
                return this.mediaId;
            }

            public String getSiteId() {
                return this.siteId;
            }
        }
    }
}
