package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.DialogInterface;

public class ReaderActivity$55 implements DialogInterface.OnCancelListener {
    public final ReaderActivity activity;

    public ReaderActivity$55(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Drops the alertDialog reference on cancel, so ReaderActivity$57 will not cancel it again.
     */
    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.startDialog = null;
    }
}
