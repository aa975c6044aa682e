/*
 * Groups purchase data types; the nested PurchasedData declares no members.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

/**
 * InApp課金の購入処理に関連するデータ。
 */
public class BillingPurchaseResult {
    static public class PurchasedData {
    }
}
