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

/** A series screen, opened by its work id, shows the work's episodes from the server stand-in. */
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
    public void showsTheEpisodes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesScreenActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenActivity activity = Robolectric.buildActivity(SeriesScreenActivity.class, intent).setup().get();
        assertTrue(ScreenWait.until(() -> {
            SeriesScreenFragment fragment = (SeriesScreenFragment) activity.getFragmentManager()
                    .findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
            return fragment != null && fragment.episodeFragment != null && fragment.episodeFragment.episodeList.size() == 3;
        }, 20000));
    }
}
