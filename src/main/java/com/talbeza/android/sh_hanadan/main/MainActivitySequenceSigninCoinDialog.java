/*
 * Dialog step for the sequential sign-in coin bonus that the main dialog manager can be asked to
 * show. It keeps the activity, bonus tools and dialog manager for the bonus listener to read
 * through its parent field, and showing it resets the bonus tools.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;

public class MainActivitySequenceSigninCoinDialog implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;
    public final CoinBonusEventTools coinBonusEventTools;
    public final MainDialogManager mainDialogManager;

    public MainActivitySequenceSigninCoinDialog(MainActivity activity, CoinBonusEventTools tools, MainDialogManager manager) {
        this.activity = activity;
        coinBonusEventTools = tools;
        mainDialogManager = manager;
    }

    @Override
    public void show() {
        CoinBonusEventTools tools = this.coinBonusEventTools;
        MainActivity activity = this.activity;
        CoinManager coinManager = activity.coinManager;
        MGDatabaseManager databaseManager = activity.databaseManager;
        tools.reset();
    }
}
