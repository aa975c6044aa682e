/*
 * Finishes the rental rights lookup on the handler. A non-zero code shows the rental-finished
 * screen for the item. Code 0 records the first right's rental start date as the item's purchase
 * date and then finalizes the purchase.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.PpvRentalRight;

import java.util.List;

public class EndFunction$EndFunctionPrepareTask$3$1 implements Runnable {
    public final EndFunction$EndFunctionPrepareTask$3 listener;
    public final int val$code;
    public final List val$rights;

    public EndFunction$EndFunctionPrepareTask$3$1(EndFunction$EndFunctionPrepareTask$3 rightsListener, int i, List list) {
        this.listener = rightsListener;
        this.val$code = i;
        this.val$rights = list;
    }

    @Override
    public void run() {
        // Any non-zero code, positive or negative, takes this same path.
        if (this.val$code != 0) {
            EndFunction.EndFunctionPrepareTask endFunctionPrepareTask = this.listener.task;
            String contentsId = this.listener.val$item.getContentsId();
            String title = this.listener.val$item.getTitle();
            boolean isFromStart = this.listener.val$isFromStart;
            endFunctionPrepareTask.showRentalFinished(contentsId, title, isFromStart);
            return;
        }
        // Only element 0 of the list is read. Its rental start date becomes the purchase date
        // before finalizePurchase runs.
        this.listener.task.endFunction.purchaseManager.updatePurchaseDate(this.listener.val$item, ((PpvRentalRight) this.val$rights.get(0)).getRentalStartDate());
        this.listener.task.finalizePurchase(this.listener.val$isFromStart);
    }
}
