package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * 最終閲覧日順ソート設定
 */
public class ShelfActivity$8 implements MenuData.OnActionListener {
    public final ShelfActivity shelfActivity;

    public ShelfActivity$8(ShelfActivity activity) {
        shelfActivity = activity;
    }

    @Override
    public boolean execute() {
        // The sort type is set on the current shelf first, then persisted through bookshelfDb.
        shelfActivity.currentShelf.sortType = Bookshelf.SortType.LAST_OPEN_DATE;
        shelfActivity.bookshelfDb.removeShelf(shelfActivity.currentShelf);
        return true;
    }
}
