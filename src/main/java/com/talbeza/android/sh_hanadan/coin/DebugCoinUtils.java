/*
 * Helpers for coin debugging: a titled dialog that loads the coin test layout, and a formatter
 * that turns a coin response and its history entries into display text. The formatter maps each
 * history event type to a readable label, appends the free-coin total, and falls back to a result
 * summary when the response is not usable.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.app.Dialog;
import android.content.Context;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

import java.util.List;

/**
 * コイン機能のデバッグ作業用のユーティリティ
 */
public class DebugCoinUtils {

    /**
     * デバッグ用コイン機能テスト表示ダイアログ
     */
    public static class DebugBonusCoinDialog extends Dialog {
        /**
         * The constructor already sets the title and the content layout, so the dialog can be
         * shown without further setup.
         */
        public DebugBonusCoinDialog(Context context) {
            super(context);
            String title = "コインテスト";
            setTitle(title);
            setContentView(R.layout.debug_coin_bonus_view);
        }
    }

    /**
     * コインの獲得状況を表す 説明文 を返す
     * @param coinManagerResponse コインの獲得処理の実行結果
     * @param coinInfo コイン情報
     * @param coinHistories コインを獲得した履歴のリスト
     * @return コインの獲得状況を表す 説明文
     */
    public static String describeCoinHistory(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
        // Starts empty, so an OK response with an empty history list returns an empty string.
        String value = "";
        // Only an OK result with both coinInfo and the history list present gets per-entry
        // descriptions; every other case goes to the summary branch.
        if (coinManagerResponse.result == CoinManager.CoinManagerResult.RESULT_OK &&
                coinInfo != null&& coinHistories != null) {
            for (CoinHistory coinHistory : coinHistories) {
                // Seeding the builder with the text built so far makes the entries accumulate in
                // list order instead of replacing each other.
                StringBuilder sb = new StringBuilder(value);
                // CoinHistory.HistoryType の序数で分岐
                switch (coinHistory.getEvent().getType().ordinal()) {
                    case 0:
                        sb.append("コイン購入");
                        break;
                    case 1:
                        sb.append(coinHistory.getEvent().getDescription());
                        break;
                    case 2:
                        // Uses the event's count as the day number; for example, a count of 3
                        // produces "連続ログインボーナス：3日目".
                        sb.append("連続ログインボーナス：").append(coinHistory.getEvent().getCount()).append("日目");
                        break;
                    case 3:
                        sb.append("閲覧ボーナス：").append(coinHistory.getEvent().getDescription());
                        break;
                    case 4:
                        sb.append("定期購読申込ボーナス：").append(coinHistory.getEvent().getDescription());
                        break;
                    case 5:
                        sb.append("定期購読継続ボーナス：").append(coinHistory.getEvent().getDescription());
                        break;
                    case 6:
                        sb.append("購入：").append(coinHistory.getEvent().getDescription());
                        break;
                    case 7:
                        sb.append("運営からの贈答");
                        break;
                    case 8:
                        sb.append("運営による没収");
                        break;
                    case 9:
                        sb.append("ボーナスコイン上限超過");
                        break;
                    case 10:
                        sb.append("退会");
                        break;
                    case 11:
                        sb.append("閲覧：").append(coinHistory.getEvent().getDescription());
                        break;
                    case 12:
                        sb.append("データ引き継ぎ");
                        break;
                    case 13:
                        sb.append("引き継ぎ先へ移動");
                        break;
                    case 14:
                        sb.append("アンケートへの回答に対する報酬");
                        break;
                    case 16:
                        sb.append("広告による報酬");
                        break;
                    case 17:
                        sb.append("動画広告による報酬");
                        break;
                    default:
                        sb.append("不明なイベント");
                        break;
                }
                // Each entry ends with a line separator, then the free-coin total text from the
                // entry's CoinInfo followed by " Coin GET!".
                value = sb.append(System.getProperty("line.separator")).append(coinHistory.toCoinInfo().getFreeTotalText() + " Coin GET!").toString();
            }
        } else {
            // Summary takes the form "NAME, code", with the enum constant name followed by the
            // response code.
            value = coinManagerResponse.result.name() + ", " + coinManagerResponse.code;
        }
        return value;
    }
}
