package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class ReaderActivityOutOfMemoryDialogListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    public final ReaderActivity activity;

    public ReaderActivityOutOfMemoryDialogListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * The book could not be opened for lack of memory, so the reader closes once the error is read or dismissed.
     */
    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.SingleBtnAlertDlgListener
    public void onConfirm() {
        this.activity.finish();
    }

    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.SingleBtnAlertDlgListenerWithCancel
    public void onCancel() {
        this.activity.finish();
    }
}
