package com.talbeza.android.sh_hanadan.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class CoverImageCache$1 extends LruCache<String, Bitmap> {
    
    public CoverImageCache$1(CoverImageCache this$0, int cacheSize) {
        super(cacheSize);
    }
    
    // Measure item size in bytes
    public int sizeOfBitmap(Bitmap item) {
        if (item == null) {
            return 0;
        }
        int bitmapPixelsNum = item.getRowBytes() * item.getHeight();
        return bitmapPixelsNum;
    }

    @Override
    public int sizeOf(String key, Bitmap item) {
        return sizeOfBitmap(item);
    }
}
