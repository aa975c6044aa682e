package com.talbeza.android.sh_hanadan.series;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** A series screen, opened by its work id, shows the work's episodes from the server stand-in; a paid one's row opens its buy dialog. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreenActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void paidEpisodeRowReachesItsBuyDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesScreenActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenActivity activity = Robolectric.buildActivity(SeriesScreenActivity.class, intent).setup().get();
        SeriesScreenFragment fragment = (SeriesScreenFragment) activity.getFragmentManager()
                .findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
        assertTrue(ScreenWait.until(() -> fragment.episodeFragment.adapter != null
                && fragment.episodeFragment.episodeList.size() == 3, 20000));

        // C0002 is sold for 30 coins
        SeriesEpisodeFragment episodes = fragment.episodeFragment;
        int row = 0;
        while (!episodes.episodeList.get(row).contentId.equals("C0002")) row++;
        episodes.adapter.getView(row, null, episodes.listView).performClick();
        assertTrue(ScreenWait.until(() -> activity.coinConsummationDialog != null && activity.coinConsummationDialog.isAdded(), 20000));
    }
}
