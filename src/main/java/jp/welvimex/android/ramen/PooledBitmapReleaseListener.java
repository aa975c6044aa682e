/*
 * Returns a released tile bitmap to the pool queue it was taken from, so a later tile load can
 * reuse it instead of allocating a new one.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;

import java.util.Queue;

/**
 * 解放されたBitmapをプールに戻すリスナー。
 */
public class PooledBitmapReleaseListener implements TileRequest.OnBitmapReleaseListener {
    public final Queue bitmapPool;
    public final Bitmap bitmap;

    public PooledBitmapReleaseListener(TileDispatcher tileDispatcher, Queue queue, Bitmap bitmap) {
        this.bitmapPool = queue;
        this.bitmap = bitmap;
    }

    @Override
    public void onRelease() {
        this.bitmapPool.add(this.bitmap);
    }
}
