/*
 * On click, asks the coin manager to record completion of the custom event named "daikichi", and
 * the result goes to the supplied listener.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;

/**
 *  カスタムイベント（大吉）のリクエストを発行するクリックリスナー
 */
public class DebugDaikichiClickListener implements View.OnClickListener {

    private final CoinManager manager;
    private final CoinManager.NotificationForBonusCoinListener listener;

    public DebugDaikichiClickListener(final CoinManager manager, final CoinManager.NotificationForBonusCoinListener listener) {
        this.manager = manager;
        this.listener  = listener;
    }

    @Override
    public void onClick(View view) {
        // Both string arguments are fixed, so every click sends an identical request.
        manager.notifyTheCompletionOfCustomEvent("aRaYIRsy7aUISa2DBrSE", "daikichi", listener);
    }
}
