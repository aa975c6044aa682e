/*
 * Tile load request ordered by priority and then sequence. It carries the TileInfo to load and
 * receives the bitmap with a release listener.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * タイルロードのリクエストを表現する為のクラス。
 */
public abstract class TileRequest extends Request {
    /**
     * onRelease should be called once, when the bitmap is no longer needed. With
     * PooledBitmapReleaseListener each call adds the bitmap to the pool again.
     */
    public interface OnBitmapReleaseListener {
        void onRelease();
    }

    public final int priority;
    /**
     * The sequence breaks ties between requests of equal priority in TileRequestComparator.
     */
    public final long sequence;
    public final TileInfo info;

    public TileRequest(int priority, long sequence, @NonNull TileInfo info) {
        this.priority = priority;
        this.sequence = sequence;
        this.info = info;
    }

    public abstract void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull OnBitmapReleaseListener listener);
}
