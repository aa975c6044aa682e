package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * Single-button alert listener that does nothing on confirm.
 */
public class EndFunction$18 implements MGDialogManager.SingleBtnAlertDlgListener {

    public EndFunction$18(final EndFunction endFunction) {
    }

    @Override
    public void onConfirm() {
    }
}
