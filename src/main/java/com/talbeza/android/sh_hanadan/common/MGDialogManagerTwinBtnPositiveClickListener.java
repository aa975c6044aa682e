/*
 * Reports a press as onResult(true) to the wrapped TwinBtnAlertDlgListenerWithCancel, matching the
 * positive button in showTwinBtnAlertDialogFull. With a null listener, the click does nothing
 * beyond the dialog's own handling.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;

public class MGDialogManagerTwinBtnPositiveClickListener implements DialogInterface.OnClickListener {
    public final MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener;

    public MGDialogManagerTwinBtnPositiveClickListener(MGDialogManager.TwinBtnAlertDlgListenerWithCancel listenerWithCancel) {
        this.listener = listenerWithCancel;
    }

    public void onClick(DialogInterface _dialog, int _which) {
        if (this.listener == null) {
            return;
        }
        this.listener.onResult(true);
    }
}
