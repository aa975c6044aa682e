/*
 * Decides how to open the current content once its rental rights have been looked up, with all
 * work posted to the EndFunction handler. A non-zero code or a null list ends in
 * postPurchaseResult. A right matching the current content opens it, after a warning dialog when
 * needsCoinPurchase says so. With no matching right, the coin balance is fetched and
 * EndFunction$EndFunctionPrepareTask$9 takes over.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;

import java.util.List;

public class EndFunction$EndFunctionPrepareTask$8 implements PpvManager.GetPpvRentalRightListener {
    public final EndFunction.EndFunctionPrepareTask task;
    public final boolean val$isFromStart;

    public EndFunction$EndFunctionPrepareTask$8(EndFunction.EndFunctionPrepareTask endFunctionPrepareTask, boolean isFromStart) {
        this.task = endFunctionPrepareTask;
        this.val$isFromStart = isFromStart;
    }

    @Override // com.talbeza.android.sh_hanadan.common.PpvManager.GetPpvRentalRightListener
    public void onRentalRightsResult(int code, List<PpvRentalRight> list) {
        this.task.endFunction.handler.post(new Runnable() {
            @Override
            public void run() {
                // Results that arrive after the activity stops being active are dropped, with no
                // purchase result and no cancel.
                if (!EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.isActivityActive()) {
                    return;
                }
                // The code is checked before the list, so a failure code is forwarded as is even
                // when a list came with it.
                if (code != 0) {
                    EndFunction$EndFunctionPrepareTask$8 endFunction$EndFunctionPrepareTask$8 = EndFunction$EndFunctionPrepareTask$8.this;
                    EndFunction.postPurchaseResult(endFunction$EndFunctionPrepareTask$8.task.endFunction, code, endFunction$EndFunctionPrepareTask$8.val$isFromStart);
                    return;
                }
                // A success code with no list is reported as -1.
                if (list == null) {
                    EndFunction.postPurchaseResult(EndFunction$EndFunctionPrepareTask$8.this.task.endFunction, -1, EndFunction$EndFunctionPrepareTask$8.this.val$isFromStart);
                    return;
                }
                // The first right whose content id matches decides the outcome. Later rights are
                // never looked at, because the block returns.
                for (PpvRentalRight right : list) {
                    String contentId = right.getContentId();
                    // Rights with a null content id are skipped. The match uses
                    // contentsItem.contentsId, while needsCoinPurchase below is given
                    // endFunction.contentId.
                    if (contentId != null && contentId.equals(EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.contentsItem.contentsId)) {
                        // When a coin purchase is needed, confirming the warning opens the content
                        // and declining calls handler.sendUserCanceled().
                        if (EndFunction$EndFunctionPrepareTask$8.this.task.needsCoinPurchase(EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.contentId)) {
                            EndFunction$EndFunctionPrepareTask$8.this.task.showWarningDialog(new MGDialogManager.TwinBtnAlertDlgListener() {
                                @Override // com.talbeza.android.sh_hanadan.common.MGDialogManager.TwinBtnAlertDlgListener
                                public void onResult(boolean z) {
                                    if (z) {
                                        EndFunction endFunction = EndFunction$EndFunctionPrepareTask$8.this.task.endFunction;
                                        EndFunction.openContent(endFunction, endFunction.contentsItem, endFunction.streaming);
                                        return;
                                    }
                                    EndFunction$EndFunctionPrepareTask$8.this.task.endFunction.handler.sendUserCanceled();
                                }
                            });
                        } else {
                            // No warning is needed here, so the content opens at once.
                            EndFunction endFunction3 = EndFunction$EndFunctionPrepareTask$8.this.task.endFunction;
                            EndFunction.openContent(endFunction3, endFunction3.contentsItem, endFunction3.streaming);
                        }
                        return;
                    }
                }
                // No rental right for this content: check the coin balance instead
                EndFunction$EndFunctionPrepareTask$8 endFunction$EndFunctionPrepareTask$82 = EndFunction$EndFunctionPrepareTask$8.this;
                EndFunction.EndFunctionPrepareTask endFunctionPrepareTask = endFunction$EndFunctionPrepareTask$82.task;
                // An empty list also ends up here, since the loop found nothing to match.
                endFunctionPrepareTask.endFunction.coinManager.getCoinInfo(new EndFunction$EndFunctionPrepareTask$9(endFunctionPrepareTask, endFunction$EndFunctionPrepareTask$82.val$isFromStart));
            }
        });
    }
}
