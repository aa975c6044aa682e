package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * Single-button alert whose only confirm action closes the activity.
 */
public class MainActivity$40 implements MGDialogManager.SingleBtnAlertDlgListener {
    public final MainActivity activity;

    public MainActivity$40(MainActivity this$0) {
        activity = this$0;
    }

    @Override
    public void onConfirm() {
        activity.finish();
    }
}
