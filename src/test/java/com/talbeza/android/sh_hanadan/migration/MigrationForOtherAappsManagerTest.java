/*
 * Checks that the migration scheme link opens the migration page in the app's web screen. The app
 * is started and left to settle, and a plain Activity then registers an ExtendUriAction.
 * canHandleUri must accept the link. The web screen starts only after the server has answered, so
 * the started intent is polled before its address and extras are compared.
 */
package com.talbeza.android.sh_hanadan.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.DefaultWebActivity;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The migration link of a web page: the app asks the server for the migration page and opens it in the web screen. */
@RunWith(RobolectricTestRunner.class)
public class MigrationForOtherAappsManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Test
    public void migrationLinkOpensTheServersMigrationPage() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        ScreenWait.startSession();
        // Lets the app's start-up requests finish before the link is tried, so the migration
        // request does not race them.
        assertTrue(ScreenWait.until(DownloadToBookshelfTest.startSettled(app), 20000));
        // a screen with a web page registers its extended actions, as the series screen and the viewers do
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The extended actions are registered before canHandleUri is asked about the migration
        // scheme.
        UriAction.addExtendInterface(new ExtendUriAction(activity));

        assertTrue(ExtensionSchemeUtils.canHandleUri(activity, "com-access-zebrack-migration://open"));
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait for the checks
        // below.
        assertTrue(ScreenWait.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
        assertEquals(DefaultWebActivity.class.getName(), started[0].getComponent().getClassName());
        // The page address comes from the stub server, with the device's did and the aid value
        // appended as query parameters.
        assertEquals("https://shop.example/migration?did=" + app.getDid() + "&aid=SHXM07A", started[0].getDataString());
        Bundle extra = started[0].getBundleExtra("extra");
        assertNotNull(extra);
        // All three flags must be set: the web screen uses the extension interface, fills the
        // screen and shows no footer.
        assertTrue(extra.getBoolean("useExtInterface") && extra.getBoolean("fullscreen") && extra.getBoolean("withoutFooter"));
    }
}
