/*
 * Robolectric tests open the search top screen, wait until its keyword field is enabled, then type
 * a keyword and send the search action to the field, as the keyboard's search key would. The
 * results land in the search view's text search list, and the test checks the series title of its
 * first item.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;

/** The search top takes a keyword once its categories are in, and lists the series the keyword finds. */
@RunWith(RobolectricTestRunner.class)
public class SearchTopViewActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void keywordListsItsSeries() throws Exception {
        SearchTopViewActivity activity = Robolectric.buildActivity(SearchTopViewActivity.class).setup().get();
        StoreSearchView search = activity.searchView;
        // Waits up to 20 seconds for the field to become enabled, and types into it only after
        // that.
        assertTrue(ScreenWait.until(() -> search.searchEditText.isEnabled(), 20000));
        search.searchEditText.setText("Sakura");
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The count is polled because the list fills only after the search request answers and the
        // main looper has run.
        assertTrue(ScreenWait.until(() -> search.textSearchList.adapter.getCount() > 0, 20000));
        assertEquals("Sakura Diary", search.textSearchList.adapter.items.get(0).seriesTitle);
    }

    @Test
    public void newKeywordWhileASearchIsPendingListsItsSeries() throws Exception {
        SearchTopViewActivity activity = Robolectric.buildActivity(SearchTopViewActivity.class).setup().get();
        StoreSearchView search = activity.searchView;
        assertTrue(ScreenWait.until(() -> search.searchEditText.isEnabled(), 20000));
        search.searchEditText.setText("Sakura");
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // a second keyword before the first search's result is in
        search.searchEditText.setText("Hana");
        // The second action follows the first with no looper run between them, so the first search
        // is still outstanding; the list must end up holding Hana's series, not Sakura Diary.
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(ScreenWait.until(() -> search.textSearchList.adapter.getCount() > 0, 20000));
        assertEquals("Hana yori Dango", search.textSearchList.adapter.items.get(0).seriesTitle);
    }
}
