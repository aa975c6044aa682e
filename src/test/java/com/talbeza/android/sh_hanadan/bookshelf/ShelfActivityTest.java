package com.talbeza.android.sh_hanadan.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItemForDBStore;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import stubserver.StoreServer;

/** The bookshelf screen: it opens on the all-books shelf, sorts it, makes a folder and deletes a book. */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {
    PBApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.startShared();
    }

    @Before
    public void setUp() throws Exception {
        app = (PBApplication) RuntimeEnvironment.getApplication();
        app.getApplicationImpl();
        ScreenWait.startSession();
        // the download target as the app's first screen settles it
        app.getMGFileManager().updateStorage(false);
        // the shelves' singleton and the contents cache outlive the app of an earlier test in this JVM
        BookshelfDB.instance = null;
        MGContentsManager.itemCache.clear();
        settle();
    }

    /**
     * A bought content put in place as its download leaves it: the list entry (its status reported from then on),
     * its purchase date, its files in the download target, its DOWNLOAD_LIST row, then the end of the download,
     * whose status change PBApplication's observer turns into a shelf entry.
     */
    void downloaded(String cid, String name, long purchased) throws Exception {
        MGPurchaseContentsManager manager = app.getMGPurchaseContentsManager();
        String entry = "[{\"content_id\":\"" + cid + "\",\"latest_versions\":{\"jpg\":100},\"name\":\"" + name
                + "\",\"cover_url\":\"https://assets.example/covers/" + cid + ".jpg\",\"price\":480,\"currency\":\"JPY\","
                + "\"android_product_id\":\"p." + cid + "\"}]";
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<>();
        manager.contentsV1Tool.parseContents2(new Gson().fromJson(entry, new TypeToken<ArrayList<Object>>() {}.getType()), 0,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), MGContentsManager.versionPattern(), items,
                new HashMap<String, MGOnlineContentsListItemForDBStore>());
        MGContentsManager.cacheItemById(items.get(0));
        manager.refreshItemStatus(items.get(0), false, true);
        manager.setContentPurchasedDate(cid, new Date(purchased));
        File dir = new File(MGFileManager.getWriteRoot(), cid);
        dir.mkdirs();
        Files.write(new File(dir, cid + "_001.jpg").toPath(), new byte[] {1});
        app.getMGDatabaseManager().saveContentsInfo(MGContentsManager.parseContentsInfoJson(("[{\"version\":\"1\",\"issues\":[{"
                + "\"content_id\":\"" + cid + "\",\"content_name\":\"" + name + "\",\"content_version\":\"1.0.0\"}]}]")
                .getBytes(StandardCharsets.UTF_8)).get(0));
        manager.onDownloadCompleted(cid);
        manager.refreshItemStatus(MGContentsManager.getOnlineItem(cid), false, true);
        assertTrue(ScreenWait.until(() -> BookshelfDB.getInstance().getAllShelf().loadAllBookIds().contains(cid), 5000));
    }

    /** The covers the shelf's grid shows, in order. */
    static List<BookGridLineView.BookItemView> covers(ShelfActivity activity) {
        ArrayList<BookGridLineView.BookItemView> covers = new ArrayList<>();
        for (int i = 0; i < activity.gridView.getChildCount(); i++) {
            if (activity.gridView.getChildAt(i) instanceof BookGridLineView) {
                LinearLayout cells = ((BookGridLineView) activity.gridView.getChildAt(i)).contentLayout;
                for (int k = 0; k < cells.getChildCount(); k++) {
                    if (cells.getChildAt(k).getVisibility() == View.VISIBLE) {
                        covers.add((BookGridLineView.BookItemView) cells.getChildAt(k).getTag());
                    }
                }
            }
        }
        return covers;
    }

    static List<String> shown(ShelfActivity activity) {
        ArrayList<String> ids = new ArrayList<>();
        for (BookGridLineView.BookItemView cover : covers(activity)) {
            ids.add(cover.contentsId);
        }
        return ids;
    }

    /**
     * Waits until the app's sign-in, contents list update and syncs have been over for a while: the shelf's menus
     * wait for them, and the list update rebuilds the contents cache.
     */
    void settle() throws InterruptedException {
        SyncManager sync = app.getSyncManager();
        int[] quiet = {0};
        assertTrue(ScreenWait.until(() -> (quiet[0] = app.getNetworkConnection().authInProgress
                || app.getMGPurchaseContentsManager().isContentsListUpdating() || sync.isSyncing(SyncConfig.SyncType.CONTENT)
                || sync.isSyncing(SyncConfig.SyncType.MAIN_SHELF) ? 0 : quiet[0] + 1) >= 5, 20000));
    }

    ShelfActivity open() throws InterruptedException {
        ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        settle();
        return activity;
    }

    ShelfActivity openWithTwoBooks() throws Exception {
        downloaded("B1", "Alpha", 1000L);
        downloaded("B2", "Beta", 5000L);
        ShelfActivity activity = open();
        // unread books stand by title
        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("B1", "B2")), 10000));
        return activity;
    }

    @Test
    public void opensOnTheAllBooksShelf() {
        ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertNotNull(activity.currentShelf);
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, activity.currentShelf.shelfType);
    }

    @Test
    public void sortMenuPutsTheLastBoughtFirst() throws Exception {
        ShelfActivity activity = openWithTwoBooks();

        shadowOf(activity).clickMenuItem(R.id.shelf_sort);
        activity.sortMenuView.listView.performItemClick(null, 1, 1);

        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("B2", "B1")), 10000));
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, activity.currentShelf.sortType);
    }

    @Test
    public void madeFolderIsListedAndKept() throws Exception {
        ShelfActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.shelf_edit);
        // the "add a shelf" row below the all-books and series shelves
        activity.shelfListView.listView.performItemClick(null, 2, 2);
        activity.editView.nameEdit.setText("Favourites");
        activity.editView.createButton.performClick();

        BookshelfListAdapter list = activity.shelfListView.adapter;
        assertEquals(1, list.getCount());
        View row = list.getView(0, null, activity.shelfListView.listView);
        assertEquals("Favourites", ((TextView) row.findViewById(R.id.shelf_name)).getText().toString());
        ArrayList<Bookshelf> kept = BookshelfDB.getInstance().getShelves();
        assertEquals(3, kept.size());
        assertEquals("Favourites", kept.get(2).title);
        assertEquals(Bookshelf.ShelfType.MY_SHELF, kept.get(2).shelfType);
    }

    @Test
    public void deletedBookLosesItsFilesAndDownloadRow() throws Exception {
        ShelfActivity activity = openWithTwoBooks();
        shadowOf(activity).clickMenuItem(R.id.shelf_function);
        // "delete books", then the book's cover, the delete button and the dialog's OK
        activity.functionMenuView.listView.performItemClick(null, 1, 1);
        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("B1", "B2")), 10000));
        covers(activity).get(0).coverView.performClick();
        activity.deleteButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("B2")), 10000));
        assertEquals(View.GONE, activity.deleteButton.getVisibility());
        assertFalse(new File(MGFileManager.getWriteRoot(), "B1").exists());
        assertNull(app.getMGDatabaseManager().getContentsInfo("B1"));
        assertFalse(app.getMGPurchaseContentsManager().downloadedContents.containsKey("B1"));
        assertTrue(new File(MGFileManager.getWriteRoot(), "B2").exists());
    }
}
