package com.talbeza.android.sh_hanadan.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_hanadan.store.ScreenWait;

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

    @Test
    public void listsTheFeedItems() throws Exception {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsPvListView view = activity.newsPvListView;
        assertTrue(ScreenWait.until(() -> view.adapter != null && view.adapter.getCount() == 3, 20000));
        assertEquals(3, view.listView.getAdapter().getCount());
    }
}
