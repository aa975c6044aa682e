package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /**
     * A campaign link of an event of coins.json (spring-campaign, 20 coins) adds its coins once and says so; the
     * same link again says already received; a link of an unknown event shows its error.
     */
    @Test
    public void campaignLinkGivesItsEventsCoinsOnce() throws Exception {
        MGConnectionManager.setOffline(false);
        CoinManager coinManager = new CoinManager(new BillingManager(),
                new MGAccountManager(RuntimeEnvironment.getApplication(), "pass"), "DTESTEVENT1");
        // a screen with web pages registers its extended actions with its coin manager
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExtendUriAction extend = new ExtendUriAction(activity);
        extend.coinManager = coinManager;
        UriAction.addExtendInterface(extend);

        assertEquals(activity.getString(R.string.events_get_coin_completion_get_coin_message, "20"),
                followCampaignLink(activity, "spring-campaign"));
        assertEquals(70, coinManager.coinInfoCache.info.getGrandTotal());
        assertEquals(activity.getString(R.string.events_get_coin_already_received_message),
                followCampaignLink(activity, "spring-campaign"));
        assertEquals(activity.getString(R.string.events_get_coin_connection_error_message, "404"),
                followCampaignLink(activity, "no-such-event"));
    }

    /** Follows the event's campaign link as a web page hands it over, answers the message it shows and gives its text. */
    private static String followCampaignLink(Activity activity, String event) throws InterruptedException {
        new UriAction(activity).handleUri("com-access-coin://notifyevent?event_id_token=" + event + "&result_code=campaign");
        CoinBonusEventTools tools = CoinBonusEventTools.instance;
        assertTrue(ScreenWait.until(() -> tools.dialog != null, 20000));
        String message = shadowOf((AlertDialog) tools.dialog).getMessage().toString();
        ((AlertDialog) tools.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenWait.until(() -> tools.dialog == null, 5000));
        return message;
    }
}
