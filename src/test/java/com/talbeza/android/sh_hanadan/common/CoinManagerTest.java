package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StoreServer;

/**
 * The coin balance comes from the server (the stand-in starts every device at 50 free bonus
 * coins).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoinManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void balanceComesFromTheServer() {
        MGConnectionManager.setOffline(false);
        MGAccountManager accountManager = new MGAccountManager(RuntimeEnvironment.getApplication(), "pass");
        CoinManager coinManager = new CoinManager(new BillingManager(), accountManager, "DTESTBAL1");
        CoinManager.GetCoinInfoFromServerTask task = coinManager.new GetCoinInfoFromServerTask((CoinManager.GetCoinInfoListener) null);

        assertEquals(0, (int) task.fetchCoinInfo());
        assertEquals(CoinManager.CoinManagerResult.RESULT_OK, task.result);
        assertNotNull(task.coinInfo);
        assertEquals(50, task.coinInfo.freeBonusCoin);
        assertEquals(0, task.coinInfo.payCoin);
        assertEquals(50, task.coinInfo.getGrandTotal());
        // the answer is kept for requestCoinInfo's cache
        assertEquals(task.coinInfo, coinManager.coinInfoCache.info);
    }
}
