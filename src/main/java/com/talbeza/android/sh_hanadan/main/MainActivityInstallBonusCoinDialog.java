/*
 * Requests the first-install bonus coins through CoinBonusEventTools and handles the result for
 * the main dialog queue. When the callback arrives, the COIN_FOR_FIRST_INSTALL dialog status is
 * updated and the coin balance is refreshed. An offline failure queues a fresh instance of this
 * dialog with the shared MainDialogManager. Any other result moves on to the sequence sign-in coin
 * dialog.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

import java.util.List;
import java.util.Objects;

public class MainActivityInstallBonusCoinDialog implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;
    public final CoinBonusEventTools coinBonusEventTools;
    public final MainDialogManager mainDialogManager;

    public MainActivityInstallBonusCoinDialog(MainActivity activity, CoinBonusEventTools tools, MainDialogManager manager) {
        this.activity = activity;
        coinBonusEventTools = tools;
        mainDialogManager = manager;
    }

    @Override
    public void show() {
        CoinBonusEventTools tools = this.coinBonusEventTools;
        MainActivity activity = this.activity;
        tools.showProgress(activity, activity.coinManager, activity.databaseManager, "KtXh8LMjn9oEY2nFeU3",
                "initial_install", new CoinManager.NotificationForBonusCoinListener() {
            @Override
            public void onBonusCoin(CoinManager.CoinManagerResponse response, CoinInfo info, List<CoinHistory> list) {
                // The callback may arrive after the activity has begun finishing, so in that case
                // no status, balance or dialog is touched.
                if (MainActivityInstallBonusCoinDialog.this.activity.isFinishing()) {
                    return;
                }
                boolean offline;
                if (response.result == CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE) {
                    offline = true;
                } else {
                    offline = false;
                }
                MainDialogManager manager = MainActivityInstallBonusCoinDialog.this.mainDialogManager;
                MainDialogConfig.MainDialogType type = MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL;
                manager.updateDialogStatus(type, offline);
                MainActivity current = MainActivityInstallBonusCoinDialog.this.activity;
                boolean shown = MainActivity.storeViewAvailable;
                current.updateCoinBalance(false);
                if (offline) {
                    // Request the same dialog again so the bonus can be retried
                    MainActivityInstallBonusCoinDialog outer = MainActivityInstallBonusCoinDialog.this;
                    MainActivity retryActivity = outer.activity;
                    CoinBonusEventTools retryTools = outer.coinBonusEventTools;
                    Objects.requireNonNull(retryActivity);
                    MainDialogManager instance = MainDialogManager.INSTANCE;
                    // The retry instance is built with MainDialogManager.INSTANCE rather than this
                    // object's manager, so it reports to the singleton queue. requireNonNull fails
                    // fast if the activity is null.
                    instance.requestShowDialog(type, new MainActivityInstallBonusCoinDialog(retryActivity, retryTools, instance));
                } else {
                    // The chain continues to the sign-in coin dialog only after a non-offline
                    // result. An offline install bonus therefore holds it back until a queued
                    // instance gets a non-offline result.
                    MainActivityInstallBonusCoinDialog.this.activity.requestSequenceSigninCoinDialog();
                }
            }
        });
    }
}
