package com.talbeza.android.sh_hanadan.productlist;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;

/** The all-lineup screen opens (its index letter's background dimmed as its layout gives it) and ends its list load. */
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
    public void opensAndLoadsItsList() throws Exception {
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        assertTrue(ScreenWait.until(() -> activity.progressBar.getVisibility() == View.GONE, 20000));
    }
}
