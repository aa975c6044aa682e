/*
 * Menu action that moves the current shelf to free ordering. It sorts the books and writes the
 * bookIds back with updateBooks. It then sets sortType to NONE and passes the shelf to
 * bookshelfDb.removeShelf. Finally it clears the search field of the visible view and enters view
 * mode 3.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.view.View;

public class ShelfActivityFreeSortAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityFreeSortAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        activity.currentShelf.sortBooks();
        Bookshelf bookshelf = activity.currentShelf;
        bookshelf.updateBooks(bookshelf.shelfBookInfoArray.bookIds);
        bookshelf.sortType = Bookshelf.SortType.NONE;
        activity.bookshelfDb.removeShelf(bookshelf);
        // Only the field belonging to the visible view is cleared: the grid field when gridView is
        // visible, otherwise the list field.
        if (activity.gridView.getVisibility() == View.VISIBLE) {
            activity.gridSearchField.setText("");
        } else {
            activity.listSearchField.setText("");
        }
        activity.setViewMode(3);
        return true;
    }
}
