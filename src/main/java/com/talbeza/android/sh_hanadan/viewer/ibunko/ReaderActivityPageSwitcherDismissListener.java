package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.DialogInterface;

public class ReaderActivityPageSwitcherDismissListener implements DialogInterface.OnDismissListener {
    public final ReaderActivity activity;

    public ReaderActivityPageSwitcherDismissListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Clears pageSwitcherDialog on dismiss so the activity holds no reference to a closed dialog.
     */
    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        this.activity.pageSwitcherDialog = null;
    }
}
