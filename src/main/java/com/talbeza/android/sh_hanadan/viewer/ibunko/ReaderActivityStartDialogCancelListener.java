package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.DialogInterface;

public class ReaderActivityStartDialogCancelListener implements DialogInterface.OnCancelListener {
    public final ReaderActivity activity;

    public ReaderActivityStartDialogCancelListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Drops the alertDialog reference on cancel, so ReaderActivityUriActionListener will not cancel it again.
     */
    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.startDialog = null;
    }
}
