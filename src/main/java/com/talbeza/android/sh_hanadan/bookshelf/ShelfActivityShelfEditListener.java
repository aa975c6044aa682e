/*
 * Receives the result of the shelf edit view and first calls updateSyncState(true). An edited
 * shelf replaces the entry with the same UUID in the shelf list view's array. A new shelf is
 * appended and the array is re-sorted with BookshelfDB.sortShelves. Both branches pass the shelf
 * to BookshelfDB's removeShelf. Afterwards it hides the keyboard, shows the shelf list and sets
 * the list to edit mode 4.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

public class ShelfActivityShelfEditListener implements BookshelfEditView.OnEditListener {
    public final ShelfActivity activity;

    public ShelfActivityShelfEditListener(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEdit(Bookshelf shelf, boolean isNew) {
        activity.updateSyncState(true);

        BookshelfListView shelfListView = activity.shelfListView;

        if (!isNew) {
            // 同じUUIDの書棚を編集後のものに置き換える
            BookshelfArray shelfArray = shelfListView.shelves;
            String uuid = shelf.getUuid();
            int size = shelfArray.shelves.size();
            // Linear search by UUID that replaces only the first match. If nothing matches, the
            // array is unchanged and removeShelf is not called.
            for (int i = 0; i < size; i++) {
                if (shelfArray.shelves.get(i).getUuid().equals(uuid)) {
                    shelfArray.shelves.set(i, shelf);
                    BookshelfDB.getInstance().removeShelf(shelf);
                    break;
                }
            }
        } else {
            BookshelfArray shelfArray = shelfListView.shelves;
            shelfArray.shelves.add(shelf);
            // sortShelves returns a list that is assigned back to the field, so the field may now
            // refer to a different list object.
            shelfArray.shelves = BookshelfDB.sortShelves(shelfArray.shelves);
            BookshelfDB.getInstance().removeShelf(shelf);
        }

        activity.hideKeyboard(activity.editView);
        activity.showShelfListView();

        activity.shelfListView.setEditMode(4);

        // Returns true on both branches.
        return true;
    }
}
