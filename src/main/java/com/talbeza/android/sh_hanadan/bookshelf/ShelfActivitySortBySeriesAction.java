/*
 * Menu action that sets the current shelf's sortType to SERIES and passes the shelf to
 * bookshelfDb.removeShelf. Books, search text and view mode are left unchanged.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivitySortBySeriesAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivitySortBySeriesAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        Bookshelf bookshelf = activity.currentShelf;
        bookshelf.sortType = Bookshelf.SortType.SERIES;
        activity.bookshelfDb.removeShelf(bookshelf);
        return true;
    }
}
