/*
 * Gson holder for an ad reward result: the rewarded coin amount plus the coin counts in the
 * "current" object.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.annotations.SerializedName;

public class AdRewardHistories
{
    /**
     * The nested per-type coin counts, filled by Gson from the JSON keys named on each field.
     */
    public class CurrentCoin
    {
        /** 有料コイン数 */
        @SerializedName("pay_coin")
        private int payCoin;

        /** 無料ボーナスコイン数 */
        @SerializedName("free_bonus_coin")
        private int freeBonusCoin;

        /** 無料ボーナスコイン（広告）数 */
        @SerializedName("free_ad_coin")
        private int freeAdCoin;

        /** 有料ボーナスコイン数 */
        @SerializedName("pay_bonus_coin")
        private int payBonusCoin;
    }

    /** 広告報酬コイン数 */
    @SerializedName("reward_coin_amount")
    private int rewardCoinAmount;

    /**
     * Nested object holding the four coin counts.
     */
    @SerializedName("current")
    private CurrentCoin current;
}
