/*
 * Robolectric tests of the account takeover flow: one builds the Drive consent activity from an
 * intent carrying a consent intent and a code, and checks that it finishes and logs when the
 * application gives no takeover manager; the rest call TakeoverCodeMatchListener,
 * TakeoverManager's list load and its two server tasks directly. The server tasks run on the test
 * thread against the shared StoreServer stub, which keeps user state per device id (did). Each
 * TakeoverManager test first sets the manager's activity to a MainActivity that is built but never
 * set up.
 */
package com.talbeza.android.sh_hanadan.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.TakeoverCodeMatchListener;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StoreServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The standard application has no takeover manager (PBApplicationForStandard.getTakeoverManager
 * gives null), so the Drive consent screen closes at once without reporting to anyone.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeoverDriveAuthActivityTest {

    @Test
    public void closesWithoutTakeoverManager() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        // The result is unused; the call comes before mountStorage and updateStorage so that the
        // app's managers exist when the storage is mounted and updated.
        application.getApplicationImpl();
        ScreenWait.mountStorage();
        application.getMGFileManager().updateStorage(false);

        Intent intent = new Intent(application, TakeoverDriveAuthActivity.class);
        // The consent extra is a bare action intent.
        intent.putExtra("KEY_DRIVE_AUTH_INTENT", new Intent("com.google.android.gms.auth.CONSENT"));
        intent.putExtra("KEY_TAKEOVER_CODE", "TK-0001");
        // setup() runs create, start and resume, but the activity finishes from onCreate, as the
        // logged message shows.
        TakeoverDriveAuthActivity activity = Robolectric.buildActivity(TakeoverDriveAuthActivity.class, intent).setup().get();

        assertNull(application.getTakeoverManager());
        assertTrue(activity.isFinishing());
        // ShadowLog keeps every log line the run wrote, so the exact onCreate message can be
        // matched under the app's tag.
        assertTrue(ShadowLog.getLogsForTag("PUBLIS").stream()
                .anyMatch(log -> log.msg.equals("TakeoverDriveAuthActivity::onCreate TakeoverManager is null")));
    }

    /** A code that matches no stored entry (a mistyped one) reaches the listener as an empty list. */
    @Test
    public void unmatchedCodeGivesAnEmptyList() {
        List<List<TakeoverInfoData>> got = new ArrayList<>();
        TakeoverCodeMatchListener match = new TakeoverCodeMatchListener();
        // The typed code differs from the single stored entry's "TK-0001", so the filter keeps
        // nothing.
        match.message = "TK-0002";
        match.listener = (result, list) -> got.add(list);
        // A successful load is passed in directly, so the match runs without a manager or a
        // server.
        match.onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult.SUCCESS,
                Collections.singletonList(new TakeoverInfoData(null, null, "TK-0001", new Date())));
        // The listener is called once, and it gets the empty list rather than null.
        assertEquals(1, got.size());
        assertTrue(got.get(0).isEmpty());
    }

    /** Without the account permission the list load reports it, so the screen can send the user to the settings. */
    @Test
    public void listLoadWithoutPermissionReportsIt() {
        List<TakeoverManager.LoadTakeoverInfoResult> got = new ArrayList<>();
        TakeoverManager manager = new TakeoverManager();
        // The activity is only built, with no lifecycle calls, and serves as the manager's
        // context.
        manager.activity = Robolectric.buildActivity(MainActivity.class).get();
        // Robolectric grants no runtime permissions by default, so the load stops at the
        // permission check.
        manager.loadTakeoverInfo((result, list) -> got.add(result));
        assertEquals(Collections.singletonList(TakeoverManager.LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION), got);
    }

    /** A posted code hands the old device's state over to this device, named by its did. */
    @Test
    public void postedCodeTakesOverToThisDevice() throws Exception {
        StoreServer server = StoreServer.startShared();
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getApplicationImpl();
        StoreServer.UserState old = server.user("old-device");
        old.takeoverCode = "12345678";
        // The code is registered in the server's code table so that a post of it finds the old
        // device's state.
        server.takeoverCodes.put("12345678", old);
        TakeoverManager manager = new TakeoverManager();
        manager.activity = Robolectric.buildActivity(MainActivity.class).get();
        // The task is an inner class, so it is created on the manager instance; its manager field
        // is still set separately.
        TakeoverManager.PostTakeoverToServerTask task = manager.new PostTakeoverToServerTask();
        task.manager = manager;
        task.takeoverCode = "12345678";
        // doInBackground runs synchronously here, with no executor and no onPostExecute.
        task.doInBackground();
        // assertSame shows that the server now maps this device's did to the old device's state
        // object itself, not to a copy.
        assertSame(old, server.user(application.getDid()));
    }

    /** A new code is issued for this device, named by its did. */
    @Test
    public void newCodeIsIssuedForThisDevice() throws Exception {
        StoreServer server = StoreServer.startShared();
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getApplicationImpl();
        TakeoverManager manager = new TakeoverManager();
        manager.activity = Robolectric.buildActivity(MainActivity.class).get();
        TakeoverManager.GetTakeoverCodeFromServerTask task = manager.new GetTakeoverCodeFromServerTask();
        task.manager = manager;
        task.doInBackground();
        // The code the server stored for this did must equal the message in the task's
        // takeoverInfo.
        assertEquals(server.user(application.getDid()).takeoverCode, task.takeoverInfo.message);
    }
}
