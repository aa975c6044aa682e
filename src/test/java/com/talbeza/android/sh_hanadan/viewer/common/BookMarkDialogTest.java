package com.talbeza.android.sh_hanadan.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * A bookmark added in BookMarkDialog from the comic viewer's menu, with its memo, shows in the list and is stored for
 * the content; choosing it takes the viewer back to the page it was added on.
 */
@RunWith(RobolectricTestRunner.class)
public class BookMarkDialogTest {

    @Test
    public void bookmarkAddedOnAPageIsStoredAndJumpsBackToThatPage() throws Exception {
        MGViewerActivity viewer = MGViewerActivityTest.openDownloadedEpisode().get();
        MGDatabaseManager db = viewer.databaseManager;
        // the third page (native index 0 of the right-bound three pages), then the menu's bookmarks
        viewer.glView.glHandler.requestPageTransition(0, true);
        MGViewerActivityTest.drawFrames(viewer.glView);
        viewer.viewManager.optionMenu.onItemSelected(new RoboMenuItem(R.id.reader_bookmark));
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);

        ActivityController<BookMarkDialog> controller = Robolectric.buildActivity(BookMarkDialog.class, request.intent).setup();
        BookMarkDialog dialog = controller.get();
        dialog.addBookmarkButton.performClick();
        BookMarkEditMemo editor = dialog.editMemoDialog;
        assertNotNull(editor);
        editor.memoEditText.setText("last scene");
        editor.saveButton.performClick();
        android.view.View row = dialog.bookmarkListView.getAdapter().getView(0, null, dialog.bookmarkListView);
        assertEquals("last scene", ((TextView) row.findViewById(R.id.dataItem01)).getText().toString());

        // elsewhere in the comic, the bookmark is chosen: the viewer goes back to its page
        viewer.glView.glHandler.requestPageTransition(2, true);
        MGViewerActivityTest.drawFrames(viewer.glView);
        dialog.bookmarkListView.performItemClick(row, 0, 0);
        Intent result = shadowOf(dialog).getResultIntent();
        controller.pause();
        viewer.onActivityResult(request.requestCode, shadowOf(dialog).getResultCode(), result);
        MGViewerActivityTest.drawFrames(viewer.glView);
        assertEquals(0, MGNativeManager.getCurrentPage());

        ArrayList<BookMarkListItem> stored = new ArrayList<>();
        db.loadBookMarks(stored, "C0001");
        assertEquals(1, stored.size());
        assertEquals("last scene", stored.get(0).description);
    }

    /** The viewer's menu opens the bookmark screen. */
    static ActivityController<BookMarkDialog> openBookmarks(MGViewerActivity viewer) {
        viewer.viewManager.optionMenu.onItemSelected(new RoboMenuItem(R.id.reader_bookmark));
        return Robolectric.buildActivity(BookMarkDialog.class, shadowOf(viewer).getNextStartedActivityForResult().intent).setup();
    }

    /** Adds a bookmark with its memo on the page, and leaves the bookmark screen with back. */
    static void addBookmark(MGViewerActivity viewer, int page, String memo) {
        viewer.glView.glHandler.requestPageTransition(page, true);
        MGViewerActivityTest.drawFrames(viewer.glView);
        ActivityController<BookMarkDialog> controller = openBookmarks(viewer);
        controller.get().addBookmarkButton.performClick();
        controller.get().editMemoDialog.memoEditText.setText(memo);
        controller.get().editMemoDialog.saveButton.performClick();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    /**
     * Two bookmarks, each added on a visit of its own to the bookmark screen, are both listed and stored when the
     * viewer opens again; deleting one leaves the other.
     */
    @Test
    public void twoBookmarksAreKeptAndDeletingOneLeavesTheOther() throws Exception {
        ActivityController<MGViewerActivity> first = MGViewerActivityTest.openDownloadedEpisode();
        addBookmark(first.get(), 2, "Pier at dusk");
        addBookmark(first.get(), 0, "");
        first.pause().stop().destroy();

        MGViewerActivity viewer = MGViewerActivityTest.open(new Intent(first.get(), MGViewerActivity.class)
                .putExtra("CONTENT_ID", "C0001")).get();
        ActivityController<BookMarkDialog> controller = openBookmarks(viewer);
        BookMarkDialog dialog = controller.get();
        assertEquals(2, dialog.listAdapter.getCount());
        ArrayList<BookMarkListItem> selected = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            BookMarkListItem item = (BookMarkListItem) dialog.listAdapter.getItem(i);
            if (item.description.equals("Pier at dusk")) {
                selected.add(item);
            }
        }
        dialog.listAdapter.setSelectedItems(selected);
        dialog.findViewById(R.id.bookmark_deletemenu_button_delete).performClick();
        assertEquals(1, dialog.listAdapter.getCount());
        dialog.onBackPressed();
        controller.pause().stop().destroy();

        ArrayList<BookMarkListItem> stored = new ArrayList<>();
        viewer.databaseManager.loadBookMarks(stored, "C0001");
        assertEquals(1, stored.size());
        assertEquals("", stored.get(0).description);
    }

    /** A bookmark deleted from its long-press menu leaves the list showing the other one. */
    @Test
    public void deletingFromTheLongPressMenuUpdatesTheList() throws Exception {
        ActivityController<MGViewerActivity> viewer = MGViewerActivityTest.openDownloadedEpisode();
        addBookmark(viewer.get(), 2, "Pier at dusk");
        addBookmark(viewer.get(), 0, "Harbour");
        BookMarkDialog dialog = openBookmarks(viewer.get()).get();
        final View row = dialog.bookmarkListView.getChildAt(0);
        dialog.onContextItemSelected(new RoboMenuItem(R.id.bookmark_contextmenu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
        // the list's next layout, as a scroll or a rotation brings it
        ListView list = dialog.bookmarkListView;
        list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
        assertEquals(1, list.getChildCount());
    }
}
