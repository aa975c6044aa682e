package com.talbeza.android.sh_hanadan.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.DownloadToBookshelfTest;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.store.ScreenWait;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bookshelf screen with books bought and downloaded from the server: it opens on the all-books shelf, sorts it,
 * makes a folder and deletes a book.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {
    PBApplication app;

    @Before
    public void setUp() {
        app = (PBApplication) RuntimeEnvironment.getApplication();
    }

    /** The covers the shelf's grid shows, in order. */
    public static List<BookGridLineView.BookItemView> covers(ShelfActivity activity) {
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

    public static List<String> shown(ShelfActivity activity) {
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

    /** The app started as for a download, with nothing downloaded. */
    ShelfActivity openEmpty() throws Exception {
        DownloadToBookshelfTest.downloadFromServer(false);
        return open();
    }

    /** The comic volume V0001, then the book E0001, bought and downloaded from the server. */
    ShelfActivity openWithTwoBooks() throws Exception {
        DownloadToBookshelfTest.downloadFromServer(true, "V0001", "E0001");
        ShelfActivity activity = open();
        // unread books stand by title
        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("V0001", "E0001")), 10000));
        return activity;
    }

    /**
     * Opens the bookshelf, taps the book's cover (the read tap) and gives the viewer's start that follows. The reader's
     * font prompt is answered with its install button (the negative one).
     */
    public static Intent tapOnShelf(String cid) throws Exception {
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertTrue(ScreenWait.until(() -> shown(shelf).contains(cid), 10000));
        covers(shelf).get(shown(shelf).indexOf(cid)).coverView.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()
                && shelf.getString(R.string.dnfontdialog_text).contentEquals(shadowOf(prompt).getMessage())) {
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        Intent[] started = {null};
        ScreenWait.until(() -> (started[0] = shadowOf(shelf).getNextStartedActivity()) != null, 15000);
        assertNotNull(started[0]);
        // the second in which the app starts no other viewer (StoreUtils.startViewerStreaming) is over
        assertTrue(ScreenWait.until(() -> !StoreUtils.isViewerStarting(), 5000));
        return started[0];
    }

    @Test
    public void opensOnTheAllBooksShelf() throws Exception {
        ShelfActivity activity = openEmpty();
        assertNotNull(activity.currentShelf);
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, activity.currentShelf.shelfType);
    }

    /** The on-screen menu button opens the shelf's menu with its items, as the menu key does, and closes it again. */
    @Test
    public void menuButtonOpensAndClosesTheMenu() throws Exception {
        ShelfActivity activity = openEmpty();
        activity.menuButton.performClick();
        assertTrue(activity.isOptionMenuShown());
        assertTrue(activity.optionMenu.getChildCount() > 0);
        activity.menuButton.performClick();
        assertFalse(activity.isOptionMenuShown());
    }

    /** Both books' covers load into the grid at the size the shelf lays out, and no cell is checked outside selection. */
    @Test
    public void gridLoadsEveryCover() throws Exception {
        ShelfActivity activity = openWithTwoBooks();
        BookGridAdapter grid = activity.gridAdapter;
        assertTrue(ScreenWait.until(() -> grid.coverCache.getBitmap("V0001") != null
                && grid.coverCache.getBitmap("E0001") != null, 10000));
        assertEquals(grid.targetHeight, grid.coverCache.getBitmap("E0001").getHeight());
        assertEquals(View.GONE, covers(activity).get(0).findViewById(R.id.check_icon).getVisibility());
    }

    @Test
    public void sortMenuPutsTheLastBoughtFirst() throws Exception {
        ShelfActivity activity = openWithTwoBooks();

        shadowOf(activity).clickMenuItem(R.id.shelf_sort);
        activity.sortMenuView.listView.performItemClick(null, 1, 1);

        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("E0001", "V0001")), 10000));
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, activity.currentShelf.sortType);
    }

    @Test
    public void madeFolderIsListedAndKept() throws Exception {
        ShelfActivity activity = openEmpty();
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
    public void folderNameOfOneSpaceIsRefused() throws Exception {
        ShelfActivity activity = openEmpty();
        shadowOf(activity).clickMenuItem(R.id.shelf_edit);
        activity.shelfListView.listView.performItemClick(null, 2, 2);
        activity.editView.nameEdit.setText(" ");
        activity.editView.createButton.performClick();

        assertEquals(activity.getString(R.string.shelf_msg_no_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.shelfListView.adapter.getCount());
        assertEquals(2, BookshelfDB.getInstance().getShelves().size());
    }

    @Test
    public void deletedBookLosesItsFilesAndDownloadRow() throws Exception {
        ShelfActivity activity = openWithTwoBooks();
        shadowOf(activity).clickMenuItem(R.id.shelf_function);
        // "delete books", then the book's cover, the delete button and the dialog's OK
        activity.functionMenuView.listView.performItemClick(null, 1, 1);
        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("V0001", "E0001")), 10000));
        covers(activity).get(0).coverView.performClick();
        activity.deleteButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(ScreenWait.until(() -> !new File(MGFileManager.getWriteRoot(), "V0001").exists(), 10000));
        assertEquals(View.GONE, activity.deleteButton.getVisibility());
        assertNull(app.getMGDatabaseManager().getContentsInfo("V0001"));
        assertFalse(app.getMGPurchaseContentsManager().downloadedContents.containsKey("V0001"));
        assertTrue(new File(MGFileManager.getWriteRoot(), "E0001").exists());
        // bought, it stays on the shelf, to download again
        assertTrue(ScreenWait.until(() -> shown(activity).equals(Arrays.asList("V0001", "E0001")), 10000));
    }
}
