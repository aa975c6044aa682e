/*
 * Forwards a dialog cancel to the wrapped TwinBtnAlertDlgListenerWithCancel's onCancel, the same
 * mapping showTwinBtnAlertDialogFull builds inline. A null listener makes the cancel only close
 * the dialog.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;

public class MGDialogManagerTwinBtnCancelListener implements DialogInterface.OnCancelListener {
    public final MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener;

    public MGDialogManagerTwinBtnCancelListener(MGDialogManager.TwinBtnAlertDlgListenerWithCancel listenerWithCancel) {
        this.listener = listenerWithCancel;
    }

    public void onCancel(DialogInterface _dialog) {
        if (this.listener == null) {
            return;
        }
        this.listener.onCancel();
    }
}
