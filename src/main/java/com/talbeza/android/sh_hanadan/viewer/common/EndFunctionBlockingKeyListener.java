/*
 * Dialog key listener that consumes exactly the keys MGDialogManager.isBlockingKey reports as
 * blocking, returning false for all others so they get normal handling.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class EndFunctionBlockingKeyListener implements DialogInterface.OnKeyListener {

    public EndFunctionBlockingKeyListener(final EndFunction endFunction) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MGDialogManager.isBlockingKey(keyCode);
    }
}
