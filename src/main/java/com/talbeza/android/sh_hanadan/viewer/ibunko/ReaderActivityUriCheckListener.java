package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;

public class ReaderActivityUriCheckListener implements ExtensionSchemeUtils.CheckUriActionListener {
    public final ReaderActivity activity;
    public final String uriString;

    public ReaderActivityUriCheckListener(ReaderActivity readerActivity, String str) {
        this.activity = readerActivity;
        this.uriString = str;
    }

    /**
     * A false z drops the URI entirely. When z2 is true, leaving needs confirmation: the finish
     * warning is shown, and the scheme is handled only on a positive answer. Otherwise it is
     * handled at once.
     */
    @Override // com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils.CheckUriActionListener
    public void onCheckResult(boolean z, boolean z2) {
        if (!z) {
            return;
        }
        if (!z2) {
            ReaderActivity.handleExtensionScheme(this.activity, this.uriString);
        } else {
            this.activity.showFinishWarningDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListener
                public void onResult(boolean z3) {
                    if (!z3) {
                        return;
                    }
                    ReaderActivity.handleExtensionScheme(ReaderActivityUriCheckListener.this.activity, ReaderActivityUriCheckListener.this.uriString);
                }
            });
        }
    }
}
