/*
 * Menu action that switches the current shelf to purchase-date ordering, passes that shelf to
 * bookshelfDb.removeShelf, and always returns true.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * 購入日順ソート設定
 */
public class ShelfActivitySortByPurchasedDateAction implements MenuData.OnActionListener {
    public final ShelfActivity shelfActivity;

    public ShelfActivitySortByPurchasedDateAction(ShelfActivity activity) {
        shelfActivity = activity;
    }

    @Override
    public boolean execute() {
        // The sort type is set on the shelf object before that object is handed to the database
        // call.
        shelfActivity.currentShelf.sortType = Bookshelf.SortType.PURCHASED_DATE;
        shelfActivity.bookshelfDb.removeShelf(shelfActivity.currentShelf);
        return true;
    }
}
