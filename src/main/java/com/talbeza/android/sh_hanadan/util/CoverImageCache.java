/*
 * Shares one bitmap LRU cache for cover images, keyed by content id plus cover type, with a
 * subclass that budgets the cache by bitmap bytes.
 */
package com.talbeza.android.sh_hanadan.util;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

//カバー画像を保持する共有キャッシュのようなクラス
public class CoverImageCache {

    //シングルトンインスタンス
    public static final CoverImageCache instance = new CoverImageCache();


    /**
     * Null until assigned from outside; while it is null, clear only logs.
     */
    public LruCache<String, Bitmap> cache = null;


    //clear は LRUキャッシュのインスタンス寿命を制御してるわけではないので、
    //残っているキャッシュリストをクリアだけしたいときに呼びだします。
    public synchronized void clear() {
        if (cache == null) {
            Log.e("PUBLIS", "CoverImageCache::clear() cache is not initalized.");
            return;
        }

        cache.evictAll();
    }


    /**
     * Plain concatenation: id "A12" with a type whose string is "COVER" gives "A12COVER". Returns
     * null if either input is null.
     */
    public final String createKey(String contentsId, CoverUtils.CoverType coverType) {
        if (contentsId == null || coverType == null) {
            Log.e("PUBLIS", "CoverImageCache::createKey() some parameters are null");
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(contentsId);
        sb.append(coverType.toString());
        String key = sb.toString();
        return key;
    }

    public static class ByteSizeBitmapLruCache extends LruCache<String, Bitmap> {

        public ByteSizeBitmapLruCache(CoverImageCache coverImageCache, int cacheSize) {
            super(cacheSize);
        }

        // Measure item size in bytes
        public int sizeOfBitmap(Bitmap item) {
            if (item == null) {
                return 0;
            }
            // Row stride times rows, so a 100x200 ARGB_8888 bitmap gives 400 x 200 = 80000 bytes.
            int bitmapPixelsNum = item.getRowBytes() * item.getHeight();
            return bitmapPixelsNum;
        }

        /**
         * This makes the constructor's cacheSize a byte budget, not an entry count.
         */
        @Override
        public int sizeOf(String key, Bitmap item) {
            return sizeOfBitmap(item);
        }
    }
}
