/*
 * Dialog click handler that ends every click by throwing.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;

public class MGDialogManagerFailingClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        // Throwing null raises a NullPointerException.
        throw null;
    }
}
