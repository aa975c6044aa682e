/*
 * Key listener for enquete dialogs that consumes a key whenever MGDialogManager.isBlockingKey
 * reports it as blocking.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class EndFunctionEnqueteBlockingKeyListener implements DialogInterface.OnKeyListener {
    /**
     * The Enquete argument is not kept.
     */
    public EndFunctionEnqueteBlockingKeyListener(EndFunction.Enquete enquete) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MGDialogManager.isBlockingKey(keyCode);
    }
}
