/*
 * Runs purchase flows against the shared stub store server, which is started once for the class. A
 * billing purchase registered for E0001 gets no reply when the subscription refresh finds nothing,
 * and its licence request then answers 5 with no agreement. A 300-coin checkout of E0001 answers
 * -28 and adds nothing, while a 30-coin checkout of C0002 succeeds, its licence names C0002, and
 * the server's total drops from 50 to 20. Each test uses its own device id so that balances and
 * purchases on the server stay apart, and each clears the static offline flag first.
 */
package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StoreServer;

/**
 * Purchases stay behind their checks: the billing stand-in answers unpaid and the server grants
 * no licence, and a coin purchase the balance does not cover is refused by the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MGPurchaseContentsManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub server must be running before any request in the tests below.
        StoreServer.startShared();
    }

    @Test
    public void billingPurchaseIsAnsweredUnpaidAndContentStaysLocked() {
        Context context = RuntimeEnvironment.getApplication();
        MGConnectionManager.setOffline(false);
        // The device id DTESTBILL1 keeps this test's server state apart from the coin tests.
        MGPurchaseContentsManager manager = new MGPurchaseContentsManager(context, "DTESTBILL1", "DTESTBILL1");
        BillingManager billingManager = new BillingManager();
        manager.billingManager = billingManager;
        // Registering the manager's billing observer lets billing results reach the purchase
        // registered next.
        billingManager.addObserver(manager.billingObserver);
        final List<Integer> replies = new ArrayList<>();
        // The listener collects error codes; it stays empty while nothing has been paid.
        manager.registerBuyContentsInfo(context, "E0001", (type, errorCode, contentsId, item, subContents) -> {
            replies.add(errorCode);
            return true;
        }, true, false, false, null, MGPurchaseContentsManager.PurchaseProcess.NORMAL);

        // the store's answer: nothing has been bought
        billingManager.refreshSubscriptions();
        assertTrue(billingManager.purchasedSubscriptions.isEmpty());
        assertTrue(replies.isEmpty());
        // The purchase is still held as pending, and no purchase info exists for E0001.
        assertTrue(manager.hasBuyingContents());
        assertFalse(MGContentsManager.hasPurchaseInfo("E0001"));

        // the server grants no licence for it, it asks for its purchase (5): the content stays locked
        MGDownloadManager downloadManager = new MGDownloadManager(context, "DTESTBILL1", "DTESTBILL1");
        final int[] result = {0};
        // Starts as an empty array so the check below handles whatever body the callback gives,
        // including null.
        final byte[][] license = {new byte[0]};
        MGDownloadManager.DlReqInfo reqInfo = new MGDownloadManager.DlReqInfo("E0001", false, null,
                new DownloadPlan(true, false, false), false, false, null, null, 0);
        // run() is called directly, so the licence request happens on the test thread and the
        // callback fills result and license before the asserts.
        new LicenseAcquirer(context, downloadManager, (resultCode, body, date, contentId, info) -> {
            result[0] = resultCode;
            license[0] = body;
        }, false, "E0001", reqInfo, "SHXM07A", "1.2.23", "DTESTBILL1",
                MGContentsManager.contentFormatCode("epub"), null, -1, -1).run();
        assertEquals(5, result[0]);
        // Passes when there is no body or the body has no agreement key.
        assertFalse(license[0] != null && new String(license[0]).contains("\"agreement\""));
    }

    @Test
    public void coinCheckoutBeyondTheBalanceIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        MGConnectionManager.setOffline(false);
        MGPurchaseContentsManager manager = new MGPurchaseContentsManager(context, "DTESTCOIN1", "DTESTCOIN1");
        final MGConnectionManager.MGResponse[] answer = new MGConnectionManager.MGResponse[1];
        final List<Object> items = new ArrayList<>();
        // E0001 costs 300 coins; a new device holds 50
        new MGPurchaseContentsManagerCoinCheckoutRequest(manager, "E0001", "300", (response, list) -> {
            // The response carries the server's result code; the list is null when no items come
            // back, so it is skipped.
            answer[0] = response;
            if (list != null) {
                items.addAll(list);
            }
        }, 0).run();
        // The refusal arrives as -28, and no item was added.
        assertEquals(-28, MGConnectionManager.getResultCode(answer[0].resultCode));
        assertTrue(items.isEmpty());
        // A refused checkout leaves nothing cached for E0001.
        assertNull(MGContentsManager.getOnlineItem("E0001"));
    }

    @Test
    public void coinCheckoutWithinTheBalanceUnlocksOnlyThroughTheServer() {
        Context context = RuntimeEnvironment.getApplication();
        MGConnectionManager.setOffline(false);
        MGPurchaseContentsManager manager = new MGPurchaseContentsManager(context, "DTESTCOIN2", "DTESTCOIN2");
        final MGConnectionManager.MGResponse[] answer = new MGConnectionManager.MGResponse[1];
        // C0002 costs 30 coins of the 50 a new device holds
        new MGPurchaseContentsManagerCoinCheckoutRequest(manager, "C0002", "30", (response, list) -> answer[0] = response, 0).run();
        // A result code of 0 means the server accepted the checkout.
        assertEquals(0, MGConnectionManager.getResultCode(answer[0].resultCode));

        // the licence now comes from the server, and the balance went down there
        final int[] result = {-1};
        final byte[][] license = {null};
        MGDownloadManager.DlReqInfo reqInfo = new MGDownloadManager.DlReqInfo("C0002", false, null,
                new DownloadPlan(true, false, false), false, false, null, null, 0);
        new LicenseAcquirer(context, new MGDownloadManager(context, "DTESTCOIN2", "DTESTCOIN2"),
                (resultCode, body, date, contentId, info) -> {
                    result[0] = resultCode;
                    license[0] = body;
                }, false, "C0002", reqInfo, "SHXM07A", "1.2.23", "DTESTCOIN2",
                MGContentsManager.contentFormatCode("jpg"), null, -1, -1).run();
        assertEquals(0, result[0]);
        // The licence body names C0002, so it was granted after the checkout.
        assertTrue(new String(license[0]).contains("\"C0002\""));
        // A new CoinManager for the same device id reads the balance from the server, not from any
        // local state.
        CoinManager coinManager = new CoinManager(new BillingManager(), new MGAccountManager(context, "pass"), "DTESTCOIN2");
        // The task is an inner class built with no listener; fetchCoinInfo is called directly on
        // the test thread.
        CoinManager.GetCoinInfoFromServerTask task = coinManager.new GetCoinInfoFromServerTask((CoinManager.GetCoinInfoListener) null);
        task.fetchCoinInfo();
        // 50 coins minus the 30 spent leaves a grand total of 20.
        assertEquals(20, task.coinInfo.getGrandTotal());
    }
}
