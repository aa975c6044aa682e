package com.talbeza.android.sh_hanadan.bookshelf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.util.BitmapUtils;

// カバー読み込みタスク
public class BookGridAdapter$3 implements Runnable {
    /**
     * Loads the thumbnail cover for one grid cell, or asks for it to be generated and waits
     * through a CoverLoadingObserver.
     */
    public final MGOnlineContentsListItem item;
    public final int rowIndex;
    public final BookItemObserver itemObserver;
    public final BookGridLineView lineView;
    public final Bookshelf bookshelf;
    public final int columnIndex;
    public final int bookIndex;
    public final BookGridAdapter $adapter;

    /**
     * @param item 表示する MGOnlineContentsListItem オブジェクト
     * @param lineView Viewオブジェクト
     * @param rowIndex 位置
     */
    public BookGridAdapter$3(BookGridAdapter $new_adapter, BookGridLineView lineView,
            MGOnlineContentsListItem item, int rowIndex, BookItemObserver itemObserver,
            int i, int status) {
        $adapter = $new_adapter;
        this.item = item;
        this.lineView = lineView;
        this.rowIndex = rowIndex;
        this.itemObserver = itemObserver;
        this.columnIndex = i;
        this.bookIndex = status;
        this.bookshelf = $adapter.bookshelf;
    }

    @Override
    public void run() {
        if ($adapter.active)
            return; // 描画停止中

        // Any observer already waiting for this contents id is detached, so only one stays
        // registered per id.
        BookGridAdapter.CoverLoadingObserver observer = (BookGridAdapter.CoverLoadingObserver) $adapter.findObserver(item.contentsId);
        if (observer != null) {
            // previous observer removal
            if (observer.item.coverRenderer != null)
                observer.item.coverRenderer.deleteObserver(observer);
        }
        BookGridAdapter.CoverLoadingObserver o = $adapter.new CoverLoadingObserver(
                item, lineView, rowIndex, itemObserver, columnIndex ,bookIndex);
        // When this reports true, nothing more is done here.
        boolean observerNotified = item.addCoverObserver(o);
        $adapter.registerObserver(item.contentsId, o);

        if (observerNotified)
            return;

        // 縮小絵がない場合はカバーの生成を要求する
        if (!CoverUtils.isTmpCoverExists(item.contentsId, $adapter.fileManager)) {
            item.getCoverBitmapOrDefault(true);
            return;
        }

        // 縮小絵を使う場合はObserverを削除する
        if (item.coverRenderer != null)
            item.coverRenderer.deleteObserver(o);
        $adapter.unregisterObserver(item.contentsId);

        // 縮小絵があれば表示する
        Bitmap image = CoverUtils.loadTmpCoverBitmap(item.getContentsId(), $adapter.fileManager);
        if (image == null) {
            return;
        }

        // 縮小
        image = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, image, $adapter.targetWidth, $adapter.targetHeight, true);

        // 表示
        final Bitmap coverBitmap = image;

        // Written under the coverCache lock, the same lock clearCache uses.
        synchronized ($adapter.coverCache) {
            // Cache Bitmap for the next
            $adapter.coverCache.putBitmap(item.getContentsId(), coverBitmap);
            // キャッシュ削減用に位置を記録
            $adapter.coverCache.points.put(item.getContentsId(), new Point(columnIndex, rowIndex));
        }

        synchronized ($adapter) {
            // Displays are spaced 200 ms apart. If the schedule has fallen behind the clock, it
            // restarts 200 ms from now. Example: last 5000, now 5100 gives 5200. After a reset to
            // 0, with now 5100, it gives 5300.
            $adapter.lastPostTime += 200; // ミリ秒：0.2秒
            if ($adapter.lastPostTime < SystemClock.uptimeMillis()) {
                $adapter.lastPostTime = SystemClock.uptimeMillis() + 200;
            }
            $adapter.handler.postAtTime(new BookGridAdapter$3$1(this, coverBitmap), $adapter.lastPostTime);
        }
    }

}
