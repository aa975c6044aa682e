/*
 * Shows the coin bonus notification through the activity's RSS notification object and passes it a
 * callback. The callback clears the RSS_GET_COIN_NOTIFICATION dialog status, then refreshes the
 * coin balance and the news badge.
 */
package com.talbeza.android.sh_hanadan.main;

public class MainActivityCoinNotificationDialog implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivityCoinNotificationDialog(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    @Override
    public void show() {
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
