/*
 * Callback for a captured page bitmap, which may arrive as null.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * ページのキャプチャ結果を受け取る。
 */
public interface BitmapReceiver {
    void onBitmapCreated(@Nullable Bitmap bitmap);
}
