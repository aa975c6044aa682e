package com.talbeza.android.sh_hanadan.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** A series screen, opened by its work id, shows the work's episodes from the server stand-in; a paid one's row opens its buy dialog, whose "read" buys the episode's viewing with coins. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreenActivityTest {

    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
        // the server's record of the device (coins, PPV rights) outlives an earlier test in this JVM: a new device
        server.users.clear();
    }

    /** Opens the series screen of w0001 and taps the row of the episode, waiting for its coin dialog. */
    private static SeriesScreenActivity openCoinDialog(String contentId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesScreenActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenActivity activity = Robolectric.buildActivity(SeriesScreenActivity.class, intent).setup().get();
        SeriesScreenFragment fragment = (SeriesScreenFragment) activity.getFragmentManager()
                .findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
        assertTrue(ScreenWait.until(() -> fragment.episodeFragment.adapter != null
                && fragment.episodeFragment.episodeList.size() == 3, 20000));
        SeriesEpisodeFragment episodes = fragment.episodeFragment;
        int row = 0;
        while (!episodes.episodeList.get(row).contentId.equals(contentId)) row++;
        episodes.adapter.getView(row, null, episodes.listView).performClick();
        assertTrue(ScreenWait.until(() -> activity.coinConsummationDialog != null
                && activity.coinConsummationDialog.isAdded() && activity.coinConsummationDialog.positiveEnabled, 20000));
        return activity;
    }

    /** A paid episode's row opens its buy dialog; on a second visit too at its price, and read, it costs its 30 coins of the device's 50. */
    @Test
    public void paidEpisodeRowReachesItsBuyDialog() throws Exception {
        String did = ((PBApplication) RuntimeEnvironment.getApplication()).getDid();
        openCoinDialog("C0002").finish();
        SeriesScreenActivity activity = openCoinDialog("C0002");
        assertEquals("30", activity.coinConsummationDialog.item.getVolume());
        activity.coinConsummationDialog.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        // the post runs on its own thread; the viewer's start after it is left out (the main looper stays still)
        long end = System.currentTimeMillis() + 20000;
        while (server.user(did).total() != 20 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(20, server.user(did).total());
    }

    /** With fewer coins than the episode costs, "read" offers coins and spends none. */
    @Test
    public void tooFewCoinsShowsTheCoinLackDialog() throws Exception {
        String did = ((PBApplication) RuntimeEnvironment.getApplication()).getDid();
        // 20 of the 50 coins left, too few for the 30-coin episode
        server.user(did).balance.put("free_bonus_coin", 20L);
        SeriesScreenActivity activity = openCoinDialog("C0003");
        activity.coinConsummationDialog.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(ScreenWait.until(() -> activity.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CoinLackDialog), 20000));
        assertEquals(20, server.user(did).total());
    }
}
