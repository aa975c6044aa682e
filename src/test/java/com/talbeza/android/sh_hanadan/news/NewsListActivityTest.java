package com.talbeza.android.sh_hanadan.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.store.StoreWebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.StoreServer;

/** The news list shows the items of the server stand-in's RSS feed, and a news item opens in its web screen. */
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
    public void listsTheFeedItemsAndOpensOne() throws Exception {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        NewsPvListView view = activity.newsPvListView;
        // The feed's [article] and [get_coin] items are news; its untyped item goes to the PV list.
        assertTrue(ScreenWait.until(() -> view.adapter != null && view.adapter.getCount() == 2, 20000));
        assertEquals(2, view.listView.getAdapter().getCount());

        view.listView.performItemClick(null, 0, 0);
        StoreWebView page = (StoreWebView) view.childViews.get(0).view;
        assertTrue(ScreenWait.until(() -> "https://shop.example/articles/3".equals(
                shadowOf(page.webViewFooter.webView).getLastLoadedUrl()), 5000));
    }

    /** An opened news item's page keeps an HLS playlist link out of the web view, as its listener asks. */
    @Test
    public void openedItemDoesNotLoadAPlaylistLink() throws Exception {
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class).setup();
        WebView webView = openFirstItem(controller.get()).webViewFooter.webView;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/videos/1.m3u8"));
        controller.pause().stop().destroy();
    }

    /** A directory removal asked while another runs deletes its directory before it is reported done. */
    @Test
    public void removalAskedDuringAnotherDeletesItsDirectory() throws Exception {
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class).setup();
        NewsListActivity activity = controller.get();
        StoreWebView page = openFirstItem(activity);
        File first = new File(activity.getCacheDir(), "first");
        File second = new File(activity.getCacheDir(), "second");
        assertTrue(first.mkdirs() && second.mkdirs());
        boolean[] reported = {false};
        page.removeDirectories(new ArrayList<>(Collections.singletonList(first.getPath())), null);
        page.removeDirectories(new ArrayList<>(Collections.singletonList(second.getPath())), (o, arg) -> reported[0] = true);
        assertTrue(ScreenWait.until(() -> reported[0], 5000));
        assertFalse(second.exists());
        controller.pause().stop().destroy();
    }

    /** A volume key pressed on an opened news item keeps the item open: only the back key closes it. */
    @Test
    public void volumeKeyKeepsTheOpenedItem() throws Exception {
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class).setup();
        NewsListActivity activity = controller.get();
        NewsPvListView view = activity.newsPvListView;
        assertTrue(ScreenWait.until(() -> view.adapter != null && view.adapter.getCount() == 2, 20000));
        view.listView.performItemClick(null, 0, 0);
        assertTrue(view.hasActiveChild());

        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(view.hasActiveChild());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ScreenWait.until(() -> !view.hasActiveChild(), 5000));
        controller.pause().stop().destroy();
    }

    /** Opens the list's first item and waits until its page is shown. */
    static StoreWebView openFirstItem(NewsListActivity activity) throws Exception {
        NewsPvListView view = activity.newsPvListView;
        assertTrue(ScreenWait.until(() -> view.adapter != null && view.adapter.getCount() == 2, 20000));
        view.listView.performItemClick(null, 0, 0);
        assertTrue(ScreenWait.until(() -> MainActivity.storeViewAvailable, 5000));
        return (StoreWebView) view.childViews.get(0).view;
    }
}
