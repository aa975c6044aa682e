package com.talbeza.android.sh_hanadan.sync.batchdownload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StoreServer;

/**
 * The batch download: the DOWNLOAD_CONTENT_ALL sync (SyncConfig's target, set up by PBApplication) walks the
 * all-books shelf and hands what the device owns and has not downloaded yet to the download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTargetDownloadContentsTest {
    static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startShared();
    }

    @Test
    public void ownedContentOnTheShelfIsHandedToTheDownloadWhenTheBatchDownloadRuns() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MGDownloadManager downloadManager = DownloadToBookshelfTest.startWithDownloadService(app);

        // the device bought the book E0001 with coins (on another screen, earlier); the list update puts it on the
        // all-books shelf, not downloaded
        server.recordPurchase(server.user(app.getDid()), server.catalogue.content("E0001"), true);
        app.getNetworkConnection().setPeriodicUpdate(false);
        app.getNetworkConnection().syncContents(false);
        assertTrue(DownloadToBookshelfTest.waitUntil(app,
                () -> BookshelfDB.getInstance().getAllShelf().loadBooks().contains("E0001"), 30000));
        assertFalse(downloadManager.isDownloading("E0001"));

        // the batch download walks the shelf and hands the book to the download manager, which downloads it
        SyncManager sync = app.getSyncManager();
        assertTrue(sync.requestSync(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL));
        assertTrue(DownloadToBookshelfTest.waitUntil(app, () -> !sync.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL), 10000));
        assertTrue(DownloadToBookshelfTest.waitUntil(app,
                () -> app.getMGPurchaseContentsManager().downloadedContents.containsKey("E0001"), 30000));
    }
}
