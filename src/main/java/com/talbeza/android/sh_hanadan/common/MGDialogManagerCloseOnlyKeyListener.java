/*
 * Key filter returning MGDialogManager.isBlockingKey: back, enter and D-pad keys pass and every
 * other key is consumed.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class MGDialogManagerCloseOnlyKeyListener implements DialogInterface.OnKeyListener {
    public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
        return MGDialogManager.isBlockingKey(_keyCode);
    }
}
