/*
 * Shows the coin consumption dialog once coins have been found sufficient. It reloads the item and
 * ends the purchase if the item or its price is gone. It cancels the request if a dialog is
 * already held, builds the dialog texts from resources, and stores the shown dialog on the
 * purchase manager. It then schedules the purchase button to be enabled 500 ms later.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.res.Resources;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.util.StringUtils;

public class MGPurchaseContentsManager$23$2 implements Runnable {
    public final MGPurchaseContentsManager$23 owner;
    public final String contentsId;
    public final int ownCoin;

    public MGPurchaseContentsManager$23$2(MGPurchaseContentsManager$23 owner, final String contentsId, final int ownCoin) {
        this.owner = owner;
        this.contentsId = contentsId;
        this.ownCoin = ownCoin;
    }

    @Override
    public void run() {
        // コンテンツ情報を引き直して表示処理を行う
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // The item is read again because it may have changed since the coin check. A missing item
        // or price drops the buy info and notifies its listener with -1.
        if (null == item || item.getNumberThreadSafe() == null) {
            MGPurchaseContentsManager.BuyContentsInfo buyInfo = MGPurchaseContentsManager.getBuyContentsInfo(owner.purchaseManager, contentsId);
            owner.purchaseManager.buyContentsInfoMap.remove(contentsId);
            if (buyInfo != null && buyInfo.listener != null) {
                buyInfo.listener.onConnectionNotify(0, -1, contentsId, null, null);
            }
            return;
        }

        // ダイアログの表示中であれば、この購入リクエストをキャンセルする
        MGPurchaseContentsManager manager = owner.purchaseManager;
        // The manager holds at most one dialog at a time, so a second request is cancelled instead
        // of replacing it.
        if (manager.coinConsumptionDialog != null) {
            MGPurchaseContentsManager$23.cancelPurchase(owner, contentsId, item);
            return;
        }

        // Clicks go to a listener that keeps this runnable and the item.
        CoinConsumptionDialog.DialogOnClickListener listener = new MGPurchaseContentsManagerCoinConsumptionDialogClickListener(this, item);

        Resources r = manager.context.getResources();
        CoinConsumptionDialog.Builder dialogBuilder =
                new CoinConsumptionDialog.Builder(MGPurchaseContentsManager.getRunningActivity(manager));
        // ダイアログテキストを生成
        dialogBuilder.dialogTitle = String.format(r.getString(R.string.coin_dialog_volume_purchase_title), item.getNumberFormatted(), item.getTitle());
        dialogBuilder.priceCoinText = r.getString(R.string.coin_dialog_own_text);
        // The user's coin count is formatted through StringUtils for display.
        dialogBuilder.ownCoinText = StringUtils.formatInt(ownCoin);
        dialogBuilder.positiveButtonText = r.getString(R.string.coin_dialog_cancel_button);
        dialogBuilder.ownCoinValue = r.getString(R.string.coin_dialog_purchase_button);
        // The purchase button stays disabled for the first 500 ms, until
        // MGPurchaseContentsManagerPurchaseButtonEnabler enables it.
        dialogBuilder.positiveEnabledByDefault = false;
        dialogBuilder.listener = listener;
        MGPurchaseContentsManager.getRunningActivity(owner.purchaseManager);
        // ダイアログを表示する
        manager.coinConsumptionDialog = MGDialogManager.showCoinConsumptionDialog(dialogBuilder);
        // 少し待ってから購入ボタンを有効にする
        owner.purchaseManager.mainHandler.postDelayed(new MGPurchaseContentsManagerPurchaseButtonEnabler(this), 500L);
    }
}
