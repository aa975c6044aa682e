/*
 * Menu action that only switches the shelf screen to view mode 2 and returns true.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivityDeleteBooksAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityDeleteBooksAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        activity.setViewMode(2);
        return true;
    }
}
