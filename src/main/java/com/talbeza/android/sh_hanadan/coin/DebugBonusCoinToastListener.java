/*
 * Turns each bonus-coin notification from the coin manager into a short toast, and leaves the
 * wording to DebugCoinUtils.describeCoinHistory.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.content.Context;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

import java.util.List;

/**
 * コインの獲得状況をToastを表示するリスナー
 */
public class DebugBonusCoinToastListener implements CoinManager.NotificationForBonusCoinListener {
    private final Context context;

    public DebugBonusCoinToastListener(final Context context) {
        this.context = context;
    }

    @Override
    public void onBonusCoin(final CoinManager.CoinManagerResponse coinManagerResponse, final CoinInfo coinInfo, final List<CoinHistory> coinHistories) {
        // Gets either the accumulated history text or a "NAME, code" summary, depending on the
        // response and on whether info and history are present.
        String value = DebugCoinUtils.describeCoinHistory(coinManagerResponse, coinInfo, coinHistories);
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
    }
}
