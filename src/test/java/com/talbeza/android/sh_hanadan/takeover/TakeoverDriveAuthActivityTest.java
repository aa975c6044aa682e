package com.talbeza.android.sh_hanadan.takeover;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The standard application has no takeover manager (PBApplicationForStandard.getTakeoverManager
 * gives null), so the Drive consent screen closes at once without reporting to anyone.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeoverDriveAuthActivityTest {

    @Test
    public void closesWithoutTakeoverManager() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        application.getApplicationImpl();
        ScreenWait.mountStorage();
        application.getMGFileManager().updateStorage(false);

        Intent intent = new Intent(application, TakeoverDriveAuthActivity.class);
        intent.putExtra("KEY_DRIVE_AUTH_INTENT", new Intent("com.google.android.gms.auth.CONSENT"));
        intent.putExtra("KEY_TAKEOVER_CODE", "TK-0001");
        TakeoverDriveAuthActivity activity = Robolectric.buildActivity(TakeoverDriveAuthActivity.class, intent).setup().get();

        assertNull(application.getTakeoverManager());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("PUBLIS").stream()
                .anyMatch(log -> log.msg.equals("TakeoverDriveAuthActivity::onCreate TakeoverManager is null")));
    }
}
