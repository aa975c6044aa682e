/*
 * Handles the two outcomes of the coin shortage dialog that EndFunctionPurchaseErrorRunnable shows
 * for code -28. Cancel only logs the shortage as cancel; purchase opens CoinPurchaseActivity, logs
 * proceed_to_purchase_coin and may record an in-app event.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class EndFunctionCoinLackDialogListener implements CoinLackDialog.CoinLackDialogClickListener {
    public final EndFunction endFunction;
    public final boolean showError;
    public final MGOnlineContentsListItem contentsListItem;

    public EndFunctionCoinLackDialogListener(final EndFunction endFunction, final boolean showError, final MGOnlineContentsListItem contentsListItem) {
        this.endFunction = endFunction;
        this.showError = showError;
        this.contentsListItem = contentsListItem;
    }

    @Override
    public void onCancelled() {
        EndFunction.logCoinShortage(this.endFunction, "cancel", showError, contentsListItem);
    }

    @Override
    public void onPurchaseClicked() {
        // The intent names its target class directly and is started from endFunction.context; the
        // shortage is logged only after the launch call.
        Intent coinPurchaseActivity = new Intent();
        coinPurchaseActivity.setClass(this.endFunction.context, CoinPurchaseActivity.class);
        this.endFunction.context.startActivity(coinPurchaseActivity);

        // logging coin shortage
        EndFunction.logCoinShortage(this.endFunction, "proceed_to_purchase_coin", showError, contentsListItem);

        String currentSeries = this.endFunction.databaseManager.getWorkIdToken();
        String contentId = this.endFunction.databaseManager.getPreferences().getString("opening_series", null);
        // next_read_3 is tracked only when both stored strings exist and the work id token
        // contains the opening_series value as a substring, e.g. a token "A12,B34" with
        // opening_series "B34" matches, while a null from either skips it.
        if (currentSeries != null && contentId != null && currentSeries.contains(contentId)) {
            MGAFInAppEventManager.getInstance(this.endFunction.context).trackContentEvent("next_read_3", null);
        }
    }
}
