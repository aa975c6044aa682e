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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.startProcessing();
        System.out.println("H8DEBUG auth=" + app.getNetworkConnection().authInProgress);
        ScreenWait.until(() -> !app.getNetworkConnection().authInProgress, 20000);
        System.out.println("H8DEBUG auth2=" + app.getNetworkConnection().authInProgress);
        final CoinPurchaseActivity activity = Robolectric.buildActivity(CoinPurchaseActivity.class).setup().get();
        System.out.println("H8DEBUG net=" + activity.networkConnection3.isNetworkAvailable(activity) + " cm=" + activity.coinManager + " offline=" + com.talbeza.android.sh_hanadan.common.MGConnectionManager.isOffline());
        com.talbeza.android.sh_hanadan.common.MGConnectionManager.MGResponse rr = com.talbeza.android.sh_hanadan.common.MGConnectionManager.request(com.talbeza.android.sh_hanadan.common.MGConnectionManager.storeCoinProductsUrl + "?aid=YOUR_APP_ID&aver=1.2.23", null, true, true, -1, -1);
        System.out.println("H8DEBUG resp status=" + (rr == null ? null : rr.statusCode + " " + rr.resultCode + " " + (rr.body == null ? null : new String(rr.body))));
        final Object[] got = new Object[2];
        try {
            new com.talbeza.android.sh_hanadan.common.CoinManager$4(activity.coinManager, new com.talbeza.android.sh_hanadan.common.CoinManager$5(activity.coinManager, (res, prods) -> { got[0] = res.result + "/" + res.code; got[1] = prods; })).run();
        } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("H8DEBUG sync=" + got[0] + " " + got[1]);
        System.out.println("H8DEBUG handlerLooper main=" + (CoinPurchaseActivity.mainHandler.getLooper() == android.os.Looper.getMainLooper()) + " thread=" + CoinPurchaseActivity.mainHandler.getLooper().getThread().getName());
        boolean loaded = ScreenWait.until(() -> activity.progressLayout.getVisibility() != android.view.View.VISIBLE, 20000);
        System.out.println("H8DEBUG loaded=" + loaded + " err=" + activity.productErrorText.getVisibility() + " none=" + activity.noProductErrorText.getVisibility() + " items=" + activity.adapter.items);
        assertTrue(ScreenWait.until(() -> activity.adapter.items != null, 2000));
        // the reward row, then one row per coin product of the stand-in's data (coin.100, coin.500)
        assertEquals(3, activity.adapter.getCount());
        assertTrue(activity.adapter.items.get(0).isReward);
    }
}
