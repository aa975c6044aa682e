package com.talbeza.android.sh_hanadan.main;

public class MainActivity$47 implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivity$47(MainActivity this$0, MainDialogManager dialogManager) {
        activity = this$0;
        this.dialogManager = dialogManager;
    }

    @Override
    public void show() {
        // Runs when the coin notification dialog finishes. It releases the slot, then refreshes
        // the coin balance and news badge.
        Runnable r = new Runnable() {
            public void run() {
                dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.RSS_GET_COIN_NOTIFICATION, false);
                activity.updateCoinBalance(false);
                activity.updateNewsBadge();
            }
        };
        activity.rssNotification.showCoinBonusNotification(activity, r);
    }
}
