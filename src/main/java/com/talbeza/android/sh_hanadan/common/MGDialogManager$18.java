package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;

/**
 * Cancel handler that takes no action when the dialog is cancelled.
 */
public class MGDialogManager$18 implements DialogInterface.OnCancelListener {
    public void onCancel(DialogInterface dialog) {
    }
}
