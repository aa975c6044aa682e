package com.talbeza.android.sh_hanadan.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfoConnectTools;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivityTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StoreServer;

/**
 * A series screen, opened by its work id, shows the work's episodes from the server stand-in; a paid one's row opens its
 * buy dialog, paid episodes are read for coins one after another, and too few coins offer coins.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreenActivityTest {

    private static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    /** A new device, started with its download target settled (which the viewers' start checks). */
    @Before
    public void startDevice() throws Exception {
        DownloadToBookshelfTest.downloadFromServer(false);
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
        tapForCoinDialog(fragment.episodeFragment, activity, contentId);
        return activity;
    }

    /** Taps the row of the episode, waiting for its coin dialog. */
    static void tapForCoinDialog(SeriesEpisodeFragment episodes, SeriesScreenActivity activity, String cid) throws Exception {
        int row = 0;
        while (!episodes.episodeList.get(row).contentId.equals(cid)) row++;
        episodes.adapter.getView(row, null, episodes.listView).performClick();
        assertTrue(ScreenWait.until(() -> activity.coinConsummationDialog != null
                && activity.coinConsummationDialog.isAdded() && activity.coinConsummationDialog.positiveEnabled, 20000));
    }

    /** A row that the list recycles for another episode shows that episode, and a tap on it opens that episode's buy dialog. */
    @Test
    public void recycledRowShowsAndOpensItsNewEpisode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesScreenActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenActivity activity = Robolectric.buildActivity(SeriesScreenActivity.class, intent).setup().get();
        SeriesEpisodeFragment episodes = ((SeriesScreenFragment) activity.getFragmentManager()
                .findFragmentByTag(SeriesScreenFragment.class.getSimpleName())).episodeFragment;
        assertTrue(ScreenWait.until(() -> episodes.adapter != null && episodes.episodeList.size() == 3, 20000));
        int c2 = 0, c3 = 0;
        for (int i = 0; i < 3; i++) {
            if (episodes.episodeList.get(i).contentId.equals("C0002")) c2 = i;
            if (episodes.episodeList.get(i).contentId.equals("C0003")) c3 = i;
        }
        SeriesEpisodeListItemView row = (SeriesEpisodeListItemView) episodes.adapter.getView(
                c2, episodes.adapter.getView(c3, null, episodes.listView), episodes.listView);
        assertEquals(episodes.episodeList.get(c2).volumeTitle, row.volumeView.getText().toString());
        row.performClick();
        assertTrue(ScreenWait.until(() -> activity.coinConsummationDialog != null
                && activity.coinConsummationDialog.isAdded() && activity.coinConsummationDialog.positiveEnabled, 20000));
        assertEquals("C0002", activity.coinConsummationDialog.item.contentsId);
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

    /** The volume tab's grid rows hold each volume's whole cell: its cover and its title, of some height, inside the grid. */
    @Test
    public void volumeTabShowsEachCoverAndTitle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesScreenActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenFragment fragment = (SeriesScreenFragment) Robolectric.buildActivity(SeriesScreenActivity.class, intent)
                .setup().get().getFragmentManager().findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
        fragment.volumeListButton.performClick();
        SeriesVolumeFragment volumes = fragment.volumeFragment;
        assertTrue(ScreenWait.until(() -> volumes.adapter != null && volumes.gridView.getChildCount() == 3, 20000));
        for (int i = 0; i < 3; i++) {
            VolumeListItemView cell = (VolumeListItemView) volumes.gridView.getChildAt(i);
            assertTrue(cell.titleView.getHeight() > 0 && cell.titleView.getBottom() <= cell.getHeight()
                    && cell.getBottom() <= volumes.gridView.getHeight());
        }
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

    /** Taps the episode's row, reads it from its buy dialog and gives the viewer's start that follows. */
    static Intent readForCoins(PBApplication app, SeriesEpisodeFragment episodes, SeriesScreenActivity activity, String cid)
            throws Exception {
        tapForCoinDialog(episodes, activity, cid);
        assertEquals("30", activity.coinConsummationDialog.item.getVolume());
        activity.coinConsummationDialog.getDialog().findViewById(R.id.dialog_positive_button).performClick();
        Intent[] started = {null};
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000));
        // the second in which the app starts no other viewer is over
        assertTrue(ScreenWait.until(() -> !StoreUtils.isViewerStarting(), 5000));
        return started[0];
    }

    /**
     * A paid episode read for its coins is read by a PPV right, as pay-per-view content: closing its viewer gives the
     * right back, so the next paid episode, tapped right after, is offered at its price and read too.
     */
    @Test
    public void paidEpisodesAreReadForCoinsOneAfterAnother() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        server.user(app.getDid()).balance.put("pay_coin", 100L);
        Intent intent = new Intent(app, SeriesScreenActivity.class).putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenActivity activity = Robolectric.buildActivity(SeriesScreenActivity.class, intent).setup().get();
        SeriesEpisodeFragment episodes = ((SeriesScreenFragment) activity.getFragmentManager()
                .findFragmentByTag(SeriesScreenFragment.class.getSimpleName())).episodeFragment;
        assertTrue(ScreenWait.until(() -> episodes.adapter != null && episodes.episodeList.size() == 3, 20000));

        Intent first = readForCoins(app, episodes, activity, "C0002");
        assertEquals("C0002", first.getStringExtra("CONTENT_ID"));
        assertTrue(first.getBooleanExtra("IS_PPV_CONTENT", false));
        ActivityController<MGViewerActivity> viewer = MGViewerActivityTest.open(first);
        assertTrue(viewer.get().glView.contentLoaded.get());
        viewer.get().finish();
        viewer.pause().stop().destroy();
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> server.user(app.getDid()).ppvRights.isEmpty(), 10000));

        assertEquals("C0003", readForCoins(app, episodes, activity, "C0003").getStringExtra("CONTENT_ID"));
        assertEquals(90L, server.user(app.getDid()).total());
    }

    /** A work in the works list without custom_fields is still read, with its title. */
    @Test
    public void workWithoutCustomFieldsIsRead() {
        List<WorksInfo.WorkData> works = WorksInfoConnectTools.parseWorkDataJson(
                "{\"works\":[{\"work_id_token\":\"w0001\",\"title\":\"Sakura Diary\"}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, works.size());
        assertEquals("Sakura Diary", works.get(0).title);
    }

    /** A scroll view with only a scroll listener, and no bottom listener, still tells that listener of a scroll. */
    @Test
    public void scrollListenerAloneHearsTheScroll() {
        CustomScrollView scrollView = new CustomScrollView(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        content.setMinimumHeight(2000);
        scrollView.addView(content);
        int[] heard = {-1};
        scrollView.setScrollListener((left, top, oldLeft, oldTop) -> heard[0] = top);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 400, 800);
        scrollView.scrollTo(0, 300);
        assertEquals(300, heard[0]);
    }
}
