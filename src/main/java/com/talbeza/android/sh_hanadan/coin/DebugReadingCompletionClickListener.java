/*
 * Sends a reading-completion bonus request for one fixed content id when clicked, and reports the
 * outcome to the supplied listener.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.os.AsyncTask;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;

/**
 * 読了完了リクエストを発行するクリックリスナー
 */
public class DebugReadingCompletionClickListener implements View.OnClickListener {

    private final CoinManager manager;
    private final CoinManager.NotificationForBonusCoinListener listener;

    public DebugReadingCompletionClickListener(final CoinManager manager, final CoinManager.NotificationForBonusCoinListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A new task is built per click because an AsyncTask can run only once; the thread-pool
        // executor keeps it off the serial default queue.
        manager.new NotifyTheCompletionOfReadingContentTask("TEST_XXXXXXXXX00000_51", listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
