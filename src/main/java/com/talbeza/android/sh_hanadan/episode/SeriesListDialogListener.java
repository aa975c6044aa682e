/*
 * Handles the answer from a two-button alert dialog that can also be cancelled; onCancel reports a
 * cancellation as if the negative button were pressed.
 */
package com.talbeza.android.sh_hanadan.episode;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class SeriesListDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    @Override
    public void onResult(boolean bTouchOk) {
        if (bTouchOk) {
            String tag = SeriesListFragment.FRAGMENT_TAG;
            // 常にNullPointerExceptionとなる
            throw null;
        }
    }

    @Override
    public void onCancel() {
        onResult(false);
    }
}
