package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.main.MainActivity;

import java.util.List;

public class MGPurchaseContentsManager$23$5 implements MGPurchaseContentsManager.ConnectCoinCheckoutsListener {
    public MGPurchaseContentsManager$23$5(MGPurchaseContentsManager$23 this$1, String str) {
        this.this$1 = this$1;
        this.contentsId = str;
    }

    /**
     * Receives the coin checkout response for a batch purchase. contentsId is the id that started
     * the batch, while the checkout covered every pending id.
     */
    @Override
    public void onCoinCheckouts(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> items) {
        int resultCode = MGConnectionManager.getResultCode(response.resultCode);
        MGPurchaseContentsManager$23.postResult(this$1, resultCode, contentsId, items);
        // コイン残高の表示を更新する
        MainActivity mainActivity = this$1.purchaseManager.mainActivity;
        if (null != mainActivity) {
            mainActivity.updateCoinBalance(true);
        }
    }

    public final MGPurchaseContentsManager$23 this$1;
    public final String contentsId;
}
