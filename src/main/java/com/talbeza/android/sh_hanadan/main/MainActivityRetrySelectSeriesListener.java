/*
 * Retry handler for the series-selection dialog: confirming sets that dialog's status to true in
 * the dialog manager and asks the activity again for the select-series dialog, passing false;
 * cancelling does nothing.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class MainActivityRetrySelectSeriesListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final MainActivity activity;
    public final MainDialogManager dialogManager;

    public MainActivityRetrySelectSeriesListener(MainActivity activity, MainDialogManager dialogManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
    }

    @Override
    public void onConfirm() {
        dialogManager.updateDialogStatus(MainDialogConfig.MainDialogType.SELECT_SERIES, true);
        activity.requestSelectSeriesDialog(false);
    }

    @Override
    public void onCancel() {
        // do nothing.
    }
}
