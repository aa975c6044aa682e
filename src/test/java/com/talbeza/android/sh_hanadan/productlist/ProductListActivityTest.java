package com.talbeza.android.sh_hanadan.productlist;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;

/** The all-lineup screen opens (its index letter's background dimmed as its layout gives it) and lists the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void opensAndListsTheCatalogue() throws Exception {
        // the app started from the launcher: the start's sign-in and its full contents list update fill the list
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(ScreenWait.until(main::isDrawerVisible, 20000));
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        assertTrue(ScreenWait.until(() -> activity.adapter != null && activity.adapter.getCount() > 0
                && activity.listView.getChildCount() > 0, 30000));
    }
}
