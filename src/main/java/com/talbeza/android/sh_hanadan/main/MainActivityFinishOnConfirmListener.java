/*
 * Ends the activity passed to the constructor when the user confirms a single-button alert that
 * uses this listener.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * Single-button alert whose only confirm action closes the activity.
 */
public class MainActivityFinishOnConfirmListener implements MGDialogManager.SingleBtnAlertDlgListener {
    public final MainActivity activity;

    public MainActivityFinishOnConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        // finish only asks Android to close the activity later, after this callback returns.
        activity.finish();
    }
}
