package jp.welvimex.android.chogazo.core.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Simple cache class for bitmap.
 *
 * @param <T> Cache key type
 */
public class BitmapCache<T> extends LruCache<T, Bitmap>
{
  /**
   * maxSize is in KiB, because sizeOf reports each entry in KiB.
   */
  public BitmapCache(int maxSize) {
    super(maxSize);
  }

  /**
   * Caluculate bitmap size by kbyte.
   */
  public int sizeOfBitmap(Bitmap bitmap) {
    // Rounds down, so bitmaps under 1 KiB weigh 0. For example, 400 row bytes by 100 rows gives
    // 39.
    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
  }

  @Override
  public int sizeOf(T key, Bitmap value) {
    return sizeOfBitmap(value);
  }
}
