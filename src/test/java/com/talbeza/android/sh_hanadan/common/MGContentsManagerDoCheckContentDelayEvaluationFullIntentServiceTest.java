package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.StoreUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

/**
 * Reading a comic whose download is not complete: the price button opens the streaming viewer on the pages there
 * are (the delay evaluation's first check), and the service it starts evaluates the content in full and fetches the
 * pages still missing from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MGContentsManagerDoCheckContentDelayEvaluationFullIntentServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    /** Runs the main looper and the services the app starts (the download service, the evaluation service). */
    static boolean runUntil(PBApplication app, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (name.equals(MGDownloadService.class.getName())) {
                    DownloadToBookshelfTest.service.withIntent(started).startCommand(0, 1);
                } else if (name.equals(MGContentsManagerDoCheckContentDelayEvaluationFullIntentService.class.getName())) {
                    final Intent intent = started;
                    final MGContentsManagerDoCheckContentDelayEvaluationFullIntentService service = Robolectric
                            .buildIntentService(MGContentsManagerDoCheckContentDelayEvaluationFullIntentService.class, intent).create().get();
                    new Thread(() -> service.onHandleIntent(intent)).start();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void missingPagesAreFetchedAfterTheViewerOpens() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // shared storage mounted and holding the app's files directory, as on a device, the download service bound
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadToBookshelfTest.startWithDownloadService(app);
        MGPurchaseContentsManager manager = app.getMGPurchaseContentsManager();
        // the free comic C0001 from the store's list, downloaded once; then its last page goes missing
        MGOnlineContentsListItem item = DownloadToBookshelfTest.cacheContent(app, "C0001");
        app.getMGDownloadManager().enqueueDownloadSimple("C0001", false, null, new DownloadPlan(true, false, true), false);
        assertTrue(runUntil(app, () -> manager.downloadedContents.containsKey("C0001") && manager.downloadManager.current == null));
        File lastPage = new File(new File(MGFileManager.getWriteRoot(), "C0001"), "C0001_003_large.jpg");
        assertTrue(lastPage.delete());

        // the price button of a content waiting for its download, as the episode screen presses it
        item.setContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(StoreUtils.handlePriceButton(activity, item, manager, app.getMGDatabaseManager(), app.getSyncManager(),
                (type, errorCode, contentsId, lightItem, subContents) -> true, new DownloadPlan(true, false, true, false),
                false, true, app.getMGFileManager(), null, true, true, null, MGPurchaseContentsManager.PurchaseProcess.NONE));
        assertEquals("com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(lastPage.exists());

        assertTrue(runUntil(app, () -> lastPage.isFile() && !manager.isDelayEvaluationPending("C0001")));
    }
}
