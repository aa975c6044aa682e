/*
 * Runs the contents list sync through the application's SyncManager with an account saved and the
 * favorites shelf removed, pumping loopers until a SYNC_END arrives, and expects RESULT_OK. It
 * then reads the last-sync date that run stored and resets that date to the epoch. A new
 * BookShelfSync then pulls the shelves, and the parsed response must carry the same timestamp and
 * list "favorites" as its last shelf.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.util.DateUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StoreServer;

/**
 * With an account saved, the contents list sync that SyncManager runs ends with the bookshelf and
 * contents-info sync (BookShelfSync, ContentsInfoSync) against the store server stand-in: the
 * device's shelves are pushed, and the server's timestamp is kept as the last sync date.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once, before the test uses the application's network connection.
        StoreServer.startShared();
    }

    @Test
    public void syncPushesTheShelvesAndKeepsTheServersTimestamp() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // Handler threads, unblock and resumeSync all come before the request, as the existing
        // comment describes for a screen.
        MGConnectionManager.setOffline(false);
        // what a screen's onStart/onResume does before syncing
        application.getMGPurchaseContentsManager().initHandlerThreads();
        application.getNetworkConnection().unblock();
        application.getNetworkConnection().resumeSync();
        MGDatabaseManager databaseManager = application.getMGAccountManager().databaseManager;
        // Saves an account under the app's account preference key, which is the condition the
        // class comment gives for the bookshelf sync to run.
        databaseManager.savePreferenceString(application.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), "reader@example.com");
        BookshelfDB shelves = BookshelfDB.getInstance();
        // Changes the local shelves before the sync by removing the my-shelf named "favorites".
        shelves.removeShelf(new Bookshelf(null, "favorites", "", Bookshelf.SortType.PURCHASED_DATE,
                Bookshelf.ShelfType.MY_SHELF, shelves));

        SyncManager syncManager = application.getSyncManager();
        // Only SYNC_END notifications for this type are kept, so the first entry is the run's
        // result.
        final List<SyncNotifyData> ends = new ArrayList<>();
        syncManager.addSyncObserver((o, arg) -> {
            if (((SyncNotifyData) arg).state == SyncNotifyData.State.SYNC_END) {
                ends.add((SyncNotifyData) arg);
            }
        }, SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
        assertTrue(syncManager.requestSync(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM));
        // Polls for up to 30 seconds of wall time. Each pass drains the sync looper, advances the
        // main looper by 100 ms and sleeps 20 ms of real time. If no end arrives in time, ends
        // stays empty and ends.get(0) fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (ends.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(syncManager.getSyncHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertEquals(SyncNotifyData.Result.RESULT_OK, ends.get(0).result);
        // Read before the reset below overwrites this preference; it is null if the run stored
        // nothing.
        String lastSync = databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null);
        // the server holds the pushed shelves: a pull from the start gets them, with that timestamp
        BookShelfSync sync = new BookShelfSync();
        // A new BookShelfSync, set up with the application's managers and its device id.
        sync.initialize(application.getMGPurchaseContentsManager(), databaseManager, application.getMGAccountManager(),
                application.getMGPurchaseContentsManager().deviceId, "SHXM07A", "1.2.23");
        // The epoch as the last sync date makes the pull ask for everything since the start.
        databaseManager.savePreferenceString("BOOK_SHELF_LAST_SYNC_DATE", DateUtils.DATE_FORMAT.format(new Date(0)));
        final MGConnectionManager.MGResponse[] pulled = new MGConnectionManager.MGResponse[1];
        // pulled[0] is read right after this call, so the test relies on the callback having run
        // before connectPullBookshelfData returns.
        sync.connectPullBookshelfData((succeeded, response) -> pulled[0] = response);
        BookShelfJsonTools.BookShelfJsonData data = BookShelfJsonTools.parseShelfJson(pulled[0].body, null, shelves);
        // Both sides are formatted with DateUtils.DATE_FORMAT, so the stored string and the parsed
        // timestamp compare as text.
        assertEquals(lastSync, DateUtils.DATE_FORMAT.format(data.timestamp));
        // The shelf checked is the last one in the parsed order.
        assertEquals("favorites", data.shelves.get(data.shelves.size() - 1).name);
    }
}
