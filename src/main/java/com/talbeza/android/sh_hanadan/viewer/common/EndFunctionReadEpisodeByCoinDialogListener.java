/*
 * Handles the coin consumption dialog for an episode. Cancel logs and reports the user cancel.
 * Confirm logs, tracks the spend, may track a next_read_2 event, then looks up the online item for
 * the current content id. It then either fetches coin info for
 * EndFunction$EndFunctionPrepareTask$10 or asks the task for a PPV check.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;

/**
 * Same dialog buttons as EndFunctionReadByCoinDialogListener, but it logs false and parses
 * getVolume(). On confirm it checks coins or the PPV right again instead of opening directly.
 */
public class EndFunctionReadEpisodeByCoinDialogListener implements CoinConsumptionDialog.DialogOnClickListener {
    public final EndFunction.EndFunctionPrepareTask task;
    /**
     * Passed on to EndFunction$EndFunctionPrepareTask$10 or requestPpvCheck on confirm.
     */
    public final boolean isFromStart;
    public final CoinInfo coinInfo;

    public EndFunctionReadEpisodeByCoinDialogListener(EndFunction.EndFunctionPrepareTask task, boolean isFromStart, CoinInfo coinInfo) {
        this.task = task;
        this.isFromStart = isFromStart;
        this.coinInfo = coinInfo;
    }

    @Override // com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog.DialogOnClickListener
    public void onNegativeClick() {
        EndFunction.logCoinRead(this.task.endFunction, "cancel", this.task.item.getContentsId(), this.task.item.getTitle(), false);
        this.task.endFunction.handler.sendUserCanceled();
    }

    @Override // com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog.DialogOnClickListener
    public void onPositiveClick() {
        EndFunction.logCoinRead(this.task.endFunction, "read_by_coin", this.task.item.getContentsId(), this.task.item.getTitle(), false);
        // Integer.parseInt on getVolume() throws NumberFormatException for a non-integer value,
        // which stops the rest of the confirm path.
        MGAFInAppEventManager.getInstance(this.task.endFunction.context).trackAppsFlyerIntEvent("flower_spend", "flower_consumption", Integer.parseInt(this.task.item.getVolume()));
        String workIdToken = this.task.endFunction.databaseManager.getWorkIdToken();
        String openingSeries = this.task.endFunction.databaseManager.getPreferences().getString("opening_series", null);
        // next_read_2 is tracked only when both strings exist and the token contains the saved
        // series. For example, token "w1,w2" with series "w2" logs it.
        if (!(workIdToken == null || openingSeries == null || !workIdToken.contains(openingSeries))) {
            MGAFInAppEventManager.getInstance(this.task.endFunction.context).trackContentEvent("next_read_2", this.task.endFunction.contentId);
        }
        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(this.task.endFunction.contentId);
        // With no online item for contentId, nothing more happens after logging: no check and no
        // cancel.
        if (onlineItem != null) {
            // Coin-required items go back through a coin balance fetch; all others get a PPV
            // check.
            if (onlineItem.isCoinRequired()) {
                this.task.endFunction.coinManager.getCoinInfo(new EndFunction$EndFunctionPrepareTask$10(this.task, this.isFromStart));
                return;
            }
            this.task.requestPpvCheck(this.isFromStart);
        }
    }
}
