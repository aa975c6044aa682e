/*
 * Turns a coin balance reply into the next rental step. Failures end in postPurchaseResult, with
 * -1 when the response, its result or the coin info is missing. With good data it looks up the
 * work medal for the current content's extra text. No medal, or none remaining, opens the series
 * purchase dialog. Otherwise requestRentalPurchase is called, after a confirming warning dialog
 * when needsCoinPurchase says so.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class EndFunction$EndFunctionPrepareTask$9 implements CoinManager.GetCoinInfoListener {
    public final EndFunction.EndFunctionPrepareTask task;
    public final boolean val$isFromStart;

    public EndFunction$EndFunctionPrepareTask$9(EndFunction.EndFunctionPrepareTask endFunctionPrepareTask, boolean isFromStart) {
        this.task = endFunctionPrepareTask;
        this.val$isFromStart = isFromStart;
    }

    @Override // com.talbeza.android.sh_hanadan.common.CoinManager.GetCoinInfoListener
    public void onCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
        // This runs directly in the callback without posting to the handler, so the activity check
        // is made on the caller's thread.
        if (!this.task.endFunction.isActivityActive()) {
            return;
        }
        if (coinManagerResponse == null) {
            EndFunction.postPurchaseResult(this.task.endFunction, -1, this.val$isFromStart);
            return;
        }
        // A non-zero code is forwarded unchanged. The result and coinInfo are only looked at when
        // the code is 0.
        int i = coinManagerResponse.code;
        if (i != 0) {
            EndFunction.postPurchaseResult(this.task.endFunction, i, this.val$isFromStart);
        } else if (coinManagerResponse.result != CoinManager.CoinManagerResult.RESULT_OK || coinInfo == null) {
            EndFunction.postPurchaseResult(this.task.endFunction, -1, this.val$isFromStart);
        } else {
            // The medal is looked up by contentsItem.getExtraText(), the same value passed to
            // insertPpvRentalRight in this package.
            CoinInfo.WorkMedalInfo findWorkMedal = coinInfo.findWorkMedal(this.task.endFunction.contentsItem.getExtraText());
            if (findWorkMedal == null) {
                EndFunction.EndFunctionPrepareTask.showSeriesPurchaseDialog(this.task, coinInfo, this.val$isFromStart);
            } else if (findWorkMedal.remaining == 0) {
                EndFunction.EndFunctionPrepareTask.showSeriesPurchaseDialog(this.task, coinInfo, this.val$isFromStart);
            } else if (this.task.needsCoinPurchase(this.task.endFunction.contentId)) {
                this.task.showWarningDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                    @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListener
                    public void onResult(boolean z) {
                        if (z) {
                            EndFunction$EndFunctionPrepareTask$9 endFunction$EndFunctionPrepareTask$9 = EndFunction$EndFunctionPrepareTask$9.this;
                            EndFunction.EndFunctionPrepareTask.requestRentalPurchase(endFunction$EndFunctionPrepareTask$9.task, false, findWorkMedal.workId, coinInfo, endFunction$EndFunctionPrepareTask$9.val$isFromStart);
                            return;
                        }
                        // Declining the warning calls handler.sendUserCanceled() and requests no purchase.
                        EndFunction$EndFunctionPrepareTask$9.this.task.endFunction.handler.sendUserCanceled();
                    }
                });
            } else {
                // The false argument and the medal's workId are passed the same way as in the
                // confirmed-warning path.
                EndFunction.EndFunctionPrepareTask.requestRentalPurchase(this.task, false, findWorkMedal.workId, coinInfo, this.val$isFromStart);
            }
        }
    }
}
