package com.talbeza.android.sh_hanadan.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * A bookmark added in BookMarkDialog with its memo shows in the list, and is stored for the content when the
 * dialog closes, so the viewer lists it the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class BookMarkDialogTest {

    @Test
    public void addedBookmarkIsListedAndStored() {
        PBApplication application = (PBApplication) RuntimeEnvironment.getApplication();
        MGDatabaseManager db = application.getMGDatabaseManager();
        ArrayList<BookMarkListItem> bookmarks = new ArrayList<>();
        BookMarkDialog.initData("B001", BookInfoUtils.FileMode.FILEMODE_IMG, BookInfoUtils.Category.COMMIC, bookmarks,
                new BookMarkDialog.BookMarkDialogInterface() {
                    @Override
                    public BookMarkListItem getNewBookmark() {
                        // as the comic viewer makes it for its current page
                        BookMarkListItem item = new BookMarkListItem();
                        item.contentId = "B001";
                        item.page = 12;
                        item.bookmarkDate = 1700000000123L;
                        ViewerUtil.truncateBookMarkTime(item);
                        return item;
                    }

                    @Override
                    public boolean canClose() {
                        return true;
                    }
                }, application.getMGPurchaseContentsManager(), db, application.getSyncManager());

        ActivityController<BookMarkDialog> controller = Robolectric.buildActivity(BookMarkDialog.class).setup();
        BookMarkDialog dialog = controller.get();
        dialog.addBookmarkButton.performClick();
        BookMarkEditMemo editor = dialog.editMemoDialog;
        assertNotNull(editor);
        editor.memoEditText.setText("first scene");
        editor.saveButton.performClick();

        assertEquals(1, dialog.bookmarkListView.getAdapter().getCount());
        android.view.View row = dialog.bookmarkListView.getAdapter().getView(0, null, dialog.bookmarkListView);
        assertEquals("first scene", ((TextView) row.findViewById(R.id.dataItem01)).getText().toString());

        controller.pause();
        ArrayList<BookMarkListItem> stored = new ArrayList<>();
        db.loadBookMarks(stored, "B001");
        assertEquals(1, stored.size());
        assertEquals("first scene", stored.get(0).description);
        assertEquals(12, stored.get(0).page);
        assertEquals(1700000000000L, stored.get(0).bookmarkDate);
        assertTrue(db.getBookMarkNumber("B001") > 0);
    }
}
