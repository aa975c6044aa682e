package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The authors' list, opened as the store's author links open it, shows on its first tab the server stand-in's authors of that row. */
@RunWith(RobolectricTestRunner.class)
public class AuthorsListViewActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void firstRowListsItsAuthors() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorsListViewActivity.class);
        AuthorsListViewActivity activity = Robolectric.buildActivity(AuthorsListViewActivity.class, intent).setup().get();
        // the あ row: Aoi Mori (あおい もり)
        assertTrue(ScreenWait.until(() -> {
            StoreSearchIndexAuthorListView row = activity.authorsListView.pagerAdapter.authorLists[0];
            return row.adapter != null && row.adapter.getCount() == 1;
        }, 20000));
        // and the rows' list is on screen below the row tabs, with a height
        View list = activity.authorsListView.pagerAdapter.authorLists[0].findViewById(R.id.search_list);
        assertTrue(ScreenWait.until(() -> list.isShown() && list.getHeight() > 0, 5000));
    }
}
