package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;

/**
 * Same dialog buttons as $6, but it logs false and parses getVolume(). On confirm it checks coins
 * or the PPV right again instead of opening directly.
 */
public class EndFunctionReadEpisodeByCoinDialogListener implements CoinConsumptionDialog.DialogOnClickListener {
    public final EndFunction.EndFunctionPrepareTask task;
    public final boolean val$isFromStart;
    public final CoinInfo val$info;

    public EndFunctionReadEpisodeByCoinDialogListener(EndFunction.EndFunctionPrepareTask endFunctionPrepareTask, boolean isFromStart, CoinInfo coinInfo) {
        this.task = endFunctionPrepareTask;
        this.val$isFromStart = isFromStart;
        this.val$info = coinInfo;
    }

    @Override // com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog.DialogOnClickListener
    public void onNegativeClick() {
        EndFunction.EndFunctionPrepareTask endFunctionPrepareTask = this.task;
        EndFunction.logCoinRead(endFunctionPrepareTask.endFunction, "cancel", endFunctionPrepareTask.item.getContentsId(), this.task.item.getTitle(), false);
        this.task.endFunction.handler.sendUserCanceled();
    }

    @Override // com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog.DialogOnClickListener
    public void onPositiveClick() {
        EndFunction.EndFunctionPrepareTask endFunctionPrepareTask = this.task;
        EndFunction.logCoinRead(endFunctionPrepareTask.endFunction, "read_by_coin", endFunctionPrepareTask.item.getContentsId(), this.task.item.getTitle(), false);
        // A null or non-numeric volume throws here, which skips everything after it.
        MGAFInAppEventManager.getInstance(this.task.endFunction.context).trackAppsFlyerIntEvent("flower_spend", "flower_consumption", Integer.parseInt(this.task.item.getVolume()));
        String workIdToken = this.task.endFunction.databaseManager.getWorkIdToken();
        String string = this.task.endFunction.databaseManager.getPreferences().getString("opening_series", null);
        // "next_read_2" is tracked only when both the token and the "opening_series" preference
        // exist and the token contains that preference value.
        if (!(workIdToken == null || string == null || !workIdToken.contains(string))) {
            MGAFInAppEventManager.getInstance(this.task.endFunction.context).trackContentEvent("next_read_2", this.task.endFunction.contentId);
        }
        // When no online item is found for onlineContentsId, a confirm only logs and tracks.
        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(this.task.endFunction.contentId);
        if (onlineItem != null) {
            // Coin content goes through a fresh coin info lookup ($10). Anything else goes through
            // requestPpvCheck.
            if (onlineItem.isCoinRequired()) {
                this.task.endFunction.coinManager.getCoinInfo(new EndFunction$EndFunctionPrepareTask$10(this.task, this.val$isFromStart));
                return;
            }
            this.task.requestPpvCheck(this.val$isFromStart);
        }
    }
}
