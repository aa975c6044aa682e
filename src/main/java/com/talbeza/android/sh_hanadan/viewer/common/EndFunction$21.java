package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * Yes opens the content directly when it is a free subscription or free-owned, and otherwise
 * requests a PPV right. No calls sendDismiss.
 */
public class EndFunction$21 implements MGDialogManager.TwinBtnAlertDlgListener {
    public final EndFunction endFunction;
    public final boolean showError;

    public EndFunction$21(final EndFunction endFunction, final boolean showError) {
        this.endFunction = endFunction;
        this.showError = showError;
    }

    @Override
    public void onResult(boolean yes) {
        if (yes) {
            if (!(this.endFunction.contentsItem.isFreeSubscription() || this.endFunction.isFreeOwned(this.endFunction.contentsItem.getContentsId()))) {
                EndFunction.requestPpvRight(this.endFunction, this.showError);
                return;
            }
            EndFunction.openContent(this.endFunction, this.endFunction.contentsItem, this.endFunction.streaming);
            return;
        }
        this.endFunction.handler.sendDismiss();
    }
}
