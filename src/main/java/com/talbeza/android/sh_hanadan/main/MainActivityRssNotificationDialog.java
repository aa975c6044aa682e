/*
 * Dialog step that hands the RSS notification to the activity's rssNotification helper. It passes
 * a callback that frees the RSS_NOTIFICATION slot in the manager given at construction.
 */
package com.talbeza.android.sh_hanadan.main;

public class MainActivityRssNotificationDialog implements MainDialogManager.ShowDialogInterface {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivityRssNotificationDialog(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    /**
     * RSS_NOTIFICATION is released only when the notification dialog runs r, not when show
     * returns.
     */
    @Override
    public void show() {
        Runnable r = new Runnable() {
            public void run() {
                // This uses the injected manager rather than MainDialogManager.INSTANCE, so the
                // slot is freed on whichever manager created this step.
                dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.RSS_NOTIFICATION, false);
            }
        };
        activity.rssNotification.showNotification(activity, r);
    }
}
