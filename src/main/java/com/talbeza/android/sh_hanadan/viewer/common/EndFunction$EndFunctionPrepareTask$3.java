/*
 * Receives the rental rights lookup result for one item and hands the code and list to
 * EndFunction$EndFunctionPrepareTask$3$1, which runs on the EndFunction handler.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;

import java.util.List;

public class EndFunction$EndFunctionPrepareTask$3 implements PpvManager.GetPpvRentalRightListener {
    public final EndFunction.EndFunctionPrepareTask task;
    /**
     * Item whose id and title go to the rental-finished screen, and whose purchase date is updated
     * on success.
     */
    public final MGOnlineContentsListItem val$item;
    public final boolean val$isFromStart;

    public EndFunction$EndFunctionPrepareTask$3(EndFunction.EndFunctionPrepareTask endFunctionPrepareTask, MGOnlineContentsListItem mGOnlineContentsListItem, boolean isFromStart) {
        this.task = endFunctionPrepareTask;
        this.val$item = mGOnlineContentsListItem;
        this.val$isFromStart = isFromStart;
    }

    @Override // com.talbeza.android.sh_hanadan.common.PpvManager.GetPpvRentalRightListener
    public void onRentalRightsResult(int i, List<PpvRentalRight> list) {
        // Only posts the result; no decision is made inside the callback.
        this.task.endFunction.handler.post(new EndFunction$EndFunctionPrepareTask$3$1(this, i, list));
    }
}
