/*
 * Decides, once coin information arrives, whether the user can pay for the content being bought.
 * It reloads the online item and ends the purchase if the item or its price is gone. It reports
 * errors with the item as a refresh target. Otherwise it compares the coins needed with the coins
 * held, passing to the confirmation step through postStatus when there are enough and reporting
 * -28 when there are not.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MGPurchaseContentsManager$23$1 implements CoinManager.GetCoinInfoListener {
    public final MGPurchaseContentsManager$23 owner;
    public final String contentsId;

    public MGPurchaseContentsManager$23$1(MGPurchaseContentsManager$23 observer, final String contentsId) {
        this.owner = observer;
        this.contentsId = contentsId;
    }

    @Override
    public void onCoinInfo(final CoinManager.CoinManagerResponse coinInfoResponse, final CoinInfo coinInfo) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // When the item or its price is missing, the buy-info entry is removed and its listener,
        // if there is one, is notified with -1; no refresh result is posted.
        if (null == item || item.getNumberThreadSafe() == null) {
            // コンテンツ情報が取得できない場合は購入処理を終了する
            MGPurchaseContentsManager.BuyContentsInfo buyInfo = MGPurchaseContentsManager.getBuyContentsInfo(owner.purchaseManager, contentsId);
            owner.purchaseManager.buyContentsInfoMap.remove(contentsId);
            if (buyInfo != null && buyInfo.listener != null) {
                buyInfo.listener.onConnectionNotify(0, -1, contentsId, null, null);
            }
            return;
        }

        // A null response or null coin info is reported as -1, with the item listed for refresh.
        if (coinInfoResponse == null || coinInfo == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:requestShowBillingConfirmMessageIfHasEnoughCoins onGetCoinInfo null");
            ArrayList<MGLightContentsListItem> refreshTargets = new ArrayList<>();
            refreshTargets.add(new MGLightContentsListItem(item));
            MGPurchaseContentsManager$23.postResult(owner, -1, contentsId, refreshTargets);
            return;
        }

        if (coinInfoResponse.result != CoinManager.CoinManagerResult.RESULT_OK) {
            // 情報取得系のエラー
            ArrayList<MGLightContentsListItem> refreshTargets = new ArrayList<>();
            refreshTargets.add(new MGLightContentsListItem(item));
            // The code from the coin response is passed on as the result.
            MGPurchaseContentsManager$23.postResult(owner, coinInfoResponse.code, contentsId, refreshTargets);
        } else {
            // 現在の全コインを取得
            final int currentCoinCount = coinInfo.getGrandTotal();

            // 購入対象の合計コイン数を算出
            int targetPendingTotal = 0;
            // Without pending ids, the needed total is this item's price. With pending ids, it is
            // the sum of their prices, and ids missing from the online cache add nothing. For
            // example, prices 100 and 250 give 350, and an empty list gives 0.
            List<String> pendingContentIds = owner.purchaseManager.pendingContentIds;
            if (null == pendingContentIds) {
                targetPendingTotal = Integer.valueOf(item.getNumberThreadSafe());
            } else {
                int pendingTotal = 0;
                for (String pendingContentId : pendingContentIds) {
                    final MGOnlineContentsListItem pendingItem = MGContentsManager.getOnlineItem(pendingContentId);
                    if (null == pendingItem) {
                        continue;
                    }

                    int pendingItemPrice = Integer.valueOf(pendingItem.getNumberThreadSafe());
                    pendingTotal = pendingTotal + pendingItemPrice;
                }
                targetPendingTotal = pendingTotal;
            }

            final boolean isSubscribedAndEnoughCoinToAutoPurchase;
            // For subscription items, subscription coins alone may cover the total; otherwise the
            // grand total must. For example, with 350 needed, 400 subscription coins and a grand
            // total of 300, a subscription item proceeds, while a non-subscription item gets -28.
            boolean isSubscrition = item.shuhoMagazinePurchase;
            if (isSubscrition) {
                isSubscribedAndEnoughCoinToAutoPurchase = coinInfo.subscriptionCoin >= targetPendingTotal;
            } else {
                isSubscribedAndEnoughCoinToAutoPurchase = false;
            }

            if (isSubscribedAndEnoughCoinToAutoPurchase || currentCoinCount >= targetPendingTotal) {
                // コインが足りているので購入確認へ進む
                owner.postStatus(contentsId, currentCoinCount);
            } else {
                // コイン不足
                ArrayList<MGLightContentsListItem> refreshTargets = new ArrayList<>();
                refreshTargets.add(new MGLightContentsListItem(item));
                MGPurchaseContentsManager$23.postResult(owner, -28, contentsId, refreshTargets);
            }
        }
    }
}
