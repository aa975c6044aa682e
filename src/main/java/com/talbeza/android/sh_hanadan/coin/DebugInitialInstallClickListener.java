/*
 * On click, asks the coin manager to record completion of the custom event named
 * "initial_install", and the result goes to the supplied listener.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;

/**
 *  初回起動リクエストを発行するクリックリスナー
 */
public class DebugInitialInstallClickListener implements View.OnClickListener {

    private final CoinManager manager;
    private final CoinManager.NotificationForBonusCoinListener listener;

    public DebugInitialInstallClickListener(final CoinManager manager, final CoinManager.NotificationForBonusCoinListener listener) {
        this.manager = manager;
        this.listener  = listener;
    }

    @Override
    public void onClick(View view) {
        // Both string arguments are fixed, so repeated clicks send the same request each time.
        manager.notifyTheCompletionOfCustomEvent("DMfI4ztJUGw66Kdj0hF", "initial_install", listener);
    }
}
