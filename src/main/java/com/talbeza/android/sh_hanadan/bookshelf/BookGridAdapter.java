/*
 * Builds a grid-style bookshelf on a ListView: each list row is a BookGridLineView holding as many
 * cover cells as fit the screen width. For each row, getView sizes the row, gives every cell a
 * BookItemObserver and binds book info. A cell either uses a cached cover bitmap or shows the
 * default cover and queues a cover request. A queued request runs CoverLoadTask. That task either
 * waits on the item's cover renderer through a CoverLoadingObserver or loads a reduced cover from
 * file, scales it, caches it with its row position, and schedules a CoverDisplayTask so displays
 * land 200 ms apart. Before showing or re-requesting a cover, each step checks that the row view
 * still shows the same line of the same shelf and is visible.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * グリッドビュー表示モードの本棚表示に使用するアダプタです
 * {@link android.widget.ListView}のアダプタとして利用します。
 * {@link android.widget.ListView}は縦方向のリストを構築するためのViewですが、
 * このアダプタは{@link android.widget.ListView}の項目用の{@link android.view.View}として
 * {@link BookGridLineView}を使用し、全体としてグリッドビュー風のレイアウトを構築します。
 * このクラスの表示ロジックは{@link #getView(int, View, ViewGroup)}を参照してください。
 */
public class BookGridAdapter extends BookBaseAdapter {

    public interface OnItemClickListener {
        void onCoverClick(String contentsId);
    }

    public final Context context;
    public final LayoutInflater inflater;
    public final Handler handler = new Handler();

    /**
     * 現在表示している本棚のオブジェクトです。
     */
    public Bookshelf bookshelf;
    public final MGFileManager fileManager;
    public final MGPurchaseContentsManager purchaseManager;
    public final MGDownloadServiceManager downloadManager;

    /**
     * 0 is normal mode; any other value makes cover clicks toggle selection instead of calling
     * itemClickListener.
     */
    public int mode = 0; // 0: 通常モード
    /**
     * 本棚を構成する行数
     */
    public int itemCount;
    /**
     * 1行の列数
     */
    public int columns;
    /**
     * Target size that CoverLoadTask scales reduced covers to before caching them.
     */
    public int targetWidth;
    public int targetHeight;
    /**
     * 本棚を構成するグリッドの行の高さです
     */
    public float lineHeight;
    /**
     * 本カバーの幅です
     */
    public float coverWidth;
    /**
     * 本カバーの高さです
     */
    public float coverHeight;
    /**
     * カバー間のスペースです
     */
    public float margin;
    /**
     * Passed to every bookshelf lookup; together with row 0 and an empty shelf it also turns on
     * the search-result-none view.
     */
    public boolean includeHidden = false;
    public BookGridStatusListener statusListener;
    public OnItemClickListener itemClickListener;

    // List用のキャッシュ
    public final GridCoverCache coverCache;
    /**
     * Uptime in milliseconds of the most recently scheduled CoverDisplayTask; 0 means no schedule,
     * so the next display is placed 200 ms from now.
     */
    public long lastPostTime = 0; // 連続postを制御するための時刻
    /**
     * Shown in a cell whenever no usable cached cover exists for its book.
     */
    public Bitmap defaultCover = null;

    /**
     * コンストラクタです。
     *
     * @param context アダプタの呼び出し元のコンテキストです
     * @param bookshelf 表示したい本棚
     */
    public BookGridAdapter(Context context, Bookshelf bookshelf, MGFileManager fileManager, MGPurchaseContentsManager purchaseManager, MGDownloadServiceManager downloadManager) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bookshelf = bookshelf;
        this.fileManager = fileManager;
        this.purchaseManager = purchaseManager;
        this.downloadManager = downloadManager;
        coverCache = new GridCoverCache();
    }

    @Override
    public int getCount() {
        // Number of grid rows, not number of books.
        return itemCount;
    }

    @Override
    public Object getItem(int index) {
        return bookshelf.getBookInfo(index, includeHidden);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 引数のposに対応したView要素を表示します。
     * {@link android.widget.ListView}の項目に相当するViewを{@link BookGridLineView}のインスタンスとして生成し、
     * 表示を管理します。
     *
     * 引数のconvertViewがnullの場合のみ{@link BookGridLineView}のインスタンスを生成し、
     * 以降は取扱うAdapterから取得するBookInfoの内容に応じて表示を変更します。
     *
     * キャッシュされた表紙のbitmapがある場合はそれを利用して表示します。
     * キャッシュされていない場合は当該BookInfoのカバーの読み込みを要求してから表示を更新します。
     *
     * @param pos 行の位置
     * @param convertView 再利用用
     * @param parent アイテムがアタッチされるView
     * @return 引数のposに対応したView要素
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        BookGridLineView lineView = null;

        // インスタンス生成時に実行する処理
        if (convertView == null) {
            // Row views are only built when none is recycled. Despite its name, lineView.columns
            // receives a pixel dimension: it becomes right padding and is subtracted from the
            // screen width when counting columns.
            lineView = (BookGridLineView)inflater.inflate(R.layout.shelf_book_gridline, null);
            lineView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)lineHeight));
            lineView.display = ((WindowManager) lineView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            lineView.columns = lineView.getContext().getResources().getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);
            lineView.itemWidth = coverWidth;
            lineView.itemHeight = coverHeight;
            lineView.itemSpacing = margin;
            lineView.contentLayout = (LinearLayout) lineView.findViewById(R.id.shelf_book_gridline);
            lineView.contentLayout.setPadding(0, 0, lineView.columns, 0);
            lineView.searchResultNoneView = lineView.findViewById(R.id.shelf_search_result_none);
            // Tracked weakly so recycle and resumeDrawing can reach every row this adapter
            // created.
            viewRefs.add(new WeakReference<View>(lineView));
        } else lineView = (BookGridLineView)convertView;

        lineView.setBackgroundResource(ShelfUtils.getShelfColor(pos, bookshelf.shelfType));
        lineView.setLine(pos);

        // 子viewの削除時にobserverの削除を行う。View再利用時の考慮。
        lineView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                BookItemObserver itemObserver = itemObservers.get(child);
                if (itemObserver == null)
                    return;

                itemObserver.stopped = true;
                itemObserver.coverBitmap = null;
                itemObserver.purchaseContentsManager.deleteObserver(itemObserver);
                itemObserver.mDmsManager.deleteObserver(itemObserver);

                itemObservers.remove(child);
            }
        });

        // 行の列の数を調整
        int width = lineView.display.getWidth();
        float itemWidth = lineView.itemWidth;
        int adjustMargin = (int)lineView.columns;
        // Example: a 1080 px display, 40 px margin and 200 px cover give (1080 - 40) / 200 = 5.2,
        // truncated to 5 columns.
        int tempColumns = (int)((width - adjustMargin) / itemWidth);
        if (lineView.lineCount != tempColumns) {
            if (lineView.lineCount < tempColumns) {
                // 不足した数のカバーを配置する
                for (int i = lineView.lineCount; i < tempColumns; i++) {
                    lineView.contentLayout.addView(lineView.createItemView());
                }
            } else {
                // 余った数のカバーを削除する
                for (int i = lineView.lineCount; --i >= tempColumns; ) {
                    View bookItemView = lineView.contentLayout.getChildAt(i);
                    BookGridLineView.BookItemView b = (BookGridLineView.BookItemView)bookItemView.getTag();
                    b.coverView.setImageDrawable(null);
                    if (b.coverBitmap != null) {
                        b.coverBitmap.recycle();
                        b.coverBitmap = null;
                    }
                    lineView.contentLayout.removeView(bookItemView);
                }
            }
            lineView.lineCount = tempColumns;
        }
        // Shared by all rows; every row computes the same value from the same display width, so
        // the last writer wins harmlessly.
        columns = tempColumns;
        lineView.setOnHierarchyChangeListener(null);

        // Cells that already have an observer keep it; new observers are keyed by the cell view
        // and added to downloadManager.
        for (int i = 0; i < columns; i++) {
            View bookItemView = lineView.contentLayout.getChildAt(i);
            BookItemObserver itemObserver = getItemObserver(bookItemView);
            if (itemObserver != null)
                continue;

            View child = lineView.contentLayout.getChildAt(i);
            BookGridLineView.BookItemView view = child == null ? null : (BookGridLineView.BookItemView)child.getTag();
            itemObserver = new BookItemObserver(view, null,purchaseManager, downloadManager);
            downloadManager.addObserver(itemObserver);
            itemObservers.put(bookItemView, itemObserver);
        }

        int maxCount = bookshelf.getBookCount();
        boolean isMyShelf = pos == 0;
        boolean searchResultNone = includeHidden && isMyShelf && maxCount == 0;
        lineView.setSearchResultNone(searchResultNone);
        for (int i = 0, limit = columns; i < limit; i++) {
            // Books fill rows left to right: row 2 with 5 columns puts book 13 in column 3.
            int dataIndex = pos * columns + i;
            if (dataIndex < maxCount) {
                ShelfBookInfo bookInfo = bookshelf.getBookInfo(dataIndex, includeHidden);
                if(bookInfo == null){
                    // データの削除が行われている場合に処理
                    lineView.setImageBitmap(i, null);
                    lineView.setVisible(i, false);
                    continue;
                }
                // The shelf title is used as the contents id; the book info is then reloaded from
                // BookshelfDB under that key.
                String key = bookInfo.shelfTitle;
                bookInfo = BookshelfDB.getShelfBookInfo(key);
                String seriesTitle = bookInfo.bookId;
                // A missing bookId is filled from the online item's download key and written back,
                // so later rows skip this lookup.
                if (seriesTitle == null) {
                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(key);
                    seriesTitle = item != null ? item.getDownloadKey() : null;
                    bookInfo.bookId = seriesTitle;
                }
                if (seriesTitle == null)
                    seriesTitle = " "; // nullを避ける
                int status = ShelfUtils.getReadStatusFlags(key, bookshelf);

                MGOnlineContentsListItem item = null;
                Bitmap coverBitmap = coverCache.getBitmap(key);
                BookItemObserver itemObserver = getItemObserver(lineView.contentLayout.getChildAt(i));
                // A missing or recycled cached bitmap is replaced by the default cover; a load is
                // requested only if an online item exists for the key.
                if (coverBitmap == null || coverBitmap.isRecycled()) {
                    // キャッシュがない場合はデフォルトカバーを表示し、カバーの読み込みを要求する
                    coverBitmap = defaultCover;
                    item = MGContentsManager.getOnlineItem(key);
                    if (item != null) {
                        requestCover(createCoverRequest(lineView, itemObserver, pos, i, item, status));
                    }
                }

                lineView.setVisible(i, true);
                View child = lineView.contentLayout.getChildAt(i);
                BookGridLineView.BookItemView bookItemView = child == null ? null : (BookGridLineView.BookItemView)child.getTag();
                if (bookItemView != null) {
                    if (ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF)
                        bookItemView.seriesTextView.setVisibility(View.VISIBLE);
                    else
                        bookItemView.seriesTextView.setVisibility(View.INVISIBLE);
                    // A negative seriesTextHeight means the height has not been measured yet. It
                    // is measured once per line view and reused afterwards.
                    if (lineView.seriesTextHeight < 0) {
                        // 高さなどの情報を取得するために一度測定する
                        bookItemView.measure((int)lineView.itemWidth, (int)lineView.itemHeight);
                        bookItemView.layout(0, 0, (int)lineView.itemWidth, (int)lineView.itemHeight);
                        TextView seriesText = (TextView)bookItemView.findViewById(R.id.cover_series_text);
                        lineView.seriesTextHeight = seriesText.getHeight();
                    }
                    // シリーズ名テキストの高さ
                    int seriesTextHeight = lineView.seriesTextHeight;
                    // カバー画像のサイズ
                    int cellWidth = (int)(lineView.itemWidth);
                    int height = (int)(lineView.itemHeight + lineView.itemSpacing);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, height);
                    // The bottom margin is spacing minus series text height and can be negative:
                    // spacing 20 and text height 30 give -10, pulling the next row up by 10 px.
                    params.setMargins(0, 0, 0, (int)lineView.itemSpacing - seriesTextHeight);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    bookItemView.setLayoutParams(params);
                }
                // Binds either the cached bitmap or the default cover; a loaded cover later
                // arrives through CoverDisplayTask.
                itemObserver.bindContents(key, coverBitmap, BookshelfCoverViewRenderer.ViewType.GRID, status);

                // カバー画像押下処理を追加
                lineView.setContentsId(i, key);
                lineView.setSeriesTitle(i, seriesTitle);
                lineView.setOnItemClickListener(i, new BookGridLineView.OnItemClickListener() {

                    @Override
                    public void onItemClick(String contentsId, View view) {
                        // In normal mode with no click listener set, the click falls through to
                        // the selection toggle below.
                        boolean useSelectMode = mode != 0;
                        if (!useSelectMode) {
                            if (itemClickListener != null) {
                                itemClickListener.onCoverClick(contentsId);
                                return;
                            }
                        }
                        if (!ShelfUtils.canDownloadOnShelf(contentsId, mode))
                            return;
                        bookshelf.toggleSelection(contentsId);
                        notifyDataSetChanged();
                    }

                });
            } else {
                // データがない位置は非表示にする
                lineView.setImageBitmap(i, null);
                lineView.setVisible(i, false);
            }
        }

        return lineView;
    }

    public final ShelfUtils.CoverLoadRequest createCoverRequest(BookGridLineView lineView, BookItemObserver itemObserver, int pos, int i, MGOnlineContentsListItem item, int status) {
        CoverLoadTask worker = new CoverLoadTask(this, lineView, item, pos, itemObserver, i, status);
        // The request is identified by row and column, which is what requestCover compares when it
        // detects duplicates.
        return new ShelfUtils.CoverLoadRequest(item.contentsId, pos, i, worker);
    }

    @Override
    public void recycle() {
        // Cancels pending display tasks and re-requests posted through this handler, and resets
        // the schedule so the next display is placed relative to the current time.
        handler.removeMessages(0);

        synchronized (this) {
            lastPostTime = 0;
        }

        super.recycle(); // 親クラスの処理をコール
    }

    /**
     * 通知処理
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        // Stops and restarts the load manager and drops pending posts before the list rebinds, so
        // covers scheduled for the old layout are not displayed.
        coverLoadManager.stop();
        handler.removeMessages(0);
        synchronized (this) {
            lastPostTime = 0;
        }
        coverLoadManager.start();
        super.notifyDataSetChanged();
    }

    @Override
    public void clearCache() {
        synchronized (coverCache) {
            // Clears only the bitmaps; the row positions in points are kept.
            coverCache.bitmaps.clear();
        }
    }

    @Override
    public boolean isPositionVisible(int position) {
        // Requires statusListener to be set before any visibility check runs.
        return statusListener.isPositionVisible(position);
    }

    /**
     * カバーの生成終了を受け取り、カバーの読み込みを再要求するオブザーバです。
     */
    public class CoverLoadingObserver implements Observer {

        public final MGOnlineContentsListItem item;
        public final int rowIndex;
        public final BookItemObserver itemObserver;
        public final BookGridLineView lineView;
        public final Bookshelf bookshelf;
        public final int columnIndex;
        public final int bookIndex;

        /**
         * @param item 表示する MGOnlineContentsListItem オブジェクト
         * @param lineView カバーを表示する{@link BookGridLineView}のインスタンス
         * @param rowIndex 行の位置
         */
        public CoverLoadingObserver(MGOnlineContentsListItem item, BookGridLineView lineView,
                int rowIndex, BookItemObserver itemObserver, int i, int status) {
            this.item = item;
            this.lineView = lineView;
            this.rowIndex = rowIndex;
            this.itemObserver = itemObserver;
            this.columnIndex = i;
            this.bookIndex = status;
            this.bookshelf = BookGridAdapter.this.bookshelf;
        }

        @Override
        public void update(Observable observable, Object data) {
            // カバーの生成終了通知
            if ( ! ((String)data).equals(item.getContentsId()))
                return; // 異なる contentsId

            // Acts once: it detaches from the renderer and the key map before re-requesting, so a
            // second completion does not queue another load.
            if (item.coverRenderer != null)
                item.coverRenderer.deleteObserver(this);
            unregisterObserver(item.contentsId);

            // The re-request runs on the adapter's handler and only if the row is still a valid
            // target at that moment.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isCoverTarget(BookGridAdapter.this, rowIndex, lineView, bookshelf))
                        return;

                    requestCover(createCoverRequest(lineView, itemObserver, rowIndex, columnIndex, item, bookIndex));
                }

            });
        }

    }

    /**
     * Returns false when the adapter now shows a different shelf (uuid differs), when the row view
     * has been reused for another line, or when the row is off screen. line is read while holding
     * lineView's lock.
     */
    public static boolean isCoverTarget(BookGridAdapter coverGetter, int rowIndex, BookGridLineView lineView, Bookshelf bookshelf) {
        int line = -1;
        if (!bookshelf.getUuid().equals(coverGetter.bookshelf.getUuid())) return false;
        synchronized (lineView) {
            line = lineView.line;
        }
        // 別のviewとして使用されているか = line パラメータが変更されているか
        return line == rowIndex && coverGetter.statusListener.isPositionVisible(rowIndex);
    }


    public class GridCoverCache extends ShelfUtils.CoverCache {

        public final HashMap<String, Point> points = new HashMap<String, Point>(); // contentsid -> Point(columnIndex, rowIndex)

        @Override
        public void trimToSize() {
            // Evicts one entry: the one whose row is farthest from the middle visible row. With
            // first visible row 10 and 6 visible rows the centre is 13, so an entry on row 4
            // (distance 9) goes before one on row 15 (distance 2). The comparison is strictly
            // greater, so nothing is evicted when every entry sits on the centre row.
            int count = statusListener.getFirstVisiblePosition() + statusListener.getVisibleItemCount() / 2; // 画面中央の本棚座標
            int maxDist = 0;
            String contentsId = null;

            for (String key : points.keySet()) {
                Point point = points.get(key);
                if (Math.abs(point.y - count) > maxDist) {
                    maxDist = Math.abs(point.y - count);
                    contentsId = key;
                }
            }
            if (contentsId != null) {
                removeBitmap(contentsId);
                points.remove(contentsId);
            }
        }
    }

    // カバー読み込みタスク
    public static class CoverLoadTask implements Runnable {
        public final MGOnlineContentsListItem item;
        public final int rowIndex;
        public final BookItemObserver itemObserver;
        public final BookGridLineView lineView;
        public final Bookshelf bookshelf;
        public final int columnIndex;
        public final int bookIndex;
        public final BookGridAdapter adapter;

        /**
         * @param item 表示する MGOnlineContentsListItem オブジェクト
         * @param lineView Viewオブジェクト
         * @param rowIndex 位置
         */
        public CoverLoadTask(BookGridAdapter adapter, BookGridLineView lineView,
                MGOnlineContentsListItem item, int rowIndex, BookItemObserver itemObserver,
                int columnIndex, int bookIndex) {
            this.adapter = adapter;
            this.item = item;
            this.lineView = lineView;
            this.rowIndex = rowIndex;
            this.itemObserver = itemObserver;
            this.columnIndex = columnIndex;
            this.bookIndex = bookIndex;
            this.bookshelf = adapter.bookshelf;
        }

        @Override
        public void run() {
            if (adapter.drawingStopped)
                return; // 描画停止中

            // Any earlier observer for this contents id is detached from its renderer, so only the
            // newest observer is notified on completion.
            BookGridAdapter.CoverLoadingObserver observer = (BookGridAdapter.CoverLoadingObserver) adapter.findObserver(item.contentsId);
            if (observer != null) {
                // previous observer removal
                if (observer.item.coverRenderer != null)
                    observer.item.coverRenderer.deleteObserver(observer);
            }
            BookGridAdapter.CoverLoadingObserver o = adapter.new CoverLoadingObserver(
                    item, lineView, rowIndex, itemObserver, columnIndex ,bookIndex);
            boolean observerNotified = item.addCoverObserver(o);
            adapter.registerObserver(item.contentsId, o);

            // When addCoverObserver returns true the task stops here and leaves the observer
            // registered.
            if (observerNotified)
                return;

            // 縮小絵がない場合はカバーの生成を要求する
            if (!CoverUtils.isTmpCoverExists(item.contentsId, adapter.fileManager)) {
                item.getCoverBitmapOrDefault(true);
                return;
            }

            // 縮小絵を使う場合はObserverを削除する
            if (item.coverRenderer != null)
                item.coverRenderer.deleteObserver(o);
            adapter.unregisterObserver(item.contentsId);

            // 縮小絵があれば表示する
            Bitmap image = CoverUtils.loadTmpCoverBitmap(item.getContentsId(), adapter.fileManager);
            if (image == null) {
                return;
            }

            // 縮小
            image = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, image, adapter.targetWidth, adapter.targetHeight, true);

            // 表示
            final Bitmap coverBitmap = image;

            // The row position is stored with the bitmap so trimToSize can evict the entry
            // farthest from the middle of the screen.
            synchronized (adapter.coverCache) {
                // Cache Bitmap for the next
                adapter.coverCache.putBitmap(item.getContentsId(), coverBitmap);
                // キャッシュ削減用に位置を記録
                adapter.coverCache.points.put(item.getContentsId(), new Point(columnIndex, rowIndex));
            }

            // Spaces displays 200 ms apart. For example, with lastPostTime 0 and uptime 5000, 200
            // falls behind, so the slot becomes 5200; a task right after gets 5400. Only once the
            // schedule lags behind the clock does the next slot restart at now + 200.
            synchronized (adapter) {
                adapter.lastPostTime += 200; // ミリ秒：0.2秒
                if (adapter.lastPostTime < SystemClock.uptimeMillis()) {
                    adapter.lastPostTime = SystemClock.uptimeMillis() + 200;
                }
                adapter.handler.postAtTime(new CoverDisplayTask(this, coverBitmap), adapter.lastPostTime);
            }
        }

    }

    // 読み込んだカバーを表示するタスク
    public static class CoverDisplayTask implements Runnable {
        public final CoverLoadTask task;
        public final Bitmap coverBitmap;

        public CoverDisplayTask(CoverLoadTask task, Bitmap bitmap) {
            this.task = task;
            coverBitmap = bitmap;
        }

        @Override
        public void run() {
            // Nothing is displayed while drawing is stopped, and the slot reserved in lastPostTime
            // is not returned in that case.
            if (task.adapter.drawingStopped)
                return;
            if (!BookGridAdapter.isCoverTarget(task.adapter, task.rowIndex, task.lineView, task.bookshelf)) {
                synchronized (task.adapter) {
                    // Returning the unused 200 ms slot keeps later displays from being pushed back
                    // by covers that were never shown.
                    task.adapter.lastPostTime -= 200; // 次回に影響が残らないように戻す
                }
                return;
            }
            // The cover is bound through the cell's observer with the status flags captured when
            // the request was made.
            task.itemObserver.bindContents(task.item.contentsId, coverBitmap, BookshelfCoverViewRenderer.ViewType.GRID, task.bookIndex);
        }
    }
}
