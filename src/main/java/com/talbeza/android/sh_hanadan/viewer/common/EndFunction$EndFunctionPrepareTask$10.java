/*
 * Coin-info callback in the prepare flow that decides whether to continue to the PPV check, report
 * a failure, or stop with a medal notice. Failures go to postPurchaseResult: -1 for a null
 * response, a non-OK result or null info, and the response code itself when it is nonzero. Success
 * looks up the work medal for the item's extra text, and no medal or none remaining continues with
 * requestPpvCheck.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class EndFunction$EndFunctionPrepareTask$10 implements CoinManager.GetCoinInfoListener {
    public final EndFunction.EndFunctionPrepareTask task;
    public final boolean showError;

    public EndFunction$EndFunctionPrepareTask$10(final EndFunction.EndFunctionPrepareTask task, final boolean showError) {
        this.task = task;
        this.showError = showError;
    }

    @Override
    public void onCoinInfo(CoinManager.CoinManagerResponse response, final CoinInfo info) {
        // Once the activity is inactive nothing at all happens, so no result is posted and the
        // progress dialog is left as it is.
        if (!this.task.endFunction.isActivityActive()) {
            return;
        }

        // The order matters: response.code is checked before result, so a nonzero code is reported
        // as it is even if result would also fail.
        if (response == null) {
            EndFunction.postPurchaseResult(this.task.endFunction, -1, this.showError);
        } else if (response.code != 0) {
            EndFunction.postPurchaseResult(this.task.endFunction, response.code, this.showError);
        } else if (response.result != CoinManager.CoinManagerResult.RESULT_OK || info == null) {
            EndFunction.postPurchaseResult(this.task.endFunction, -1, this.showError);
        } else {
            final CoinInfo.WorkMedalInfo workMedalInfo = info.findWorkMedal(this.task.endFunction.contentsItem.getExtraText());
            if (workMedalInfo == null) {
                this.task.requestPpvCheck(this.showError);
            } else if (workMedalInfo.remaining == 0) {
                this.task.requestPpvCheck(this.showError);
            } else {
                // With medals remaining, progress is dismissed and a notice is shown. The flow
                // ends with sendDismiss only when the user confirms.
                if (this.task.endFunction.progressDialog.isShowing()) {
                    this.task.endFunction.progressDialog.dismiss();
                }
                String message = this.task.endFunction.context.getString(R.string.can_rental_without_coin);
                String okLabel = this.task.endFunction.context.getString(R.string.MGV_DLG_LABEL_OK);
                MGDialogManager.showSingleBtnAlertDialog(this.task.endFunction.context, message, okLabel, new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        task.endFunction.handler.sendDismiss();
                    }
                });
            }
        }


    }
}
