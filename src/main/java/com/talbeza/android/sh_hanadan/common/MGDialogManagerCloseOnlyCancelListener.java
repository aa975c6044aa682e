/*
 * Cancel listener that does nothing, so a cancel only closes the dialog.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;

public class MGDialogManagerCloseOnlyCancelListener implements DialogInterface.OnCancelListener {
    public void onCancel(DialogInterface dialog) {
    }
}
