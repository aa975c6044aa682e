/*
 * Starts the main screen against the shared StoreServer and waits until the pager's current page
 * is a StoreFragment whose view is a StoreTopView with at least one section added to its content
 * layout. The server is started once for the class, and before each test the device's external
 * storage is pointed at a temporary folder.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.pagerview.PagerFragment;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StoreServer;

/** The main screen's pager shows the store top in a StoreFragment, with the sections of the server stand-in's store top XML. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    /**
     * Runs once, before any test of the class builds an activity.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    /**
     * As a class rule, the folder is created before the class's tests and removed after all of
     * them, so every test shares the same storage root.
     */
    @ClassRule
    public static final TemporaryFolder storage = new TemporaryFolder();

    /** The device's shared storage, holding the app's external files directory as on a device. */
    @Before
    public void deviceStorage() {
        // The public directory and the storage root both resolve to the same folder root.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    @Test
    public void mainScreenShowsStoreTopSections() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is rechecked for up to 30000 ms, since the pager adapter and the store
        // top's sections are not in place right after setup.
        assertTrue(ScreenWait.until(() -> {
            // Returning false here, rather than reading a null adapter, keeps the wait going.
            if (activity.pagerAdapter == null) {
                return false;
            }
            PagerFragment fragment = activity.pagerAdapter.getCurrentFragment();
            // An instanceof test is also false for null, so a fragment or view that does not exist
            // yet fails the check without throwing.
            return fragment instanceof StoreFragment && fragment.mView instanceof StoreTopView
                    && ((StoreTopView) fragment.mView).contentLayout.getChildCount() > 0;
        }, 30000));
    }
}
