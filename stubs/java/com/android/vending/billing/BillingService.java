/*
 * Stand-in for the app store's in-app billing service (the store app's purchase records), which
 * cannot be had here. It answers as for a user who has bought nothing: no purchases and no
 * subscriptions. Only a test's own call to setPurchasedForTest may set it otherwise.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BillingService {

    private static final Set<String> purchasedProductIds = new LinkedHashSet<>();

    private BillingService() {
    }

    /** The service is always reachable. */
    public static boolean connect() {
        return true;
    }

    /** Product ids the user owns; empty unless a test has set one. */
    public static List<String> queryPurchases() {
        synchronized (purchasedProductIds) {
            return new ArrayList<>(purchasedProductIds);
        }
    }

    /** For tests only. */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        synchronized (purchasedProductIds) {
            if (purchased) {
                purchasedProductIds.add(productId);
            } else {
                purchasedProductIds.remove(productId);
            }
        }
    }
}
