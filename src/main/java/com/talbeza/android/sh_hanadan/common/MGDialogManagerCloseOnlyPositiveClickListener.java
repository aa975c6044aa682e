/*
 * Click listener with an empty body; it adds no action to the dialog's own handling of the press.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;

public class MGDialogManagerCloseOnlyPositiveClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
    }
}
