/*
 * Worker that renders tile regions into square ARGB bitmaps. The bitmaps are pooled per tile size
 * in a map shared by every dispatcher given the same map. A loaded bitmap goes to the request
 * together with a listener that returns it to its pool later. A cancelled load returns the bitmap
 * to the pool at once.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * タイルロードリクエストを処理するDispatcher。
 */
public class TileDispatcher extends Dispatcher<TileRequest> {
    public final TileLoader.TileLoadListener listener;
    public final ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools;

    public TileDispatcher(
            @NonNull TileLoader.TileLoadListener listener,
            @NonNull BlockingQueue<TileRequest> queue,
            @NonNull ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools
    ) {
        // The default priority is the background thread priority.
        this(listener, queue, bitmapPools, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public TileDispatcher(
            @NonNull TileLoader.TileLoadListener listener,
            @NonNull BlockingQueue<TileRequest> queue,
            @NonNull ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools,
            int priority
    ) {
        super(queue, priority);
        this.listener = listener;
        this.bitmapPools = bitmapPools;
    }

    @Override
    public void execute(@NonNull TileRequest request) {
        TileInfo info = request.info;
        int tileSize = info.size;
        // get followed by putIfAbsent creates a pool once per size. If another thread inserts
        // first, its queue is used, so all threads share one pool per tile size.
        Queue<Bitmap> bitmapPool = bitmapPools.get(tileSize);
        if (bitmapPool == null) {
            Queue<Bitmap> old = bitmapPools.putIfAbsent(tileSize, bitmapPool = new ConcurrentLinkedQueue<>());
            if (old != null) {
                bitmapPool = old;
            }
        }

        // Bitmapが使い回せるなら使い回す。
        Bitmap bitmap = bitmapPool.poll();
        if (bitmap == null) {
            // An empty pool means a new tileSize-square bitmap. Because pools are keyed by size, a
            // pooled bitmap always has this size.
            bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // CLEAR wipes a reused bitmap, so pixels from an earlier tile do not show where loadTile
        // draws nothing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        listener.loadTile(info.path, info.imageRect, info.tileRect, bitmap, info.flipped, new RequestCancelChecker(request));
        if (!request.isCancelled()) {
            // Edges are extended only for a tile that was actually delivered.
            Ramen.extendEdges(bitmap, info.tileRect);
            request.onBitmapLoaded(bitmap, new PooledBitmapReleaseListener(this, bitmapPool, bitmap));
        } else {
            // No release listener is created for a cancelled tile, so the bitmap is returned to
            // the pool here.
            bitmapPool.add(bitmap);
        }
    }
}
