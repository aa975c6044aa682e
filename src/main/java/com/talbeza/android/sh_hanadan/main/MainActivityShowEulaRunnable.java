/*
 * Either shows the EULA through the activity or skips the EULA step in the main dialog manager.
 * When skipping, it also offers the old Google Play dialog.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.util.EulaTools;

public class MainActivityShowEulaRunnable implements Runnable {
    public final MainActivity activity;

    public MainActivityShowEulaRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // isFinishing is checked first, so a finishing activity takes the skip branch without
        // consulting the EULA check.
        if (!activity.isFinishing() &&
                EulaTools.shouldShowEula(activity, activity.databaseManager)
                ) {
            activity.showEulaIfNeeded();
        } else {
            // Eula を表示しない場合はダイアログをスキップさせる
            MainDialogManager.INSTANCE.requestSkipDialog(MainDialogConfig.MainDialogType.EULA);

            if (!activity.isDrawerVisible()) {                                                                                              // Drawer表示中を除く
                activity.showOldGooglePlayDialog();
            }
        }
        if (activity.isFinishing()) {
            return;
        }
    }
}
