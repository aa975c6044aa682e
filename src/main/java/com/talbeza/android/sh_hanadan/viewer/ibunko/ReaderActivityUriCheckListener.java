package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;

public class ReaderActivityUriCheckListener implements ExtensionSchemeUtils.CheckUriActionListener {
    public final ReaderActivity activity;
    public final String uriString;

    public ReaderActivityUriCheckListener(ReaderActivity readerActivity, String uriString) {
        this.activity = readerActivity;
        this.uriString = uriString;
    }

    /**
     * A false canHandle drops the URI entirely. When needSubscription is true, leaving needs
     * confirmation: the finish warning is shown, and the scheme is handled only on a positive
     * answer. Otherwise it is handled at once.
     */
    @Override // com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils.CheckUriActionListener
    public void onCheckResult(boolean canHandle, boolean needSubscription) {
        if (!canHandle) {
            return;
        }
        if (!needSubscription) {
            ReaderActivity.handleExtensionScheme(this.activity, this.uriString);
        } else {
            this.activity.showFinishWarningDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListener
                public void onResult(boolean result) {
                    if (!result) {
                        return;
                    }
                    ReaderActivity.handleExtensionScheme(activity, uriString);
                }
            });
        }
    }
}
