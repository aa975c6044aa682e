/*
 * Both init and refreshSubscriptions go through connect, and refreshSubscriptions compares the
 * fresh purchase list with the stored one while holding that list's lock.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * アプリ内課金制御クラス。
 *
 * ストアの課金サービスに接続し、購入済みの定期購読を問い合わせる。購読が変わったときは
 * 登録された Observer に BillingPurchaseResult を通知する。
 */
public class BillingManager extends Observable {

    /** 課金サービスに接続済みか */
    public volatile boolean connected = false;

    /** 最後に問い合わせた購入済みの定期購読の商品ID */
    public final List<String> purchasedSubscriptions = new ArrayList<>();

    public void init() {
        connect();
    }

    /** 課金サービスに接続する(接続済みなら何もしない) */
    public void connect() {
        if (!connected) {
            // A false return leaves connected false, so the next connect or refresh tries again.
            connected = BillingService.connect();
        }
    }

    /**
     * 購入済みの定期購読を問い合わせ、前回から変わっていれば Observer に通知する。
     */
    public void refreshSubscriptions() {
        connect();
        if (!connected) {
            return;
        }
        List<String> purchases = BillingService.queryPurchases();
        synchronized (purchasedSubscriptions) {
            // List.equals compares in order, so the same ids in a different order count as a
            // change and notify observers.
            if (purchasedSubscriptions.equals(purchases)) {
                return;
            }
            purchasedSubscriptions.clear();
            purchasedSubscriptions.addAll(purchases);
        }
        // Observable sends nothing unless setChanged was called first; notification runs after the
        // lock is released.
        setChanged();
        notifyObservers(new BillingPurchaseResult());
    }
}
