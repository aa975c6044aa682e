/*
 * Menu action that opens the add-books mode of the shelf screen. It does so only when more than
 * two shelves exist and the all-books shelf has visible books. Otherwise it shows a toast saying
 * which condition failed and leaves the view as it is.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.R;

public class ShelfActivityAddBooksAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityAddBooksAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {

        // Two or fewer shelves trigger the no-my-bookshelf toast, and the visible-book check is
        // skipped.
        if (activity.bookshelfDb.getShelves().size() <= 2) {
            activity.functionMenuView.showToast(R.string.shelf_msg_no_my_bookshelf);
        } else {
            Bookshelf all = BookshelfDB.getInstance().getAllShelf();
            if (BookshelfDB.getInstance().getVisibleShelfBookIds(all).size() == 0) {
                activity.functionMenuView.showToast(R.string.shelf_msg_no_item_in_main_bookshelf);
            } else {
                // Switches to view mode 1, rebuilds the shelf at the all-shelf index and
                // reattaches shelfRootView as the content view.
                activity.setViewMode(1);
                int shelfId = activity.bookshelfDb.getAllShelfIndex();
                activity.regenerateShelf(shelfId);
                activity.setContentView(activity.shelfRootView);
            }
        }

        // Returns false on every path, unlike most sibling actions, which return true.
        return false;
    }
}
