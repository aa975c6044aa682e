/*
 * Visibility test for a rectangle in pixel coordinates against the viewport.
 */
package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * Rectの各種計算用ユーティリティ。
 */
public class RectUtils {
    /**
     * 矩形が表示領域内にあるかどうかを判定。
     */
    public static boolean isRectVisible(@NonNull Size viewport, float left, float top, float right, float bottom) {
        // The comparisons are strict, so a rectangle that only touches the edge (right == 0 or
        // left == width) counts as not visible.
        return 0 < right && left < viewport.width
                && 0 < bottom && top < viewport.height;
    }
}
