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

/** A tag's list, opened as the store's tag links open it, lists the contents the server stand-in tags with it. */
@RunWith(RobolectricTestRunner.class)
public class TagListViewActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void startSession() {
        ScreenWait.startSession();
    }

    @Test
    public void listsTheTaggedContents() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagListViewActivity.class)
                .putExtra("tag_group", "store_front").putExtra("tag", "free").putExtra("wording", "Free");
        TagListViewActivity activity = Robolectric.buildActivity(TagListViewActivity.class, intent).setup().get();
        // store_front/free: C0001 and WP001
        assertTrue(ScreenWait.until(() -> activity.productListView.adapter != null
                && activity.productListView.adapter.getCount() == 2, 20000));
        // the heading stands on screen above the rows
        View heading = activity.findViewById(R.id.titleText);
        View rows = activity.findViewById(R.id.productList);
        int[] headingAt = new int[2];
        int[] rowsAt = new int[2];
        heading.getLocationOnScreen(headingAt);
        rows.getLocationOnScreen(rowsAt);
        assertTrue(heading.isShown() && heading.getHeight() > 0);
        assertTrue(headingAt[1] + heading.getHeight() <= rowsAt[1]);
    }
}
