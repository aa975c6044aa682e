/*
 * Single-button alert listener whose confirm does nothing, for alerts that need no follow-up
 * action.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class EndFunctionNoopAlertListener implements MGDialogManager.SingleBtnAlertDlgListener {

    public EndFunctionNoopAlertListener(final EndFunction endFunction) {
    }

    @Override
    public void onConfirm() {
    }
}
