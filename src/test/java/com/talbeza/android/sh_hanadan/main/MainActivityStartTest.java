package com.talbeza.android.sh_hanadan.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import stubserver.StoreServer;

/** The app's start: PBApplication builds its managers and MainActivity opens its main screen after the splash. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    /** Starts MainActivity, waits out the splash and answers the notification permission as the user would. */
    static MainActivity startToMainScreen(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void startShowsMainScreen() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        assertNotNull(application.getMGPurchaseContentsManager());
        assertNotNull(application.getNetworkConnection());

        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));

        assertTrue(activity.isDrawerVisible());
        assertTrue(activity.findViewById(R.id.main_pager).isShown());
        assertTrue(activity.findViewById(R.id.main_header).isShown());
        assertTrue(activity.findViewById(R.id.top_page_coin_balance).isShown());
        assertTrue(activity.findViewById(R.id.main_bookshelf_button).isShown());
        assertTrue(activity.splashView == null);
    }

    /** A URI handed over by another app waits in the application until MainActivity takes it. */
    @Test
    public void launchUriFromOtherAppReachesMainActivity() {
        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("com-access-store://"));
        ToMainActivityAndOtherTranslatorActivity translator =
                Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, call).setup().get();
        Intent next = shadowOf(translator).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(MainActivity.class.getName()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).create().get();
        assertTrue("com-access-store://".equals(String.valueOf(activity.pendingUri)));
    }

    /** With nothing to go back to, the first Back only warns; the second one closes the app. */
    @Test
    public void backTwiceFinishes() {
        MainActivity activity = startToMainScreen(new Intent(Intent.ACTION_MAIN));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
