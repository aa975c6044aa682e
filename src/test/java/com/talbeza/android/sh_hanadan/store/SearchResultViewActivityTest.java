/*
 * Robolectric tests open the search results screen with one word given as both the search and
 * wording extras, then poll the screen's text search list through ScreenWait. One word matches a
 * series in the StoreServer's data and must list it first; the other matches nothing and must
 * leave the list empty with its error view visible.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The search results screen for a word finds the matching series, and shows the no-result message for a word that matches nothing. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultViewActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static SearchResultViewActivity open(String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultViewActivity.class)
                .putExtra("search", word).putExtra("wording", word);
        return Robolectric.buildActivity(SearchResultViewActivity.class, intent).setup().get();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void wordFindsItsSeries() throws Exception {
        SearchResultViewActivity activity = open("Sakura");
        StoreTextSearchListView list = activity.searchResultView.textSearchList;
        assertTrue(ScreenWait.until(() -> list.adapter.getCount() > 0, 20000));
        assertEquals("Sakura Diary", list.adapter.items.get(0).seriesTitle);
    }

    @Test
    public void wordMatchingNothingShowsNoResult() throws Exception {
        SearchResultViewActivity activity = open("zzzqqq");
        StoreTextSearchListView list = activity.searchResultView.textSearchList;
        // The null check lets polling start before the error view exists; the count check after it
        // confirms that no rows came along with the message.
        assertTrue(ScreenWait.until(() -> list.errorView != null && list.errorView.getVisibility() == View.VISIBLE, 20000));
        assertEquals(0, list.adapter.getCount());
    }
}
