/*
 * Drives MGDownloadManager and MGDownloadServiceManager without a real download by setting fields
 * such as current, queue, service and lock directly to reach the state each test needs. The checks
 * cover the following: a second request for the same content is refused and a cancel removes it,
 * and a page the viewer asks for becomes the service's next file. Starting the service sends the
 * request type in an intent, and status reports reach observers and cached list items. A content
 * with no licence fails its request and frees the current slot.
 */
package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * MGDownloadManager takes a download request (one per content), and a cancel; MGDownloadServiceManager starts
 * MGDownloadService for the files and passes the service's reports to its observers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MGDownloadManagerTest {

    @Test
    public void takesRequestOncePerContentAndCancels() {
        Application app = RuntimeEnvironment.getApplication();
        MGDownloadManager dm = new MGDownloadManager(app, "did", "device");
        dm.downloadServiceManager = new MGDownloadServiceManager(app, "did", "device");
        // a request is queued behind one that is being handled
        synchronized (dm.queue) {
            // With current set under the queue lock the manager is busy, so C001 waits in the
            // queue instead of starting.
            dm.current = new MGDownloadManager.DlReqInfo("C000", false, null, new DownloadPlan(true, false, true),
                    false, false, null, null, 0);
        }
        assertTrue(dm.enqueueDownloadSimple("C001", false, null, new DownloadPlan(true, false, true), false));
        // The same content again returns false: only one request per content is taken.
        assertFalse(dm.enqueueDownloadSimple("C001", false, null, new DownloadPlan(true, false, true), false));
        assertTrue(dm.isDownloading("C001"));
        // isRunning is true here because current is set.
        assertTrue(dm.isRunning());

        // The cancel removes the queued C001 and records it, so isCanceled turns true and
        // isDownloading false.
        dm.cancelDownload("C001");
        assertTrue(dm.isCanceled("C001"));
        assertFalse(dm.isDownloading("C001"));
    }

    @Test
    public void pageStreamingViewerWaitsForIsDownloadedNext() throws Exception {
        // the service is fetching C001's files in order, the first one now; the comic viewer waits for page 4
        Application app = RuntimeEnvironment.getApplication();
        MGDownloadService service = Robolectric.buildService(MGDownloadService.class).get();
        ArrayList<MGContentsManager.MGDLFileItem> items = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Five files, C001_001 to C001_005, each with size 10.
            items.add(new MGContentsManager.MGDLFileItem(String.format("C001_%03d_large.jpg", i), 10));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The file list is serialized and then compressed for JarRequestParam; try-with-resources
        // flushes the stream before toByteArray.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(items);
        }
        JarRequestParam param = new JarRequestParam("https://assets.example/C001", CompressUtils.compress(bytes.toByteArray()),
                5, "C001", null, "C001", 1, false, true, 0, 50, false);
        param.installed = true;
        // JarDownloader is an inner class, so it is made from the service instance; the param
        // queued on it is what the wide-pane request reaches.
        service.jarDownloader = service.new JarDownloader();
        service.jarDownloader.queue.add(param);
        MGDownloadManager dm = new MGDownloadManager(app, "did", "device");
        dm.downloadServiceManager = new MGDownloadServiceManager(app, "did", "device");
        // With the service's binder set, the manager talks to this service instead of starting
        // one.
        dm.downloadServiceManager.service = service.binder;

        // The viewer asks for page 4 by its path under the content directory.
        dm.notifyWidePane("C001", "C001/C001_004_large.jpg");
        // When the current part finishes, the next file is page 4 rather than page 2, so the
        // request jumped ahead of the others.
        param.onPartDownloaded();
        assertEquals("C001_004_large.jpg", param.fileName);
    }

    @Test
    public void serviceManagerStartsServiceAndReportsFinish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MGDownloadServiceManager sm = new MGDownloadServiceManager(app, "did", "device");
        // Request type 3 travels as the REQUEST_TYPE extra; Robolectric records the intent instead
        // of running the service.
        sm.startDownloadService(3, "C001", false, false);
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MGDownloadService.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("REQUEST_TYPE", 0));

        final ObserverNotificationInfo[] seen = new ObserverNotificationInfo[1];
        sm.addObserver((o, arg) -> seen[0] = (ObserverNotificationInfo) arg);
        // The list and current download are set under the manager's lock so that C001 looks like a
        // running download.
        synchronized (sm.lock) {
            sm.downloadList.add("C001");
            sm.currentDownload = "C001";
        }
        // Status 0 counts as finished: observers get DOWNLOADED with progress 100, and the current
        // download and list entry are cleared.
        sm.onDownloadStatus("C001", 0, "C001");
        assertEquals(ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED,
                seen[0].downloadingInfo.notifyType);
        assertEquals(100, seen[0].downloadingInfo.progress);
        assertEquals(null, sm.currentDownload);
        assertFalse(sm.isDownloading("C001"));

        // the service's progress moves a content waiting for its download notice to downloading, with that progress;
        // a canceled download takes it back to not bought
        MGOnlineContentsListItem item = new ContentsListItemTest().parse(new MGDatabaseManager(app), new java.util.HashMap<>());
        // Caching by id lets the service manager's callbacks find the item from the id alone.
        MGContentsManager.cacheItemById(item);
        item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
        // A waiting item moves to downloading and takes the progress of 40.
        sm.callback.removeDownload("C100", 40);
        assertEquals(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING, item.getContentsStatus());
        assertEquals(40, item.getProgress());
        // Status -7 with no current id puts the item back to not bought and not downloaded.
        sm.onDownloadStatus("C100", -7, null);
        assertEquals(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED, item.getContentsStatus());
    }

    /** A content with no licence ends its request: its listener hears the failure and the download queue moves on. */
    @Test
    public void requestWithoutLicenceEndsAndQueueMovesOn() {
        // Loads the mgv native library before the manager code below runs.
        System.loadLibrary("mgv");
        Application app = RuntimeEnvironment.getApplication();
        MGDownloadManager dm = new MGDownloadManager(app, "did", "device");
        MGDownloadServiceManager sm = new MGDownloadServiceManager(app, "did", "device");
        dm.downloadServiceManager = sm;
        // The two managers point at each other, so the failure goes back through downloadManager.
        sm.downloadManager = dm;
        sm.purchaseContentsManager = new MGPurchaseContentsManager(app, "did", "device");
        sm.service = Robolectric.buildService(MGDownloadService.class).get().binder;
        // Starts at 1, so a different value proves the listener ran.
        final int[] heard = {1};
        MGDownloadManager.DlReqInfo info = new MGDownloadManager.DlReqInfo("C404", false,
                (type, errorCode, contentsId, item, subContents) -> {
                    heard[0] = errorCode;
                    return true;
                }, new DownloadPlan(true, false, true), false, false, null, null, 0);
        synchronized (dm.queue) {
            dm.current = info;
        }
        synchronized (sm.lock) {
            // The request is queued as pending, so flushPendingRequests handles it now on the test
            // thread.
            sm.pendingRequests.add(info);
        }
        sm.flushPendingRequests();
        // C404 has no licence: the listener hears -4, and current is cleared so the queue can move
        // on.
        assertEquals(-4, heard[0]);
        assertEquals(null, dm.current);
    }
}
