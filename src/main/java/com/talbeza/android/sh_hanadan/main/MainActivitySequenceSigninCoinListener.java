/*
 * Receives the sequential sign-in coin bonus result. Unless the activity is finishing, it records
 * the dialog status, refreshes the coin balance and, after an offline failure, queues a new dialog
 * step of the same type.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

import java.util.List;
import java.util.Objects;

public class MainActivitySequenceSigninCoinListener implements CoinManager.NotificationForBonusCoinListener {
    /**
     * Must be set before onBonusCoin runs; the first line reads through it, so a null parent
     * throws.
     */
    public MainActivitySequenceSigninCoinDialog parent;

    @Override
    public void onBonusCoin(CoinManager.CoinManagerResponse response, CoinInfo info, List<CoinHistory> list) {
        // A finishing activity gets no status update, balance refresh or retry.
        if (parent.activity.isFinishing()) {
            return;
        }
        boolean offline;
        if (response.result == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE) {
            offline = true;
        } else {
            offline = false;
        }
        MainDialogManager manager = parent.mainDialogManager;
        MainDialogConfig.MainDialogType type = MainDialogConfig.MainDialogType.COIN_FOR_SEQUENCE_SIGNIN;
        // The status is true only for an offline failure; success and every other failure record
        // false.
        manager.updateDialogStatus(type, offline);
        MainActivity activity = parent.activity;
        boolean shown = MainActivity.storeViewAvailable;
        activity.updateCoinBalance(false);
        if (offline) {
            // Request the same dialog again so the bonus can be retried
            MainActivitySequenceSigninCoinDialog owner = parent;
            MainActivity retryActivity = owner.activity;
            CoinBonusEventTools retryTools = owner.coinBonusEventTools;
            Objects.requireNonNull(retryActivity);
            MainDialogManager instance = MainDialogManager.INSTANCE;
            // The retry goes to the shared MainDialogManager.INSTANCE rather than the parent's
            // manager, reusing the parent's activity and bonus tools.
            instance.requestShowDialog(type, new MainActivitySequenceSigninCoinDialog(retryActivity, retryTools, instance));
        }
    }
}
