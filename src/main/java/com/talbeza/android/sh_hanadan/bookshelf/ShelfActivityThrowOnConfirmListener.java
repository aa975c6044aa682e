/*
 * Two-button dialog listener whose positive result throws a new NullPointerException. A negative
 * result or a cancel does nothing.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class ShelfActivityThrowOnConfirmListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {

    @Override
    public void onResult(boolean result) {
        if (result) {
            throw new NullPointerException();
        }
    }

    @Override
    public void onCancel() {
        return;
    }
}
