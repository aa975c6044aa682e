package com.talbeza.android.sh_hanadan.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class EulaTools$2 implements DialogInterface.OnKeyListener {
    public EulaTools$2(EulaTools eulaTools) {}
    @Override
    public boolean onKey(DialogInterface dialog,
                         int keyCode, KeyEvent event)
    {
        // Returning true consumes the key, so keys reported as blocking never reach the dialog.
        return MGDialogManager.isBlockingKey(keyCode);
    }
}
