/*
 * Used by startBuyContent for a single-content checkout. It maps the response's raw code with
 * MGConnectionManager.getResultCode, hands the code and returned items to postResult, and asks the
 * main activity, if any, to refresh its coin balance.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.main.MainActivity;

import java.util.List;

public class MGPurchaseContentsManager$23$4 implements MGPurchaseContentsManager.ConnectCoinCheckoutsListener {
    public MGPurchaseContentsManager$23$4(MGPurchaseContentsManager$23 purchaseFlow, String contentsId) {
        this.purchaseFlow = purchaseFlow;
        this.contentsId = contentsId;
    }

    @Override
    public void onCoinCheckouts(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> items) {
        int resultCode = MGConnectionManager.getResultCode(response.resultCode);
        // postResult only queues the handler on mainHandler, so the balance refresh can run before
        // the result is handled.
        MGPurchaseContentsManager$23.postResult(purchaseFlow, resultCode, contentsId, items);
        // コイン残高の表示を更新する
        MainActivity mainActivity = purchaseFlow.purchaseManager.mainActivity;
        if (null != mainActivity) {
            mainActivity.updateCoinBalance(true);
        }
    }

    public final MGPurchaseContentsManager$23 purchaseFlow;
    public final String contentsId;
}
