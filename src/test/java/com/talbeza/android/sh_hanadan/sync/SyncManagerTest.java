/*
 * Drives a new SyncManager with only the MAIN_SHELF target initialised, recording every
 * notification an observer gets for that type. With ShelfState.loaded set, a run reports
 * SYNC_START with RESULT_OK, then SYNC_END with RESULT_NG_BADCONDITION. The tests cover a single
 * request, a second request refused while the first is in progress, and a request made while
 * paused that runs only on resume. Queued work is run by idling the sync handler's looper and then
 * the main looper.
 */
package com.talbeza.android.sh_hanadan.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.bookshelf.ShelfState;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * SyncManager runs the main shelf target (SyncTargetMainShelf) for a MAIN_SHELF request. While the shelf
 * is being edited (ShelfState loaded) that target reports a bad condition; with no account saved it
 * stays enabled with no interval, so nothing is scheduled after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncManagerTest {

    private SyncManager syncManager;
    /**
     * An instance field, so each test starts with an empty list; notifications are kept in arrival
     * order.
     */
    private final List<SyncNotifyData> notified = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        syncManager = new SyncManager(context);
        // the managers the main shelf target keeps, set up as PBApplication does
        MGDatabaseManager databaseManager = new MGDatabaseManager(context);
        // The account manager gets the same device id passed to the target, and its database
        // manager is assigned by hand.
        MGAccountManager accountManager = new MGAccountManager(context, "DTESTSYNC1");
        accountManager.databaseManager = databaseManager;
        // Only the managers this target needs are passed, and the rest are null; it is initialised
        // again before every test.
        SyncConfig.getTarget(SyncConfig.SyncType.MAIN_SHELF).init(null, null, databaseManager, accountManager,
                null, null, null, syncManager, "DTESTSYNC1");
        // Unpaused, so a request can start; the third test sets it back to true.
        syncManager.paused = false;
        syncManager.addSyncObserver((o, arg) -> notified.add((SyncNotifyData) arg), SyncConfig.SyncType.MAIN_SHELF);
        // A static flag, reset in tearDown so later tests in the same JVM do not see a shelf being
        // edited.
        ShelfState.loaded = true;
    }

    @After
    public void tearDown() {
        ShelfState.loaded = false;
    }

    private void runSyncs() {
        // The sync handler's work runs first; idling the main looper afterwards runs anything that
        // work posted there.
        shadowOf(syncManager.getSyncHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestRunsTargetAndNotifiesStartAndEnd() {
        assertTrue(syncManager.requestSync(SyncConfig.SyncType.MAIN_SHELF));
        runSyncs();

        // Exactly two notifications: index 0 is the start and index 1 is the end.
        assertEquals(2, notified.size());
        assertEquals(SyncNotifyData.State.SYNC_START, notified.get(0).state);
        assertEquals(SyncNotifyData.Result.RESULT_OK, notified.get(0).result);
        assertEquals(SyncNotifyData.State.SYNC_END, notified.get(1).state);
        // The end reports a bad condition because ShelfState.loaded was set in setUp.
        assertEquals(SyncNotifyData.Result.RESULT_NG_BADCONDITION, notified.get(1).result);
        assertFalse(syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF));
    }

    @Test
    public void secondRequestWhileRunningIsRefused() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This task holds the sync handler until the latch is released, so the request below is
        // accepted and stays in progress while the second request is made.
        syncManager.getSyncHandler().post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(syncManager.requestSync(SyncConfig.SyncType.MAIN_SHELF));
        assertTrue(syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF));
        // The refusal is itself notified, so the list reads start at 0, RESULT_NG_ALREADY_STARTED
        // at 1 and the end at 2.
        assertFalse(syncManager.requestSync(SyncConfig.SyncType.MAIN_SHELF));
        // Released before idling, so the handler can get past the blocking task and run the queued
        // sync.
        release.countDown();
        runSyncs();

        assertEquals(3, notified.size());
        assertEquals(SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED, notified.get(1).result);
        assertEquals(SyncNotifyData.State.SYNC_END, notified.get(2).state);
    }

    @Test
    public void requestWhileSuspendedRunsOnResume() {
        syncManager.paused = true;
        // While paused, the request returns false, and idling the loopers produces no
        // notification.
        assertFalse(syncManager.requestSync(SyncConfig.SyncType.MAIN_SHELF));
        runSyncs();
        assertTrue(notified.isEmpty());

        // Resuming runs the held request, giving the usual start and end pair.
        syncManager.resume();
        runSyncs();
        assertEquals(2, notified.size());
        assertEquals(SyncNotifyData.State.SYNC_END, notified.get(1).state);
    }
}
