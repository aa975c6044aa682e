/*
 * Opens TagListViewActivity with the group, tag and wording extras against the shared StoreServer,
 * then waits for its product list adapter to hold two rows. One test checks that the heading is
 * shown, has height and ends no lower on screen than the row list begins. The other reloads page
 * one through a proxy listener that records each call by name, and expects a success with no
 * cancellation. ScreenWait.startSession is called before each test.
 */
package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertFalse;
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

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        // Called before each test, ahead of any activity being built.
        ScreenWait.startSession();
    }

    @Test
    public void listsTheTaggedContents() throws Exception {
        // The same three extras are given in both tests, so both screens request the same tagged
        // list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagListViewActivity.class)
                .putExtra("tag_group", "store_front").putExtra("tag", "free").putExtra("wording", "Free");
        TagListViewActivity activity = Robolectric.buildActivity(TagListViewActivity.class, intent).setup().get();
        // store_front/free: C0001 and WP001
        assertTrue(ScreenWait.until(() -> activity.productListView.adapter != null
                && activity.productListView.adapter.getCount() == 2, 20000));
        // the heading stands on screen above the rows
        View heading = activity.findViewById(R.id.titleText);
        // Position and size are read after the two rows have arrived.
        View rows = activity.findViewById(R.id.productList);
        // getLocationOnScreen fills index 0 with x and index 1 with y.
        int[] headingAt = new int[2];
        int[] rowsAt = new int[2];
        heading.getLocationOnScreen(headingAt);
        rows.getLocationOnScreen(rowsAt);
        // Requiring a nonzero height keeps a collapsed heading from passing the position check
        // trivially.
        assertTrue(heading.isShown() && heading.getHeight() > 0);
        // Bottom of heading against top of rows: a heading at y 100 with height 48 needs the rows
        // to start at y 148 or lower.
        assertTrue(headingAt[1] + heading.getHeight() <= rowsAt[1]);
    }

    @Test
    public void aPageLoadIsNotToldCancelledWhenItStarts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagListViewActivity.class)
                .putExtra("tag_group", "store_front").putExtra("tag", "free").putExtra("wording", "Free");
        TagListViewActivity activity = Robolectric.buildActivity(TagListViewActivity.class, intent).setup().get();
        // The reload starts only after the screen's own first load has produced its two rows, so
        // the two loads do not overlap.
        assertTrue(ScreenWait.until(() -> activity.productListView.adapter != null
                && activity.productListView.adapter.getCount() == 2, 20000));
        // the listener's calls by name, as a reload of the first page tells them
        List<String> told = new CopyOnWriteArrayList<>();
        // The proxy implements every method of ContentsLoadingListener by appending the method's
        // name. The list is copy-on-write, so names added from a loading thread are safe to read
        // while the test polls.
        activity.productListView.loadPage(1, (ContentsListBaseView.ContentsLoadingListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ContentsListBaseView.ContentsLoadingListener.class},
                (proxy, method, args) -> {
                    told.add(method.getName());
                    return null;
                }));
        // Waiting for the success call first means the cancellation check below sees every call
        // made up to the end of the load.
        assertTrue(ScreenWait.until(() -> told.contains("onLoadSucceeded"), 20000));
        // The recorded call names form the failure message, so a failure shows the order in which
        // calls arrived.
        assertFalse(told.toString(), told.contains("onLoadCancelled"));
    }
}
