/*
 * Handles the two buttons of the coin consumption dialog for one item. The positive button starts
 * buying parent.contentsId and logs spend events. The negative button cancels the purchase through
 * MGPurchaseContentsManager$23.cancelPurchase and logs a cancel event. Each button then dismisses
 * the manager's coinConsumptionDialog and clears that field, or skips this when the field is
 * already null.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

public class MGPurchaseContentsManagerCoinConsumptionDialogClickListener implements CoinConsumptionDialog.DialogOnClickListener {
    public final MGPurchaseContentsManager$23$2 parent;
    public final MGOnlineContentsListItem item;

    public MGPurchaseContentsManagerCoinConsumptionDialogClickListener(final MGPurchaseContentsManager$23$2 holder, final MGOnlineContentsListItem item) {
        this.parent = holder;
        this.item = item;
    }

    @Override
    public void onPositiveClick() {
        // 購入ボタン押下時
        parent.owner.startBuyContent(parent.contentsId);

        // The event name is "read_episode_by_coin" when isFreeOrPayContent is true and
        // "read_by_coin" otherwise, while the label is always "read_by_coin".
        String actionType = ViewerUtil.isFreeOrPayContent(parent.contentsId) ? "read_episode_by_coin" : "read_by_coin";
        AnalyticsConfig.action.trackEvent(actionType, "read_by_coin", item.getContentsId(), item.getTitle(), null, null);
        // The price is parsed with Integer.parseInt, so it must be a decimal integer string.
        MGAFInAppEventManager.getInstance(parent.owner.purchaseManager.context).trackAppsFlyerIntEvent("flower_spend", "flower_consumption", Integer.parseInt(item.getNumberThreadSafe()));
        // Both events are logged before this check, so they are sent even when the dialog is
        // already gone.
        if (parent.owner.purchaseManager.coinConsumptionDialog == null) {
            return;
        }
        // Clearing the field lets the next purchase request show a dialog; $23$2 cancels requests
        // while the field is non-null.
        parent.owner.purchaseManager.coinConsumptionDialog.dismiss();
        parent.owner.purchaseManager.coinConsumptionDialog = null;
    }

    @Override
    public void onNegativeClick() {
        // キャンセルボタン押下時
        MGPurchaseContentsManager$23.cancelPurchase(parent.owner, parent.contentsId, item);

        String actionType = ViewerUtil.isFreeOrPayContent(parent.contentsId) ? "read_episode_by_coin" : "read_by_coin";
        // Uses the same event name choice as the positive path, but labelled "cancel".
        AnalyticsConfig.action.trackEvent(actionType, "cancel", item.getContentsId(), item.getTitle(), null, null);
        if (parent.owner.purchaseManager.coinConsumptionDialog == null) {
            return;
        }
        parent.owner.purchaseManager.coinConsumptionDialog.dismiss();
        parent.owner.purchaseManager.coinConsumptionDialog = null;
    }
}
