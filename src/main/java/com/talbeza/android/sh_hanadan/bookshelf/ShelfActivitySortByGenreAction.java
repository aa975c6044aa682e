/*
 * Menu action that sets the current shelf's sortType to GENRE and passes the shelf to
 * bookshelfDb.removeShelf. It does not reorder books, clear the search or change the view mode.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivitySortByGenreAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivitySortByGenreAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        Bookshelf bookshelf = activity.currentShelf;
        bookshelf.sortType = Bookshelf.SortType.GENRE;
        activity.bookshelfDb.removeShelf(bookshelf);
        return true;
    }
}
