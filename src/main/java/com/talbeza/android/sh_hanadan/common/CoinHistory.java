/*
 * Gson data class for one coin history record: its id, transaction id, date, the event that caused
 * it, and the per-type coin diff. HistoryType maps the JSON "type" code through SerializedName.
 * Codes 7, 17 and 104 have no constant, and Gson reads an unlisted code as a null type. toCoinInfo
 * repackages the diff as a CoinInfo so the existing totals and text methods work on it. Getters
 * expose fields read-only, and getDate hands out a copy.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * コイン履歴を保持するデータクラス
 */
public final class CoinHistory {

    /**
     * 履歴の種別
     */
    public enum HistoryType {
        /**
         * 有料コイン購入
         */
        @SerializedName("1") PURCHASE_COIN,

        /**
         * カスタムイベント
         */
        @SerializedName("2") CUSTOM_EVENT,

        /**
         * ログインボーナス
         */
        @SerializedName("3") SEQUENCE_LOGIN,

        /**
         * 読了
         */
        @SerializedName("4") FINISH_READING,

        /**
         * 定期購読申込
         */
        @SerializedName("5") APPLY_SUBSCRIPTION,

        /**
         * 定期購読更新
         */
        @SerializedName("6") RENEW_SUBSCRIPTION,

        /**
         * コンテンツ購入
         */
        @SerializedName("8") PURCHASE_CONTENT,

        /**
         * コインプレゼント
         */
        @SerializedName("9") PRESENT_COIN,

        /**
         * コインコレクト
         */
        @SerializedName("10") COLLECT_COIN,

        /**
         * リミット超過削除
         */
        @SerializedName("11") OVER_LIMIT,

        /**
         * 退会時削除
         */
        @SerializedName("12") UNREGISTER,

        /**
         * 都度購入
         */
        @SerializedName("13") PAY_PER_VIEW,

        /**
         * 引き継ぎコードを発行した際の加算（引き継ぎコード発行側）
         */
        @SerializedName("14") GET_TAKEOVER,

        /**
         * 引き継ぎコードを受け取った際の加算（引き継ぎコード取得側）
         */
        @SerializedName("15") POST_TAKEOVER,

        /**
         * アンケート回答
         */
        @SerializedName("16") ANSWER_ENQUETE,

        /**
         * レンタル閲覧権購入
         */
        @SerializedName("18") PURCHASE_RENTAL_RIGHT_OF_READING_CONTENT,

        /**
         * 広告クリック
         */
        @SerializedName("101") CLICK_ADVERTISEMENT,

        /**
         * 広告報酬
         */
        @SerializedName("102") REWARD_FOR_AD_STIR,

        /**
         * 広告報酬
         */
        @SerializedName("103") REWARD_FOR_IRON_SOURCE,

        /**
         * 広告報酬
         */
        @SerializedName("105") REWARD_FOR_APP_DRIVER,
    }

    /**
     * 履歴の元となった事象のデータクラス
     */
    public class HistoryEvent {
        /**
         * 履歴の種別
         */
        @SerializedName("type") private HistoryType type;
        /**
         * イベント識別トークン
         */
        @SerializedName("event_id_token") private String eventIdToken;
        /**
         * content cid
         */
        @SerializedName("cid") private String cid;
        /**
         * 履歴に対するコメント
         */
        @SerializedName("description") private String description;
        /**
         * 連続発生回数
         */
        @SerializedName("count") private int count;

        /** 履歴の種別を返却する. */
        public HistoryType getType() {
            // Null when the JSON code matches no HistoryType constant.
            return type;
        }

        /** イベント識別トークンを返却する. */
        public String getEventIdToken() {
            return eventIdToken;
        }

        /** cidを返却する. */
        public String getCid() {
            // Content id tied to the event. Gson leaves it null when the JSON has no cid.
            return cid;
        }

        /** 履歴に対するコメントを返却する. */
        public String getDescription() {
            return description;
        }

        /** 連続発生回数を返却する. */
        public int getCount() {
            // 0 when the JSON has no count, since Gson leaves the int at its default.
            return count;
        }
    }

    /**
     * 履歴ID
     */
    @SerializedName("id") private int id;
    /**
     * トランザクションID
     */
    @SerializedName("transaction_id") private int transactionId;
    /**
     * イベント
     */
    @SerializedName("event") private HistoryEvent event;
    /**
     * 日時
     */
    @SerializedName("date") private Date date;
    /**
     * 差分情報
     */
    @SerializedName("diff") private CoinManager.CoinInfoBody diff;

    /**
     * 差分情報をコイン情報の形式に変換する。
     */
    public CoinInfo toCoinInfo() {
        // The arguments are matched by position to the CoinInfo constructor. readPayLogBonusCoin
        // fills richBonusCoin, the two game bonuses fill firstBonusCoin and secondBonusCoin,
        // readPayGiftCoin fills presentCoin, and readRewardVideoAdCoin fills enqueteCoin.
        // subscriptionCoin is fixed at 0, with no medals and no refunds. For example, a diff of
        // only 100 pay coins gives getPayTotal 100 and getGrandTotal 100. A null diff throws
        // NullPointerException.
        return new CoinInfo(diff.readPayCoin(),
                diff.readPayBonusCoin(),
                diff.readFreeBonusCoin(),
                diff.readFreeAdCoin(),
                diff.readPayLogBonusCoin(),
                diff.readGameFirstBonusCoin(),
                diff.readGameSecondBonusCoin(),
                diff.readLogMenuBonusCoin(),
                0,
                diff.readPayGiftCoin(),
                diff.readRewardVideoAdCoin(),
                null,
                false,
                null);
    }

    /** 履歴IDを返却する. */
    public int getId() {
        return id;
    }

    /** トランザクションIDを返却する. */
    public int getTransactionId() {
        return transactionId;
    }

    /** イベントを返却する. */
    public HistoryEvent getEvent() {
        // Unlike getDate, this returns the stored event object itself.
        return event;
    }

    /** 日時を返却する. */
    public Date getDate() {
        // 防御的コピーする
        return (date == null ? null : new Date(date.getTime()));
    }
}
