package com.talbeza.android.sh_hanadan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivity;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.MGDownloadService;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_hanadan.episode.EpisodeSelectFragment;
import com.talbeza.android.sh_hanadan.episode.SeriesListFragment;
import com.talbeza.android.sh_hanadan.series.SeriesScreenActivity;
import com.talbeza.android.sh_hanadan.series.SeriesScreenFragment;
import com.talbeza.android.sh_hanadan.series.SeriesSelectActivity;
import com.talbeza.android.sh_hanadan.store.SeriesBrowseActivity;
import com.talbeza.android.sh_hanadan.store.SeriesBrowseFragment;
import com.talbeza.android.sh_hanadan.store.SeriesBrowseListFragment;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.sh_hanadan.viewer.wallpaper.WallpaperViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

/** The app's start: PBApplication builds its managers and MainActivity opens its main screen after the splash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @ClassRule
    public static final TemporaryFolder storage = new TemporaryFolder();

    /**
     * The device's shared storage, holding the app's external files directory as on a device (Robolectric keeps
     * the two apart). It stays the same for every test, as one device's storage does for the app's process.
     */
    @Before
    public void deviceStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    /** Runs the main looper (its clock included) until the condition holds, letting background requests finish. */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Starts MainActivity and waits until the splash has given way to the main screen. */
    MainActivity startToMainScreen(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        assertTrue(waitUntil(activity::isDrawerVisible, 20000));
        return activity;
    }

    /**
     * The activity goes as it does on a device, releasing what it holds in the shared dialog queue. Its background
     * tasks that wait on the main looper (the daily episodes' item fetch) end first: Robolectric clears the looper
     * after a test, and a task left waiting would hold AsyncTask's serial executor, and the next test's sign-in, for good.
     */
    @After
    public void destroyActivity() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        waitUntil(() -> drained.getCount() == 0, 20000);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startShowsMainScreen() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        assertNotNull(application.getMGPurchaseContentsManager());
        assertNotNull(application.getNetworkConnection());

        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));

        assertTrue(activity.isDrawerVisible());
        assertTrue(activity.findViewById(R.id.main_pager).isShown());
        assertTrue(activity.findViewById(R.id.main_header).isShown());
        assertTrue(activity.findViewById(R.id.top_page_coin_balance).isShown());
        assertTrue(activity.findViewById(R.id.main_bookshelf_button).isShown());
        assertTrue(activity.splashView == null);
        // the top banner's title, on the page shown, is clear of the banner's left arrow
        StoreTopView top = activity.findViewById(R.id.pager_view_id);
        assertTrue(waitUntil(() -> top.topBannerView != null && shownBannerTitle(top) != null, 20000));
        Rect title = new Rect();
        Rect arrow = new Rect();
        shownBannerTitle(top).getGlobalVisibleRect(title);
        assertTrue(top.topBannerView.prevButton.getGlobalVisibleRect(arrow));
        assertFalse(Rect.intersects(title, arrow));

        // the download target screen, left without a usable target, asks the main screen to end
        activity.sendBroadcast(new Intent("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST")
                .setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Once the settings are reset, the completion message shows. */
    @Test
    public void settingsResetShowsItsCompletionMessage() {
        ((PBApplication) RuntimeEnvironment.getApplication()).getApplicationImpl();
        MainActivityInitSettingCompletedToast completed = new MainActivityInitSettingCompletedToast();
        completed.dialogListener = new MainActivityResetPreferencesDialogListener();
        completed.dialogListener.onResult(true);
        completed.run();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_initsetting_completed), ShadowToast.getTextOfLatestToast());
    }

    /** The banner's title on a page the store top shows on screen, or null. */
    static View shownBannerTitle(StoreTopView top) {
        ViewGroup pager = top.topBannerView.viewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.top_title);
            if (title != null && title.length() > 0 && title.getGlobalVisibleRect(new Rect())) {
                return title;
            }
        }
        return null;
    }

    /** A URI handed over by another app waits in the application; once the main screen is up it opens its target. */
    @Test
    public void launchUriFromOtherAppOpensItsTarget() throws Exception {
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("com-access-bookshelf://"));
        ToMainActivityAndOtherTranslatorActivity translator =
                Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, call).setup().get();
        Intent next = shadowOf(translator).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity activity = startToMainScreen(next);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShelfActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(activity.pendingUri);
    }

    /** A link from a web page with no query part is handed on with its path whole: the dummy parameter goes to a query. */
    @Test
    public void outsideLinkKeepsItsPath() throws Exception {
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("com-access-view:///WP001"));
        OutSideToMainActivityTranslatorActivity outside =
                Robolectric.buildActivity(OutSideToMainActivityTranslatorActivity.class, call).setup().get();
        Uri passed = shadowOf(outside).getNextStartedActivity().getData();
        assertEquals("/WP001", passed.getPath());
        assertNotNull(passed.getQueryParameter("dummy"));
    }

    /** A series browse link opens the browse screen on the page of its initial, which lists the series of that row. */
    @Test
    public void seriesBrowseLinkShowsItsPage() throws Exception {
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("com-access-store://ppv?initial=h"));
        ToMainActivityAndOtherTranslatorActivity translator =
                Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, call).setup().get();
        MainActivity activity = startToMainScreen(shadowOf(translator).getNextStartedActivity());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesBrowseActivity.class.getName(), opened.getComponent().getClassName());

        SeriesBrowseActivity browse = Robolectric.buildActivity(SeriesBrowseActivity.class, opened).setup().get();
        SeriesBrowseFragment fragment = (SeriesBrowseFragment) browse.getSupportFragmentManager().findFragmentByTag("series_browse");
        // the は row's serial: Hana yori Dango (はなよりだんご)
        SeriesBrowseListFragment page = (SeriesBrowseListFragment) ((SeriesBrowseFragment.PagerAdapter) fragment.viewPager.getAdapter())
                .getItem(fragment.viewPager.getCurrentItem());
        assertEquals(5, fragment.viewPager.getCurrentItem());
        assertTrue(waitUntil(() -> page.adapter != null && page.adapter.items.size() == 1, 20000));
    }

    /** The store top's change button lists the daily series; a series and its second episode picked fill the daily grid from that episode. */
    @Test
    public void dailySeriesPickedOnTheChangeScreenFillsTheDailyGrid() throws Exception {
        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        StoreTopView top = activity.findViewById(R.id.pager_view_id);
        assertTrue(waitUntil(() -> top.dailyEpisodeGridView != null, 20000));
        activity.findViewById(R.id.change_daily_episode_button).performClick();
        controller.pause();
        DailyEpisodeSelectActivity select = Robolectric.buildActivity(DailyEpisodeSelectActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        SeriesListFragment series = (SeriesListFragment) select.getFragmentManager()
                .findFragmentByTag(DailyEpisodeSelectActivity.seriesChangeFragmentTag);
        assertTrue(waitUntil(() -> series.items.size() == 2, 20000));
        ((ListView) series.getView().findViewById(R.id.series_list_view)).performItemClick(null, 0, 0);
        assertTrue(waitUntil(() -> select.getFragmentManager().findFragmentByTag(SeriesListFragment.FRAGMENT_TAG) != null, 5000));
        EpisodeSelectFragment episodes = (EpisodeSelectFragment) select.getFragmentManager()
                .findFragmentByTag(SeriesListFragment.FRAGMENT_TAG);
        assertTrue(waitUntil(() -> episodes.episodeItems.size() == 3, 20000));
        ((ListView) episodes.getView().findViewById(R.id.episode_list_view)).performItemClick(null, 1, 1);
        episodes.completeButton.performClick();
        assertTrue(waitUntil(select::isFinishing, 20000));

        controller.resume();
        assertTrue(waitUntil(() -> top.dailyEpisodeGridView.gridLayout != null
                && top.dailyEpisodeGridView.gridLayout.getChildCount() > 0, 20000));
        assertEquals(2, top.dailyEpisodeGridView.focusedEpisode);
    }

    /** With nothing to go back to, the first Back only warns; the second one closes the app. */
    @Test
    public void backTwiceFinishes() throws Exception {
        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    /** The Bookshelf button opens the series select screen; the series tapped there opens on the series screen with its episodes. */
    @Test
    public void bookshelfButtonOpensTheChosenSeries() throws Exception {
        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.main_bookshelf_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesSelectActivity.class.getName(), next.getComponent().getClassName());
        SeriesSelectActivity select = Robolectric.buildActivity(SeriesSelectActivity.class, next).setup().get();
        for (int id : SeriesSelectActivity.seriesIds) {
            assertTrue(select.findViewById(id).isShown());
        }
        select.findViewById(R.id.series_tora_to_okami).performClick();
        SeriesScreenActivity screen = Robolectric.buildActivity(SeriesScreenActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        assertTrue(waitUntil(() -> {
            SeriesScreenFragment fragment = (SeriesScreenFragment) screen.getFragmentManager()
                    .findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
            return fragment != null && fragment.episodeFragment != null && fragment.episodeFragment.episodeList.size() == 2;
        }, 20000));
    }

    /** The store top's share button shows its dialog of share targets, restyling the alert dialog's title divider. */
    @Test
    public void shareButtonShowsItsDialog() throws Exception {
        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        assertTrue(waitUntil(() -> activity.findViewById(R.id.app_share_button) != null, 20000));
        activity.findViewById(R.id.app_share_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The viewer link of a free content not yet downloaded (as the download-finished notice and startViewer2 make it):
     * with the device's storage mounted and the app's download service bound, the content downloads and its viewer opens.
     */
    @Test
    public void viewerLinkOfFreeContentDownloadsAndOpensIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                Robolectric.buildService(MGDownloadService.class).create().get().onBind(new Intent()));
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("com-access-view:///WP001?page=1"));
        ToMainActivityAndOtherTranslatorActivity translator =
                Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, call).setup().get();
        MainActivity activity = startToMainScreen(shadowOf(translator).getNextStartedActivity());
        assertTrue(waitUntil(() -> {
            Intent opened = shadowOf(activity).peekNextStartedActivity();
            return opened != null && opened.getComponent() != null
                    && opened.getComponent().getClassName().equals(WallpaperViewerActivity.class.getName());
        }, 40000));
    }

    /**
     * A new device's first start: once the first-series question is answered, the install bonus (30 coins in
     * coins.json) is told and added, and the dialogs behind it go on; the device's next start asks for nothing.
     */
    @Test
    public void firstStartGivesTheInstallBonusOnce() throws Exception {
        // a new device: its id is the hash of its ANDROID_ID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-device");
        CoinBonusEventTools tools = CoinBonusEventTools.instance;
        // a bonus message that an earlier test's start left open in the process-wide holder with its activity
        CoinBonusEventTools.dismissDialog(tools);
        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        assertTrue(waitUntil(() -> activity.alertDialog != null && activity.alertDialog.isShowing(), 20000));
        activity.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitUntil(() -> tools.dialog != null, 20000));
        assertEquals(activity.getString(R.string.events_get_coin_completion_initial_install_message, "30"),
                shadowOf((AlertDialog) tools.dialog).getMessage().toString());
        ((AlertDialog) tools.dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView balance = activity.findViewById(R.id.coin_balance_value);
        assertTrue(waitUntil(() -> balance.getText().toString().equals("80"), 20000));
        assertEquals(MainDialogManager.DialogStatus.DONE_REQUEST,
                MainDialogConfig.findDialogItem(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL).status);

        controller.pause().stop().destroy();
        MainActivity next = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        assertTrue(waitUntil(() -> MainDialogConfig.findDialogItem(MainDialogConfig.MainDialogType.SELECT_SERIES).status
                == MainDialogManager.DialogStatus.DONE_REQUEST, 20000));
        assertEquals(MainDialogManager.DialogStatus.DONE_REQUEST,
                MainDialogConfig.findDialogItem(MainDialogConfig.MainDialogType.COIN_FOR_FIRST_INSTALL).status);
        assertNull(next.alertDialog);
        assertNull(tools.dialog);
    }
}
