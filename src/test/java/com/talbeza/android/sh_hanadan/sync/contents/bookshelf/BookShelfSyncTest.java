package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager$UpdateContentsListExecutor$3;
import com.talbeza.android.util.DateUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StoreServer;

/**
 * With an account saved, the contents list sync that SyncManager runs ends with the bookshelf and
 * contents-info sync (BookShelfSync, ContentsInfoSync) against the store server stand-in: the
 * device's shelves are pushed, pulled back and the sync date kept.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void syncPushesTheShelvesAndKeepsTheServersTimestamp() throws Exception {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        MGConnectionManager.setOffline(false);
        MGDatabaseManager databaseManager = application.getMGAccountManager().databaseManager;
        databaseManager.savePreferenceString(application.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), "reader@example.com");
        BookshelfDB shelves = BookshelfDB.getInstance();
        shelves.removeShelf(new Bookshelf(null, "favorites", "", Bookshelf.SortType.PURCHASED_DATE,
                Bookshelf.ShelfType.MY_SHELF, shelves));

        // the step the contents list sync ends with (UpdateContentsListExecutor's message 5): the
        // bookshelf sync, then the contents-info sync, their result posted to the main looper
        MGPurchaseContentsManager manager = application.getMGPurchaseContentsManager();
        final List<MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result> results = new ArrayList<>();
        MGPurchaseContentsManager.UpdateContentsListExecutor executor = manager.new UpdateContentsListExecutor(null, null, new Object());
        executor.init(manager, application.getMGDatabaseManager(), application.getMGFileManager(), null,
                application.getMGAccountManager());
        manager.contentsSyncResultListener = (result, response) -> results.add(result);
        new MGPurchaseContentsManager$UpdateContentsListExecutor$3(executor).run();
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK, results.get(0));
        String lastSync = databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null);
        assertNotNull(lastSync);
        // the server holds the pushed shelves: another pull from the device gets them
        BookShelfSync sync = new BookShelfSync();
        sync.initialize(application.getMGPurchaseContentsManager(), databaseManager, application.getMGAccountManager(),
                application.getMGPurchaseContentsManager().deviceId, "SHXM07A", "1.2.23");
        databaseManager.savePreferenceString("BOOK_SHELF_LAST_SYNC_DATE", DateUtils.DATE_FORMAT.format(new Date(0)));
        final MGConnectionManager.MGResponse[] pulled = new MGConnectionManager.MGResponse[1];
        sync.connectPullBookshelfData2((succeeded, response) -> pulled[0] = response);
        BookShelfJsonTools.BookShelfJsonData data = BookShelfJsonTools.parseShelfJson(pulled[0].body, null, shelves);
        assertEquals(lastSync, DateUtils.DATE_FORMAT.format(data.timestamp));
        assertEquals("favorites", data.shelves.get(data.shelves.size() - 1).name);
    }
}
