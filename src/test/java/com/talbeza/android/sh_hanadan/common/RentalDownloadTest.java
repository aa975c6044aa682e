package com.talbeza.android.sh_hanadan.common;

import static com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StoreServer;

/**
 * An episode rented with coins downloads by its rental: SeriesCommon stores the rental and gives the content its
 * start date as purchase date, so LicenseAcquirer fetches the rental's licence (MGDownloadManager passes the rental
 * id stored for it), which the app reads in the wrapped form of a content with purchase info. (An episode stays off
 * the shelves: BookshelfDB.isExcludedItem.) Once the rental has ended, the content counts as expired
 * (MGDatabaseManager reads its stop date into ContentsInfo.isExpired): the check before it opens asks for its licence
 * again, and the server's refusal is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RentalDownloadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void rentedEpisodeDownloadsByItsRentalAndStaysReadableAfterTheOwnedListUpdate() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGDownloadManager downloadManager = DownloadToBookshelfTest.startWithDownloadService(app);
        MGOnlineContentsListItem item = DownloadToBookshelfTest.cacheContent(app, "C0002");

        // the rental bought with coins and stored with its dates, as SeriesCommon does before it opens the viewer
        final PpvRentalRight[] rented = new PpvRentalRight[1];
        app.getPpvManager().postPpvRentalRight(true, "30", "w0001", "C0002", (code, rental) -> rented[0] = rental);
        assertTrue(waitUntil(app, () -> rented[0] != null, 10000));
        app.getMGDatabaseManager().insertPpvRentalRight("C0002", "w0001", rented[0].getRightId(),
                rented[0].getRentalStartDate(), rented[0].getRentalStopDate());
        app.getMGPurchaseContentsManager().updatePurchaseDate(item, rented[0].getRentalStartDate());

        assertEquals(0, DownloadToBookshelfTest.download(app, downloadManager, "C0002").result);

        // the rental is the content's purchase record: its licence loads in the wrapped form
        assertTrue(MGContentsManager.hasPurchaseInfo("C0002"));
        assertNotNull(app.getMGPurchaseContentsManager().loadLicense("C0002", MGContentsManager.LoadLicenseSortMode.NONE));

        // the rental ends (on the server and in the stored rental): the check before it opens asks for its licence
        // again, which the server refuses, and the user is told
        String ended = "2000-01-01T00:00:00+09:00";
        StoreServer server = StoreServer.startShared();
        synchronized (server) {
            server.user(app.getDid()).rentals.forEach(rental -> rental.put("rental_stop_date", ended));
        }
        MGDatabaseManager db = app.getMGDatabaseManager();
        db.acquireDatabase();
        db.getWritableDatabase().execSQL("UPDATE RENTAL_OF_CONTENTS_LIST_USING_COIN SET RENTAL_STOP_DATE = ? WHERE CID = ?",
                new Object[]{ended, "C0002"});
        db.releaseDatabase();
        assertTrue(app.getMGPurchaseContentsManager().checkContentsWithDelayEvaluation(item, false, false, null,
                new DownloadPlan(false, false, false), false, null, false));
        String refused = app.getString(R.string.MGV_DLG_MSG_DOWNLOADFAILED_DAILYCONTENT);
        assertTrue(waitUntil(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000));
    }
}
