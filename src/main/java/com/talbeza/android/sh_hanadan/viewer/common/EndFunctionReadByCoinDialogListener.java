/*
 * Handles the two buttons of the coin consumption dialog for the task item. Cancel logs and
 * reports the user cancel. Confirm logs, sends a flower_spend event with the item's number and
 * opens the item.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;

/**
 * Buttons of the coin consumption dialog. Both log with the last argument true, where
 * EndFunctionReadEpisodeByCoinDialogListener passes false.
 */
public class EndFunctionReadByCoinDialogListener implements CoinConsumptionDialog.DialogOnClickListener {
    public final EndFunction.EndFunctionPrepareTask task;

    public EndFunctionReadByCoinDialogListener(EndFunction.EndFunctionPrepareTask task) {
        this.task = task;
    }

    @Override // com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog.DialogOnClickListener
    public void onNegativeClick() {
        EndFunction.logCoinRead(this.task.endFunction, "cancel", this.task.item.getContentsId(), this.task.item.getTitle(), true);
        // Cancelling logs "cancel" and then calls handler.sendUserCanceled(). Nothing is opened.
        this.task.endFunction.handler.sendUserCanceled();
    }

    @Override // com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog.DialogOnClickListener
    public void onPositiveClick() {
        EndFunction.logCoinRead(this.task.endFunction, "read_by_coin", this.task.item.getContentsId(), this.task.item.getTitle(), true);
        // Integer.parseInt throws NumberFormatException if getNumberThreadSafe() is not a plain
        // integer, and then openContent is never reached.
        MGAFInAppEventManager.getInstance(this.task.endFunction.context).trackAppsFlyerIntEvent("flower_spend", "flower_consumption", Integer.parseInt(this.task.item.getNumberThreadSafe()));
        EndFunction endFunction = this.task.endFunction;
        // Opens task.item with the EndFunction's streaming setting, rather than
        // endFunction.contentsItem.
        EndFunction.openContent(endFunction, this.task.item, endFunction.streaming);
    }
}
