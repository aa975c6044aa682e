package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class ReaderActivityRetryReadDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final ReaderActivity activity;

    public ReaderActivityRetryReadDialogListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * A button choice and a cancel both lead to the same retry, whatever result says. Nothing happens
     * if the activity has no endFunction.
     */
    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListener
    public void onResult(boolean result) {
        if (this.activity.endFunction == null) {
            return;
        }
        this.activity.endFunction.retryRead();
    }

    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListenerWithCancel
    public void onCancel() {
        if (this.activity.endFunction == null) {
            return;
        }
        this.activity.endFunction.retryRead();
    }
}
