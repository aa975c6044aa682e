package com.talbeza.android.sh_hanadan.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The coin purchase screen lists the server stand-in's coin products under the reward row. */
@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void listsTheCoinProducts() throws Exception {
        // Created and started only: onStart lets the network through, then the products are loaded
        // as on a connected notice.
        final CoinPurchaseActivity activity = Robolectric.buildActivity(CoinPurchaseActivity.class).create().start().get();
        activity.loadCoinProducts();
        assertTrue(ScreenWait.until(() -> activity.adapter.items != null, 20000));
        // the reward row, then one row per coin product of the stand-in's data (coin.100, coin.500)
        assertEquals(3, activity.adapter.getCount());
        assertTrue(activity.adapter.items.get(0).isReward);
    }
}
