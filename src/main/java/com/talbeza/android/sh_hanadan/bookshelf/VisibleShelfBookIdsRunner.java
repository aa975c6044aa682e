/*
 * Fills visibleIds with a shelf's stored contents IDs after filterShelfItems removes excluded
 * ones, and that call rewrites the shelf when any were removed. run holds BookshelfDB's write lock
 * throughout, which setShelfBookIds can reenter, and always returns 0. Results are appended, so
 * visibleIds keeps anything it already held.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.ArrayList;
import java.util.List;

public class VisibleShelfBookIdsRunner implements MGContentsManager.ContentsListOperationRunner {
    public final BookshelfDB bookshelfDB;
    public final Bookshelf shelf;
    public final ArrayList visibleIds;

    public VisibleShelfBookIdsRunner(BookshelfDB bookshelfDB, Bookshelf shelf, ArrayList visibleIds) {
        this.bookshelfDB = bookshelfDB;
        this.shelf = shelf;
        this.visibleIds = visibleIds;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> items) {
        BookshelfDB.writeLock.lock();
        try {
            this.visibleIds.addAll(BookshelfDB.filterShelfItems(this.bookshelfDB, this.shelf, BookshelfDB.databaseManager.getContentIds(this.shelf.getUuid())));
        }
        finally {
            BookshelfDB.writeLock.unlock();
        }
        return 0;
    }
}
