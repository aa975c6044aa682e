package com.talbeza.android.sh_hanadan.store;

import static com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;
import com.talbeza.android.sh_hanadan.store.model.EpisodeItem;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StoreServer;

/**
 * The store's series screen of a work whose episodes can be rented with the work's medal (Cat Street: a new device
 * holds one): a paid episode's tap rents it with the medal, and a rental that has ended is offered again.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    static final String WORK = "MAINICHI_CATSTREET_COLOR";
    PBApplication app;
    StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.startShared();
        // the server's record of the device, the shelves and the contents cache outlive the app of an earlier test in
        // this JVM: each test's device is new
        server.users.clear();
        BookshelfDB.instance = null;
        MGContentsManager.itemCache.clear();
        app = (PBApplication) RuntimeEnvironment.getApplication();
        DownloadToBookshelfTest.startWithDownloadService(app);
    }

    /** Opens the work's series screen and taps the episode's row. */
    SeriesActivity tap(String cid) throws Exception {
        Intent intent = new Intent(app, SeriesActivity.class).putExtra("KEY_WORK_ID_TOKEN", WORK);
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        int[] row = {-1};
        assertTrue(ScreenWait.until(() -> {
            for (int i = 0; i < activity.adapter.getCount(); i++) {
                if (activity.adapter.getItem(i) instanceof EpisodeItem && cid.equals(((EpisodeItem) activity.adapter.getItem(i)).contentsId)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }, 20000));
        activity.adapter.getView(row[0], null, activity.seriesList).performClick();
        return activity;
    }

    @Test
    public void medalOfTheWorkRentsAPaidEpisodeWithoutCoins() throws Exception {
        long coins = server.user(app.getDid()).total();
        SeriesActivity activity = tap("MC002");

        Intent[] started = {null};
        assertTrue(waitUntil(app, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000));
        assertEquals(MGViewerActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("IS_PPV_RENTAL_CONTENT", false));
        synchronized (server) {
            assertEquals(0L, server.user(app.getDid()).medals.get(WORK).get("amount"));
            assertEquals(coins, server.user(app.getDid()).total());
        }
    }

    @Test
    public void endedRentalIsOfferedAgain() throws Exception {
        // the device rented the episode with its medal and keeps the rental (as the end of book keeps one); it has
        // ended since
        PpvRentalRight[] rented = {null};
        app.getPpvManager().postPpvRentalRight(false, "medal-catstreet", WORK, "MC002", (code, rental) -> rented[0] = rental);
        assertTrue(waitUntil(app, () -> rented[0] != null, 10000));
        app.getMGDatabaseManager().insertPpvRentalRight("MC002", WORK, rented[0].getRightId(),
                rented[0].getRentalStartDate(), rented[0].getRentalStopDate());
        synchronized (server) {
            server.user(app.getDid()).rentals.forEach(rental -> rental.put("rental_stop_date", "2000-01-01T00:00:00+09:00"));
        }

        SeriesActivity activity = tap("MC002");
        // the user is told it has ended, and then (no medal left) the coin purchase's dialog offers it; it is not read
        String ended = activity.getString(R.string.content_rental_finished, "[Episode 2] Cat Street");
        assertTrue(ScreenWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ended.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenWait.until(() -> activity.seriesCommon.coinDialog != null, 10000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
