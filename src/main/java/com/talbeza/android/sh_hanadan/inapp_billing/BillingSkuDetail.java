/*
 * Final class with no members, so it cannot be subclassed.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

public final class BillingSkuDetail {
}
