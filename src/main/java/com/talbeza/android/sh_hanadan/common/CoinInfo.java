/*
 * Immutable snapshot of the user's coin balances by type, plus medal and refund lists. The totals
 * group the balance fields into a free sum and a pay sum, and the grand total adds both. The text
 * variants format those sums through StringUtils.formatInt. WorkMedalInfo entries carry the
 * expireDate strings and remaining counts that the medal recovery check reads. findWorkMedal looks
 * a medal up by id.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * コイン関連情報のデータクラス
 */
public final class CoinInfo {

    /**
     * 勲章情報のデータクラス
     */
    public static class WorkMedalInfo {

        /**
         * Shared format used to parse expireDate into a Date for comparison with the current time.
         */
        public static final SimpleDateFormat dateFormat = DateUtils.STANDARD_COMPATIBLE_DATE_FORMAT;

        public final String workId;
        /**
         * When this is zero, the recovery check schedules another check.
         */
        public final int remaining;
        public final String medalId;
        /**
         * A date string in dateFormat's pattern. A null or unparsable value is ignored by the
         * recovery check.
         */
        public final String expireDate;

        /**
         * コンストラクタ
         */
        public WorkMedalInfo(final String workId, final String workTitle, final int remaining, final String medalId, final String medalName, final String expireDate) {
            this.workId = workId;
            this.remaining = remaining;
            this.medalId = medalId;
            this.expireDate = expireDate;
        }
    }

    /**
     * 返金コイン明細を保持するデータクラス
     */
    public static class RefundInfo {
        public final String refundId;   //!< 返金受付ID
        public final int amount;        //!< 返金コインの額

        /**
         * コンストラクタ
         */
        public RefundInfo(final String refundId, final int amount) {
            this.refundId = refundId;
            this.amount = amount;
        }
    }

    /** 有料コイン数 */
    public final int payCoin;

    /** 無料ボーナスコイン数 */
    public final int freeBonusCoin;

    /** 無料ボーナスコイン（広告）数 */
    public final int freeAdCoin;

    public final int richBonusCoin;

    public final int firstBonusCoin;

    public final int secondBonusCoin;

    public final int menuBonusCoin;

    /** 有料ボーナスコイン数 */
    public final int payBonusCoin;

    /** 投げ銭 */
    public final int presentCoin;

    /** アンケート回答で配布されるコイン数 */
    public final int enqueteCoin;

    /** 返金可能か */
    public final boolean refundable;

    /** 勲章情報 */
    public final List<WorkMedalInfo> workMedals;

    /** 購読タイトル配布コイン数 */
    public final int subscriptionCoin;

    /** 返金明細 */
    public final List<RefundInfo> refunds;

    /**
     * コンストラクタ
     *
     */
    public CoinInfo(final int payCoin,
                    final int payBonusCoin,
                    final int freeBonusCoin,
                    final int freeAdCoin,
                    final int richBonusCoin,
                    final int firstBonusCoin,
                    final int secondBonusCoin,
                    final int menuBonusCoin,
                    final int subscriptionCoin,
                    final int presentCoin,
                    final int enqueteCoin,
                    final List<WorkMedalInfo> workMedals,
                    final boolean refundable,
                    final List<RefundInfo> refunds) {
        // The parameter order differs from the field order, and callers such as
        // CoinHistory.toCoinInfo pass values by position, so reordering parameters silently moves
        // values between fields.
        this.payCoin = payCoin;
        this.payBonusCoin = payBonusCoin;
        this.freeBonusCoin = freeBonusCoin;
        this.freeAdCoin = freeAdCoin;
        this.richBonusCoin = richBonusCoin;
        this.firstBonusCoin = firstBonusCoin;
        this.secondBonusCoin = secondBonusCoin;
        this.menuBonusCoin = menuBonusCoin;
        this.subscriptionCoin = subscriptionCoin;
        this.workMedals = workMedals;
        this.presentCoin = presentCoin;
        this.enqueteCoin = enqueteCoin;
        this.refundable = refundable;
        this.refunds = refunds;
    }

    /**
     * 無料ボーナスコインの文字列表現を返却する.
     */
    public String getFreeTotalText() {
        // Same grouping as getFreeTotal, formatted as a string.
        return StringUtils.formatInt(getFreeTotal());
    }

    /**
     * 有料コインの文字列表現を返却する.
     */
    public String getPayTotalText() {
        return StringUtils.formatInt(getPayTotal());
    }

    /**
     * トータルコインの文字列表現を返却する.
     */
    public String getGrandTotalText() {
        return StringUtils.formatInt(getGrandTotal());
    }

    /**
     * 無料ボーナスコインの合計
     */
    public int getFreeTotal() {
        // The free total includes payBonusCoin but not freeAdCoin. For example, payBonus 10,
        // freeBonus 5 and enquete 2 with the rest 0 give 17.
        return payBonusCoin
                + freeBonusCoin
                + firstBonusCoin
                + secondBonusCoin
                + menuBonusCoin
                + richBonusCoin
                + enqueteCoin;
    }

    /**
     * 有料コインの合計
     */
    public int getPayTotal() {
        // The pay total counts freeAdCoin and presentCoin along with payCoin. For example, 100 +
        // 10 + 0 = 110.
        return payCoin
                + freeAdCoin
                + presentCoin;
    }

    /**
     * トータルコインを算出（有料/無料などの分別抜き）
     */
    public int getGrandTotal() {
        // Equals getFreeTotal plus getPayTotal, so the example values give 17 + 110 = 127.
        // subscriptionCoin is in none of the three totals.
        return payCoin
                + freeAdCoin
                + richBonusCoin
                + payBonusCoin
                + freeBonusCoin
                + firstBonusCoin
                + secondBonusCoin
                + menuBonusCoin
                + presentCoin
                + enqueteCoin;
    }

    /**
     * 対象の勲章を取得する
     *
     * @param medalId 対象勲章のID
     * @return 対象勲章情報
     */
    public WorkMedalInfo findWorkMedal(final String medalId) {
        // 勲章情報なし or 対象勲章IDなし
        if (this.workMedals == null
                || medalId == null) {
            // A null medal list or a null id always yields null.
            return null;
        }

        // 対象勲章IDの勲章情報を探す
        for (final WorkMedalInfo medal : this.workMedals) {
            // IDなし
            if (medal.medalId == null) {
                // Entries without an id are skipped, so they can never match.
                continue;
            }

            // The first matching entry is returned, and later duplicates are never reached.
            if (medal.medalId.equals(medalId)) {
                // IDが一致する場合は、その勲章情報を返却
                return medal;
            }
        }

        // No entry with this id was found.
        return null;
    }
}
