package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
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
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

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
 * A free content from the server downloads into the download target: MGDownloadManager (order checked, licence
 * stored) -> MGDownloadServiceManager -> MGDownloadService (files from the server) -> the DOWNLOADING_OBSERVER notice
 * on the contents manager. The contents-list update then reads the device's contents from the server, and
 * PBApplication's observer puts the owned content on the bookshelves, where ShelfActivity shows it. (C0001, a free
 * episode, is kept off the shelves by BookshelfDB.isExcludedItem; the free wallpaper WP001 is a shelf item.)
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadToBookshelfTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    static ServiceController<MGDownloadService> service;

    /** Runs the main looper, starting the services it was asked to start, until the condition holds. */
    static boolean waitUntil(PBApplication app, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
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
    static BooleanSupplier startSettled(PBApplication app) {
        SyncManager sync = app.getSyncManager();
        int[] quiet = {0};
        return () -> (quiet[0] = app.getNetworkConnection().authInProgress || app.getMGPurchaseContentsManager()
                .isContentsListUpdating() || Arrays.stream(SyncConfig.SyncType.values()).anyMatch(sync::isSyncing)
                ? 0 : quiet[0] + 1) >= 5;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void freeContentDownloadsIntoTheDownloadTargetAndShowsOnTheBookshelf() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // the device's shared storage holds the app's external files directory, as on a device (Robolectric keeps
        // the two apart), before the app first builds its managers and settles its download target there
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        MGConnectionManager.setOffline(false);
        MGDownloadManager downloadManager = app.getMGDownloadManager();
        ScreenWait.startSession();
        // the download service, as Android creates it for the app's bind and start
        service = Robolectric.buildService(MGDownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                service.get().onBind(new Intent()));
        // the start's sign-in and first contents-list update are over
        assertTrue(waitUntil(app, startSettled(app), 20000));
        // the content's entry in the store's contents list, from the server, read as the list update reads it
        MGConnectionManager.MGResponse list = MGConnectionManager.request(
                String.format(MGConnectionManager.CONTENTS_LIST_URL_FORMAT, 1, 0) + "&CID=WP001", null, false, true, 3, 1000L);
        Map<String, Object> json = new Gson().fromJson(new String(list.body, "UTF-8"), new TypeToken<Map<String, Object>>() {}.getType());
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        app.getMGPurchaseContentsManager().contentsV1Tool.parseContents2((ArrayList<Object>) json.get("contents"), 0,
                DateUtils.contentsDateFormat, MGContentsManager.versionPattern(), items, new HashMap<String, MGOnlineContentsListItemForDBStore>());
        MGContentsManager.cacheItemById(items.get(0));

        // the download service's end report reaches the contents manager's observers, PBApplication's among them
        final ObserverNotificationInfo.DownloadingInfo[] done = new ObserverNotificationInfo.DownloadingInfo[1];
        app.getMGPurchaseContentsManager().addObserver((o, arg) -> {
            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            if (info.type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER && info.downloadingInfo.finished) {
                done[0] = info.downloadingInfo;
            }
        });
        assertTrue(downloadManager.enqueueDownloadSimple("WP001", false, null, new DownloadPlan(true, false, true), false));
        assertTrue(waitUntil(app, () -> done[0] != null, 30000));
        assertEquals(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED, done[0].notifyType);
        assertEquals(0, done[0].result);

        // every file of the licence is in the download target, and the content is recorded as downloaded
        File dir = new File(MGFileManager.getWriteRoot(), "WP001");
        assertTrue(new File(dir, "license").isFile());
        assertTrue(new File(dir, "info_1_0_0.json").isFile());
        assertTrue(new File(dir, "WP001_001.jpg").isFile());
        assertTrue(app.getMGPurchaseContentsManager().downloadedContents.containsKey("WP001"));
        assertTrue(waitUntil(app, () -> downloadManager.current == null, 5000));

        // the app asks the server for what the device owns (as after a purchase): the finished update puts the
        // content on the all-books shelf, and the bookshelf screen shows it there (a list update at the start holds
        // such syncs back for ten minutes: lifted as the app's own list.json fetch lifts it)
        app.getNetworkConnection().setPeriodicUpdate(false);
        app.getNetworkConnection().syncContents(false);
        assertTrue(waitUntil(app, () -> BookshelfDB.getInstance().getAllShelf().loadBooks().contains("WP001"), 30000));
        assertTrue(MGContentsManager.getOnlineItem("WP001").isPurchasedAndDownloaded());
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, shelf.currentShelf.shelfType);
        assertTrue(waitUntil(app, () -> shelf.currentShelf.getBookIds().contains("WP001"), 10000));
    }
}
