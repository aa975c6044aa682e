/*
 * Receives the answer from a two-button confirmation dialog. A yes starts a background task that
 * deletes every book in the activity's current shelf, and a cancel changes nothing.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.util.ArrayList;

public class ShelfActivityDeleteAllBooksConfirmListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final ShelfActivity activity;

    public ShelfActivityDeleteAllBooksConfirmListener(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean result) {
        // Only a positive answer starts deletion of every book id in the current shelf.
        if (result) {
            Bookshelf currentShelf = activity.currentShelf;
            ArrayList<String> bookIds = currentShelf.shelfBookInfoArray.bookIds;

            // ContentsDeleteTask is an inner class of ShelfActivity, so it is created through the
            // activity instance. The Void cast passes a single null argument to execute.
            activity.new ContentsDeleteTask(bookIds).execute((Void)null);

        }
    }

    @Override
    public void onCancel() {
        return;
    }
}
