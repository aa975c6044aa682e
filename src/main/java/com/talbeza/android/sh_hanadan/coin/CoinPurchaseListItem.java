/*
 * One row of the coin purchase list, holding a reward flag, a status and a listener. A null status
 * reads as AVAILABE_PURCHASE. setStatus notifies the listener only when the stored value actually
 * changes.
 */
package com.talbeza.android.sh_hanadan.coin;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingSkuDetail;

// コイン購入画面の選択肢リスト
public final class CoinPurchaseListItem {

    // 商品毎の状態
    public static enum CoinPurchaseListItemStatus {

        /** 購入可能 */
        AVAILABE_PURCHASE,

        /** アイテム購入中 */
        BUY_IN_COIN_PRODUCT,

        /** コインオファーウォール */
        GET_COIN_BY_CAREWARD,
    }

    // ステータスイベント通知
    public static interface OnListItemListener {
        public void onItemStatusChanged(CoinPurchaseListItem item);
    }

    // 報酬（コインオファーウォール）側であることを示しているか
    public boolean isReward  = false;
    // 商品の状態
    public CoinPurchaseListItemStatus status;
    // 状態変化の通知先
    public OnListItemListener listener;

    public CoinPurchaseListItem() {  // 報酬用
        // 処理なし
    }

    public CoinPurchaseListItem(BillingSkuDetail skuDetail){
    }

    public CoinPurchaseListItemStatus getStatus() {
        if (status == null) {
            return CoinPurchaseListItemStatus.AVAILABE_PURCHASE;
        }
        return status;
    }

    public void setStatus(CoinPurchaseListItemStatus status) {
        // Compares the raw field, not getStatus, so setting AVAILABE_PURCHASE on a null field
        // still counts as a change. The field is updated before the listener runs, so the listener
        // sees the new status.
        if (this.status != status) {
            this.status = status;
            OnListItemListener listener = this.listener;
            if (listener != null) {
                listener.onItemStatusChanged(this);
            }
        }
    }

}
