/*
 * Handles the reply to a PPV rental right request by posting all work to the EndFunction handler.
 * There it asks for fresh coin info, stops if the activity is no longer active, then branches on
 * the result code. Code -28 opens the series purchase dialog. Code 0 or -26 with a right opens the
 * content, storing the right first when a rental is required. Any other code, or a missing right,
 * goes to postPurchaseResult.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.Context;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;

public class EndFunction$EndFunctionPrepareTask$11 implements PpvManager.PostPpvRentalRightListener {
    public final EndFunction.EndFunctionPrepareTask task;
    /**
     * Coin info captured when the listener was built. The -28 branch passes this value, not the
     * one requested at the start of run.
     */
    public final CoinInfo val$info;
    public final boolean val$isFromStart;
    /**
     * Decides whether a returned right is written to the database. It also decides whether code
     * -26 takes the stored-and-alerted path.
     */
    public final boolean val$requiresRental;

    public EndFunction$EndFunctionPrepareTask$11(EndFunction.EndFunctionPrepareTask endFunctionPrepareTask, CoinInfo coinInfo, boolean isFromStart, boolean requiresRental) {
        this.task = endFunctionPrepareTask;
        this.val$info = coinInfo;
        this.val$isFromStart = isFromStart;
        this.val$requiresRental = requiresRental;
    }

    @Override // com.talbeza.android.sh_hanadan.common.PpvManager.PostPpvRentalRightListener
    public void onRentalRightResult(int code, PpvRentalRight right) {
        // Everything below is posted to the EndFunction handler rather than run inside the
        // callback.
        this.task.endFunction.handler.post(new Runnable() {
            @Override
            public void run() {
                EndFunction endFunction = EndFunction$EndFunctionPrepareTask$11.this.task.endFunction;
                // The coin info request is made before the activity check, so it still happens
                // when the screen is gone. EndFunction$16 receives the result.
                endFunction.coinManager.getCoinInfo(new EndFunction$16(endFunction));
                if (!EndFunction$EndFunctionPrepareTask$11.this.task.endFunction.isActivityActive()) {
                    return;
                }
                if (code == -28) {
                    EndFunction.EndFunctionPrepareTask.showSeriesPurchaseDialog(EndFunction$EndFunctionPrepareTask$11.this.task, EndFunction$EndFunctionPrepareTask$11.this.val$info, EndFunction$EndFunctionPrepareTask$11.this.val$isFromStart);
                    return;
                }
                EndFunction$EndFunctionPrepareTask$11 endFunction$EndFunctionPrepareTask$11 = EndFunction$EndFunctionPrepareTask$11.this;
                // Checked before the general 0/-26 branch. With requiresRental, -26 stores the
                // right, opens the content and then shows an alert. Without it, -26 falls through
                // to the next branch.
                if (endFunction$EndFunctionPrepareTask$11.val$requiresRental && code == -26) {
                    EndFunction function = endFunction$EndFunctionPrepareTask$11.task.endFunction;
                    function.databaseManager.insertPpvRentalRight(function.contentsItem.getContentsId(), function.contentsItem.getExtraText(), right.getRightId(), right.getRentalStartDate(), right.getRentalStopDate());
                    EndFunction.openContent(function, function.contentsItem, function.streaming);
                    // Posted as a separate message, so the alert is queued behind openContent. Its
                    // OK listener does nothing.
                    function.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = EndFunction$EndFunctionPrepareTask$11.this.task.endFunction.context;
                            MGDialogManager.showSingleBtnAlertDialog(context, context.getString(R.string.content_rental_already), EndFunction$EndFunctionPrepareTask$11.this.task.endFunction.context.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                                @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.SingleBtnAlertDlgListener
                                public void onConfirm() {
                                }
                            });
                        }
                    });
                } else if (code == 0 || code == -26) {
                    if (right == null) {
                        EndFunction.postPurchaseResult(endFunction$EndFunctionPrepareTask$11.task.endFunction, -1, endFunction$EndFunctionPrepareTask$11.val$isFromStart);
                        return;
                    }
                    // In this branch requiresRental implies code 0, since -26 with requiresRental
                    // was taken above.
                    if (endFunction$EndFunctionPrepareTask$11.val$requiresRental) {
                        EndFunction function = endFunction$EndFunctionPrepareTask$11.task.endFunction;
                        function.databaseManager.insertPpvRentalRight(function.contentsItem.getContentsId(), function.contentsItem.getExtraText(), right.getRightId(), right.getRentalStartDate(), right.getRentalStopDate());
                    }
                    EndFunction function = EndFunction$EndFunctionPrepareTask$11.this.task.endFunction;
                    EndFunction.openContent(function, function.contentsItem, function.streaming);
                } else {
                    // Any other code is passed on unchanged, together with isFromStart.
                    EndFunction.postPurchaseResult(endFunction$EndFunctionPrepareTask$11.task.endFunction, code, endFunction$EndFunctionPrepareTask$11.val$isFromStart);
                }
            }
        });
    }
}
