/*
 * Holds the listener, the settings and the work queues for tile loading. Size requests use a FIFO
 * queue. Load and prefetch requests use priority queues ordered by TileRequestComparator. The
 * dispatcher array has one slot per configured dispatcher, and a bitmap pool map is shared by
 * size. shutdown quits each non-null dispatcher and empties the pool map.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * ロードを制御する。
 */
public class TileLoader {
    public final TileLoadListener listener;
    public final TileLoaderParams params;
    public final BlockingQueue<SizeRequest> sizeQueue;
    public final BlockingQueue<TileRequest> loadQueue;
    public final BlockingQueue<TileRequest> prefetchQueue;

    public final Dispatcher[] dispatchers;
    public final ConcurrentHashMap<Integer, Queue<Bitmap>> bitmapPools;

    public TileLoader(@NonNull TileLoadListener listener, @NonNull TileLoaderParams params) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        this.params = params;
        sizeQueue = new LinkedBlockingQueue<>();
        // The initial capacities are only starting sizes, because PriorityBlockingQueue grows as
        // needed.
        loadQueue = new PriorityBlockingQueue<>(32, new TileRequestComparator());
        prefetchQueue = new PriorityBlockingQueue<>(512, new TileRequestComparator());

        // With the Builder defaults this is 2 + 2 + 2 = 6 slots.
        dispatchers = new Dispatcher[params.sizeDispatcherCount + params.tileDispatcherCount + params.prefetchDispatcherCount];
        bitmapPools = new ConcurrentHashMap<>();
    }

    public void shutdown() {
        for (Dispatcher dispatcher : dispatchers) {
            // Empty slots are skipped, so shutdown works however many slots are filled.
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
        bitmapPools.clear();
    }

    /**
     * Callbacks run on the dispatcher threads. getSize may return null. loadTile draws the
     * requested region into out and can poll cancelChecker to stop early.
     */
    public interface TileLoadListener {
        @Nullable
        Size getSize(@NonNull String path, @NonNull CancelChecker cancelChecker);

        void loadTile(
                @NonNull String path,
                @NonNull Rect globalRect,
                @NonNull Rect tileRect,
                @NonNull Bitmap out,
                boolean flipped,
                @NonNull CancelChecker cancelChecker
        );
    }

    public static class TileRequestComparator implements Comparator<TileRequest> {
        @Override
        public int compare(TileRequest lhs, TileRequest rhs) {
            // Lower priority values come first. Ties are broken by sequence in ascending order.
            // For example, priority 1 comes before priority 2, and two requests with priority 3
            // come out in sequence order.
            int c = lhs.priority - rhs.priority;
            if (c == 0) {
                c = (int) (lhs.sequence - rhs.sequence);
            }
            return c;
        }
    }
}
