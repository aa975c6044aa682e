package com.talbeza.android.sh_hanadan.takeover;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.util.Objects;

/**
 * Answer listener for a two-button dialog. It keeps a reference back to SettingTakeoverActivity$3.
 */
public class SettingTakeoverActivity$3$1 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public SettingTakeoverActivity$3 clickListener;

    @Override
    public void onResult(boolean isPositive)
    {
        if(isPositive) {
            Objects.requireNonNull(clickListener);
            int code = SettingTakeoverActivity.defaultCode;
            throw null;
        }
    }

    @Override
    public void onCancel()
    {
        // Cancelling the dialog is treated exactly like pressing the negative button, so nothing
        // is done.
        onResult(false);
    }
}
