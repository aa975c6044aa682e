/*
 * Defines three purchase states: purchased, canceled and refunded.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

/**
 * In-App Billing関連の定数を保持するクラス。
 */
public class BillingConsts {
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;
    }
}
