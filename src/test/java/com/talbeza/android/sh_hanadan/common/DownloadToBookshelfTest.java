package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivity;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfActivityTest;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talbeza.android.util.DateUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

/**
 * A bought content from the server downloads into the download target: MGDownloadManager (order checked, licence
 * stored) -> MGDownloadServiceManager -> MGDownloadService (files from the server) -> the DOWNLOADING_OBSERVER notice
 * on the contents manager. The contents-list update then reads the device's contents from the server, and
 * PBApplication's observer puts the owned content on the bookshelves, where ShelfActivity shows it, its licence still
 * loading. (A free content's licence is its acquisition, which the server records at price 0: it stands there too.)
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadToBookshelfTest {

    static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    public static ServiceController<MGDownloadService> service;

    /** Runs the main looper, starting the services it was asked to start, until the condition holds. */
    public static boolean waitUntil(PBApplication app, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MGDownloadService.class.getName().equals(started.getComponent().getClassName())) {
                    service.withIntent(started).startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Holds once the start's sign-in, its contents-list update and the syncs have been over for five checks in a row
     * (whether the sign-in runs at all depends on which of it and the first sync comes first).
     */
    public static BooleanSupplier startSettled(PBApplication app) {
        SyncManager sync = app.getSyncManager();
        int[] quiet = {0};
        return () -> (quiet[0] = app.getNetworkConnection().authInProgress || app.getMGPurchaseContentsManager()
                .isContentsListUpdating() || Arrays.stream(SyncConfig.SyncType.values()).anyMatch(sync::isSyncing)
                ? 0 : quiet[0] + 1) >= 5;
    }

    /**
     * The app with its download service bound and its start settled, its download target in shared storage and room
     * on its data partition.
     */
    public static MGDownloadManager startWithDownloadService(PBApplication app) throws InterruptedException {
        // the device's shared storage holds the app's external files directory, as on a device (Robolectric keeps
        // the two apart), before the app first builds its managers and settles its download target there
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // and its data partition has room (for the reader's fonts and work copies)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        MGConnectionManager.setOffline(false);
        MGDownloadManager downloadManager = app.getMGDownloadManager();
        ScreenWait.startSession();
        // the download service, as Android creates it for the app's bind and start
        service = Robolectric.buildService(MGDownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                service.get().onBind(new Intent()));
        // the start's sign-in and first contents-list update are over
        assertTrue(waitUntil(app, startSettled(app), 20000));
        return downloadManager;
    }

    /** The content's entry in the store's contents list, from the server, read as the list update reads it. */
    @SuppressWarnings("unchecked")
    public static MGOnlineContentsListItem cacheContent(PBApplication app, String cid) throws Exception {
        MGConnectionManager.MGResponse list = MGConnectionManager.request(
                String.format(MGConnectionManager.CONTENTS_LIST_URL_FORMAT, 1, 0) + "&CID=" + cid, null, false, true, 3, 1000L);
        Map<String, Object> json = new Gson().fromJson(new String(list.body, "UTF-8"), new TypeToken<Map<String, Object>>() {}.getType());
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        app.getMGPurchaseContentsManager().contentsV1Tool.parseContents((ArrayList<Object>) json.get("contents"), 0,
                DateUtils.contentsDateFormat, MGContentsManager.versionPattern(), items, new HashMap<String, MGOnlineContentsListItemForDBStore>());
        MGContentsManager.cacheItemById(items.get(0));
        return items.get(0);
    }

    /** Asks for the content's download and waits for the download service's end report. */
    public static ObserverNotificationInfo.DownloadingInfo download(PBApplication app, MGDownloadManager downloadManager, String cid)
            throws InterruptedException {
        // the download service's end report reaches the contents manager's observers, PBApplication's among them
        final ObserverNotificationInfo.DownloadingInfo[] done = new ObserverNotificationInfo.DownloadingInfo[1];
        app.getMGPurchaseContentsManager().addObserver((o, arg) -> {
            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            if (info.type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER && info.downloadingInfo.finished) {
                done[0] = info.downloadingInfo;
            }
        });
        assertTrue(downloadManager.enqueueDownloadSimple(cid, false, null, new DownloadPlan(true, false, true), false));
        assertTrue(waitUntil(app, () -> done[0] != null, 30000));
        return done[0];
    }

    /** Runs the app's owned-list update (as after a purchase) and waits for its end. */
    public static void updateOwnedList(PBApplication app) throws InterruptedException {
        final boolean[] listed = {false};
        app.getNetworkConnection().addObserver((o, arg) -> listed[0] |= ((ObserverNotificationInfo) arg).networkConnectionInfo.notifyType
                == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT && ((ObserverNotificationInfo) arg).networkConnectionInfo.succeeded);
        // a list update at the start holds such syncs back for ten minutes: lifted as the app's own list.json fetch lifts it
        app.getNetworkConnection().setPeriodicUpdate(false);
        app.getNetworkConnection().syncContents(false);
        assertTrue(waitUntil(app, () -> listed[0], 30000));
    }

    /**
     * The contents downloaded from the server one after another as the app downloads them, with its download service
     * and start settled first; contents bought first (as with coins) then stand on the all-books shelf.
     */
    public static PBApplication downloadFromServer(boolean bought, String... cids) throws Exception {
        StoreServer server = StoreServer.startShared();
        // the shelves' singleton, the contents cache and the server's record of the device (its purchases, shelves)
        // outlive the app of an earlier test in this JVM: each test's device is a new one
        server.users.clear();
        BookshelfDB.instance = null;
        MGContentsManager.itemCache.clear();
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGDownloadManager downloadManager = startWithDownloadService(app);
        // the download target settled again: an app of an earlier test in this JVM left its own behind
        assertEquals(MGFileManager.StorageUpdateResult.OK, app.getMGFileManager().updateStorage(true));
        for (String cid : cids) {
            if (bought) {
                // purchase dates are kept to the second: each purchase comes after the last
                Thread.sleep(1000);
                server.recordPurchase(server.user(app.getDid()), server.catalogue.content(cid), true);
            }
            cacheContent(app, cid);
            assertEquals(0, download(app, downloadManager, cid).result);
            assertTrue(waitUntil(app, () -> downloadManager.current == null, 5000));
        }
        if (bought) {
            updateOwnedList(app);
            assertTrue(waitUntil(app, () -> BookshelfDB.getInstance().getAllShelf().loadBooks().containsAll(Arrays.asList(cids)), 30000));
        }
        return app;
    }

    @Test
    public void boughtContentDownloadsIntoTheDownloadTargetShowsOnTheBookshelfAndStaysReadable() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        MGDownloadManager downloadManager = startWithDownloadService(app);
        // the device has just bought the book E0001 with coins; the app's contents list does not know it yet
        server.recordPurchase(server.user(app.getDid()), server.catalogue.content("E0001"), true);
        cacheContent(app, "E0001");

        ObserverNotificationInfo.DownloadingInfo done = download(app, downloadManager, "E0001");
        assertEquals(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED, done.notifyType);
        assertEquals(0, done.result);

        // the file of the licence is in the download target, and the content is recorded as downloaded
        File dir = new File(MGFileManager.getWriteRoot(), "E0001");
        assertTrue(new File(dir, "license").isFile());
        assertTrue(new File(dir, "E0001.epub.enc").isFile());
        assertTrue(app.getMGPurchaseContentsManager().downloadedContents.containsKey("E0001"));
        assertTrue(waitUntil(app, () -> downloadManager.current == null, 5000));

        // the app asks the server for what the device owns: the finished update puts the content on the all-books
        // shelf, the bookshelf screen shows it there, and its licence still loads
        updateOwnedList(app);
        assertTrue(waitUntil(app, () -> BookshelfDB.getInstance().getAllShelf().loadBooks().contains("E0001"), 30000));
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, shelf.currentShelf.shelfType);
        assertTrue(waitUntil(app, () -> shelf.currentShelf.getBookIds().contains("E0001"), 10000));
        assertNotNull(app.getMGPurchaseContentsManager().loadLicense("E0001", MGContentsManager.LoadLicenseSortMode.NONE));
    }

    /**
     * A book bought on the server after the app started: the owned-list update puts it on the shelf, not downloaded,
     * and the shelf's read tap downloads it by its own licence (it has no PPV purchase record); the next tap opens it.
     */
    @Test
    public void contentBoughtAfterTheStartDownloadsAndOpensFromTheShelf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PBApplication app = downloadFromServer(false);
        server.recordPurchase(server.user(app.getDid()), server.catalogue.content("E0001"), true);
        updateOwnedList(app);

        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertTrue(waitUntil(app, () -> ShelfActivityTest.shown(shelf).contains("E0001"), 10000));
        ShelfActivityTest.covers(shelf).get(ShelfActivityTest.shown(shelf).indexOf("E0001")).coverView.performClick();
        assertTrue(waitUntil(app, () -> app.getMGPurchaseContentsManager().downloadedContents.containsKey("E0001"), 30000));
        assertEquals(ReaderActivity.class.getName(), ShelfActivityTest.tapOnShelf("E0001").getComponent().getClassName());
    }

    /** A free content acquired by its licence and downloaded stays downloaded after the contents-list update, on the shelf. */
    @Test
    public void freeContentStaysDownloadedAfterTheListUpdate() throws Exception {
        PBApplication app = downloadFromServer(false, "WP001");
        updateOwnedList(app);
        assertTrue(waitUntil(app, () -> BookshelfDB.getInstance().getAllShelf().loadBooks().contains("WP001"), 30000));
        assertTrue(new File(MGFileManager.getWriteRoot(), "WP001/WP001_001_large.enc").isFile());
        assertTrue(MGContentsManager.getOnlineItem("WP001").isPurchasedAndDownloaded());
    }
}
