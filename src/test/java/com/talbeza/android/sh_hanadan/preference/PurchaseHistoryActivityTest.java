package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManagerCoinCheckoutRequest;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StoreServer;

/**
 * The purchase history screen opens on its coin tab and lists the coin history the server holds for the device; its
 * purchases tab lists the contents the server records as the device's (read by the contents list update).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {

    static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    @Test
    public void coinTabListsTheServersHistory() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // the managers are made first: their start reads the storage roots that the test mounts next
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        MGConnectionManager.setOffline(false);
        // the storage root mounted as a device has it, so that the screen does not close itself
        ScreenWait.mountStorage();
        application.getMGFileManager().updateStorage(false);
        // the server records a purchase with coins: C0002 for 30 of the device's 50
        final MGConnectionManager.MGResponse[] bought = new MGConnectionManager.MGResponse[1];
        new MGPurchaseContentsManagerCoinCheckoutRequest(application.getMGPurchaseContentsManager(), "C0002", "30",
                (response, list) -> bought[0] = response, 0).run();
        assertEquals(0, MGConnectionManager.getResultCode(bought[0].resultCode));

        PurchaseHistoryActivity activity = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        PurchaseCoinHistoryAdapter adapter = activity.historyView.coinHistoryAdapter;
        long end = System.currentTimeMillis() + 20000;
        while (adapter.getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertFalse(activity.isFinishing());
        assertEquals(1, adapter.getCount());
        assertEquals(PurchaseHistoryView.CoinHistoryAddStatus.All_ACQUIRED, activity.historyView.coinHistoryAddStatus);
    }

    @Test
    public void purchaseTabListsTheServersPurchases() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getApplicationImpl();
        MGConnectionManager.setOffline(false);
        ScreenWait.startSession();
        application.getMGFileManager().updateStorage(false);
        MGPurchaseContentsManager manager = application.getMGPurchaseContentsManager();
        // the server records two purchases: the episode C0002 bought with coins here, and the book E0001 (the
        // server's record, as of a purchase made elsewhere; a free content's licence buys nothing)
        final MGConnectionManager.MGResponse[] bought = new MGConnectionManager.MGResponse[1];
        new MGPurchaseContentsManagerCoinCheckoutRequest(manager, "C0002", "30", (response, list) -> bought[0] = response, 0).run();
        assertEquals(0, MGConnectionManager.getResultCode(bought[0].resultCode));
        server.recordPurchase(server.user(manager.deviceId), server.catalogue.content("E0001"), true);
        // the contents list update reads the device's purchases from the server, once the stored list has loaded
        assertTrue(ScreenWait.until(() -> MGPurchaseContentsManager.isIdle(manager), 10000));
        application.getNetworkConnection().syncContents(false);
        assertTrue(ScreenWait.until(() -> MGContentsManager.getOnlineItem("E0001") != null && MGPurchaseContentsManager.isIdle(manager), 30000));

        PurchaseHistoryActivity activity = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        activity.historyView.purchaseTab.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the episode is left out (the list skips paid-subscription items, which episodes are)
        assertEquals(1, activity.historyView.listAdapter.getCount());
        View row = activity.historyView.listView.getChildAt(0);
        assertEquals("River Notes", ((TextView) row.findViewById(R.id.purchase_history_item_title)).getText().toString());
    }
}
