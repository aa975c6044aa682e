/*
 * Checks that BillingManager notifies its observers once when a subscription becomes purchased,
 * and not again on a refresh that sees no change. The purchase flag is switched on through
 * BillingService after init(), two refreshes follow, and the observer must see exactly one
 * BillingPurchaseResult.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {

    @After
    public void tearDown() {
        // The flag is set through a static call and so outlives the test; clearing it keeps later
        // tests from starting with the subscription bought.
        BillingService.setPurchasedForTest("subs_monthly", false);
    }

    /** A purchase (set by this test only) is reported once; an unchanged answer is not reported again. */
    @Test
    public void purchaseIsReportedOnce() {
        BillingManager billingManager = new BillingManager();
        List<Object> notified = new ArrayList<>();
        billingManager.addObserver((o, arg) -> notified.add(arg));
        billingManager.init();
        BillingService.setPurchasedForTest("subs_monthly", true);

        billingManager.refreshSubscriptions();
        billingManager.refreshSubscriptions();

        assertEquals(1, notified.size());
        assertTrue(notified.get(0) instanceof BillingPurchaseResult);
        assertEquals("subs_monthly", billingManager.purchasedSubscriptions.get(0));
    }
}
