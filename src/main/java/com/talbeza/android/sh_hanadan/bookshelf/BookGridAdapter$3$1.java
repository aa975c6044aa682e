package com.talbeza.android.sh_hanadan.bookshelf;

import android.graphics.Bitmap;

// 読み込んだカバーを表示するタスク
public class BookGridAdapter$3$1 implements Runnable {
    public final BookGridAdapter$3 task;
    public final Bitmap coverBitmap;

    public BookGridAdapter$3$1(BookGridAdapter$3 task, Bitmap bitmap) {
        this.task = task;
        coverBitmap = bitmap;
    }

    @Override
    public void run() {
        // Drawing is stopped, so the bitmap is discarded.
        if (task.$adapter.active)
            return;
        if (!BookGridAdapter.isCoverTarget(task.$adapter, task.rowIndex, task.lineView, task.bookshelf)) {
            synchronized (task.$adapter) {
                // Returns the 200 ms slot added when this was posted, so the next cover is not
                // pushed later.
                task.$adapter.lastPostTime -= 200; // 次回に影響が残らないように戻す
            }
            return;
        }
        task.itemObserver.bindContents(task.item.contentsId, coverBitmap, BookshelfCoverViewRenderer.ViewType.GRID, task.bookIndex);
    }
}
