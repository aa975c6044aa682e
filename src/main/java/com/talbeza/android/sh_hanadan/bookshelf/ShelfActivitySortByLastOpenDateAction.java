/*
 * Menu action that switches the current shelf to last-open-date ordering, passes that shelf to
 * bookshelfDb.removeShelf, and always returns true.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * 最終閲覧日順ソート設定
 */
public class ShelfActivitySortByLastOpenDateAction implements MenuData.OnActionListener {
    public final ShelfActivity shelfActivity;

    public ShelfActivitySortByLastOpenDateAction(ShelfActivity activity) {
        shelfActivity = activity;
    }

    @Override
    public boolean execute() {
        // The sort type is set on the shelf object before that object is handed to the database
        // call.
        shelfActivity.currentShelf.sortType = Bookshelf.SortType.LAST_OPEN_DATE;
        shelfActivity.bookshelfDb.removeShelf(shelfActivity.currentShelf);
        return true;
    }
}
