/*
 * Handles the two-button phone-call confirmation: a positive answer opens phoneUri with a VIEW
 * intent, while a negative answer or a cancel does nothing.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class ReaderActivityPhoneCallDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final ReaderActivity activity;
    public final Uri phoneUri;

    public ReaderActivityPhoneCallDialogListener(ReaderActivity readerActivity, Uri uri) {
        this.activity = readerActivity;
        this.phoneUri = uri;
    }

    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListener
    public void onResult(boolean result) {
        if (!result) {
            return;
        }
        // The string equals Intent.ACTION_VIEW, so the system picks an app that can show phoneUri.
        Intent intent = new Intent("android.intent.action.VIEW", this.phoneUri);
        this.activity.context.startActivity(intent);
    }

    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListenerWithCancel
    public void onCancel() {
        // Cancel reuses onResult(false), so it takes the same no-op path as the negative button.
        onResult(false);
    }
}
