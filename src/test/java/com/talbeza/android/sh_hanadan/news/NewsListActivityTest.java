package com.talbeza.android.sh_hanadan.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_hanadan.store.ScreenWait;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;

/** The news list shows the items of the server stand-in's RSS feed. */
@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void listsTheFeedItems() throws Exception {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsPvListView view = activity.newsPvListView;
        // The feed's [article] and [get_coin] items are news; its untyped item goes to the PV list.
        assertTrue(ScreenWait.until(() -> view.adapter != null && view.adapter.getCount() == 2, 20000));
        assertEquals(2, view.listView.getAdapter().getCount());
    }
}
