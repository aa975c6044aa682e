package com.talbeza.android.sh_hanadan.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager$24;
import com.talbeza.android.sh_hanadan.common.StorageManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StoreServer;

/** The purchase history screen opens on its coin tab and lists the coin history the server holds for the device. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void coinTabListsTheServersHistory() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // the managers are made first: their start reads the storage roots that the test mounts next
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        MGConnectionManager.setOffline(false);
        // the storage root mounted as a device has it, so that the screen does not close itself
        synchronized (StorageManager.mountedPaths) {
            StorageManager.externalFilesPaths.clear();
            StorageManager.externalFilesPaths.add(Environment.getExternalStorageDirectory().getPath());
            StorageManager.mountListStale = true;
        }
        application.getMGFileManager().updateStorage(false);
        // the server records a purchase with coins: C0002 for 30 of the device's 50
        final MGConnectionManager.MGResponse[] bought = new MGConnectionManager.MGResponse[1];
        new MGPurchaseContentsManager$24(application.getMGPurchaseContentsManager(), "C0002", "30",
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
}
