/*
 * Handle at one end of a text selection that paints itself on a Canvas and reports whether a touch
 * point hits it, both given a parameters object.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.PointF;

import androidx.annotation.NonNull;

/**
 * テキスト選択の端に表示するハンドル。
 */
public interface SelectionHandle {
    void draw(@NonNull Canvas canvas, @NonNull SelectionHandleParameters params);

    /**
     * @return position がハンドルに触れていれば true
     */
    boolean hitTest(@NonNull PointF position, @NonNull SelectionHandleParameters params);
}
