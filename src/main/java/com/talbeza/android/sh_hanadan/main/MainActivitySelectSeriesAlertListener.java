/*
 * Confirm handler for an alert shown during series selection, which either reruns the main dialog
 * sequence or sets the select-series dialog status to false, depending on the flag fixed at
 * construction.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class MainActivitySelectSeriesAlertListener implements MGDialogManager.SingleBtnAlertDlgListener {
    public final MainActivity activity;
    public final boolean shouldRefresh;
    public final MainDialogManager dialogManager;

    public MainActivitySelectSeriesAlertListener(MainActivity activity, boolean shouldRefresh, MainDialogManager dialogManager) {
        this.activity = activity;
        this.shouldRefresh = shouldRefresh;
        this.dialogManager = dialogManager;
    }

    @Override
    public void onConfirm() {
        if (shouldRefresh) {
            MainActivity.runMainDialogOnUiThread(activity);
        } else {
            // Only this branch touches the dialog manager; the refresh branch leaves the status as
            // it was.
            dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, false);
        }
    }
}
