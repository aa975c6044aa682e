package com.talbeza.android.sh_hanadan.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class TutorialTools$2 implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Consuming the back key keeps it from cancelling the dialog; other keys are consumed only
        // when isBlockingKey returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ダイアログのキャンセルは許可しない
            return true;
        }
        return MGDialogManager.isBlockingKey(keyCode);
    }
}
