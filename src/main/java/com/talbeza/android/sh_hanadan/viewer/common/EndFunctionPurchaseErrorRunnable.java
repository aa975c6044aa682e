/*
 * Runs the error report for a purchase result code: it first dismisses a visible progress dialog,
 * then picks the message by code. Code -28 opens the coin shortage dialog with
 * EndFunctionCoinLackDialogListener, -27 uses the price-changed message, and any other code
 * formats content_fail_purchase with the item title.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Activity;
import android.content.Context;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

/**
 * Error report runnable. Every branch calls sendDismiss, and a one-button alert follows for
 * every code except -28.
 */
public class EndFunctionPurchaseErrorRunnable implements Runnable {
    public final EndFunction endFunction;
    public final int errorCode;
    public final boolean showError;

    public EndFunctionPurchaseErrorRunnable(final EndFunction endFunction, final int errorCode, final boolean showError) {
        this.endFunction = endFunction;
        this.errorCode = errorCode;
        this.showError = showError;
    }

    @Override
    public void run() {
        // Dismissing first means the progress dialog is not left showing behind the alert or the
        // shortage dialog.
        if (endFunction.progressDialog.isShowing()) {
            endFunction.progressDialog.dismiss();
        }
        String errMessage;
        switch (this.errorCode) {
            case -28:
                MGOnlineContentsListItem contentsItem = this.endFunction.contentsItem;
                Context context = this.endFunction.context;
                // The coin shortage dialog needs an Activity. With any other context nothing is
                // shown, but sendDismiss still runs.
                if (context instanceof Activity) {
                    MGDialogManager.showCoinLackDialog((Activity) context, new EndFunctionCoinLackDialogListener(this.endFunction, this.showError, contentsItem));
                }
                // A null message is what skips the generic alert below for this code.
                errMessage = null;
                this.endFunction.handler.sendDismiss();
                break;
            case -27:
                errMessage = this.endFunction.context.getString(R.string.contents_purchase_error_coin_price_changed);
                this.endFunction.handler.sendDismiss();
                break;
            default:
                // Example: with a title of Vol 3 the format placeholder receives Vol 3;
                // contentsItem must be non-null here or getTitle throws.
                errMessage = String.format(this.endFunction.context.getString(R.string.content_fail_purchase), new Object[]{this.endFunction.contentsItem.getTitle()});
                this.endFunction.handler.sendDismiss();
                break;
        }
        if (errMessage != null) {
            String okLabel = this.endFunction.context.getString(R.string.MGV_DLG_LABEL_OK);
            // Both callbacks are empty, so closing the alert either way triggers nothing further.
            MGDialogManager.showSingleBtnAlertDialog(this.endFunction.context, errMessage, okLabel, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }
}
