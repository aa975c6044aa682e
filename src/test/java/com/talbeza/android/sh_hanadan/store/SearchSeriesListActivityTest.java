/*
 * Robolectric tests open the series list with a store link in the uri_tag extra whose author query
 * names Aoi Mori, and wait for the list to hold that author's two series. The second test then
 * feeds the list a failed load directly and checks that the two series already listed stay.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** A series search by author, as a store link opens it, lists that author's series. */
@RunWith(RobolectricTestRunner.class)
public class SearchSeriesListActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void authorLinkListsTheAuthorsSeries() throws Exception {
        // The author name in the link is percent-encoded, with %20 for the space.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchSeriesListActivity.class)
                .putExtra("uri_tag", "com-access-store://?author=Aoi%20Mori");
        SearchSeriesListActivity activity = Robolectric.buildActivity(SearchSeriesListActivity.class, intent).setup().get();
        // Aoi Mori writes Sakura Diary and Hana yori Dango
        assertTrue(ScreenWait.until(() -> activity.seriesListView.items.size() == 2, 20000));
    }

    @Test
    public void failedNextPageKeepsTheListedSeries() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchSeriesListActivity.class)
                .putExtra("uri_tag", "com-access-store://?author=Aoi%20Mori");
        SearchSeriesListActivity activity = Robolectric.buildActivity(SearchSeriesListActivity.class, intent).setup().get();
        assertTrue(ScreenWait.until(() -> activity.seriesListView.items.size() == 2, 20000));
        // the connection reports a failed load with no list
        activity.seriesListView.onSerialsLoaded(-1, null, 0);
        // The result is ignored: the condition never holds, so the call runs the main looper for
        // about half a second, letting any follow-up that the failed load posts run before the
        // count is checked.
        ScreenWait.until(() -> false, 500);
        assertEquals(2, activity.seriesListView.items.size());
    }
}
