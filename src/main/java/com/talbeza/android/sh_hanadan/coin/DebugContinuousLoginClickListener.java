/*
 * Sends the continuous-login bonus request when clicked and reports the outcome to the supplied
 * bonus-coin listener.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.os.AsyncTask;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;

/**
 * 連続ログイン時のリクエストを発行するクリックリスナー
 */
public class DebugContinuousLoginClickListener implements View.OnClickListener {

    private final CoinManager manager;
    private final CoinManager.NotificationForBonusCoinListener listener;

    public DebugContinuousLoginClickListener(final CoinManager manager, final CoinManager.NotificationForBonusCoinListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A new task object is created on each click because an AsyncTask can run only once. The
        // thread-pool executor lets it run alongside other tasks instead of waiting on the serial
        // default executor.
        manager.new NotificationForBonusCoinByContinuousLoginTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
