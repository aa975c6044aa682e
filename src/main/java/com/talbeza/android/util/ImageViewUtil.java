/*
 * Walks a view tree depth first and clears the drawable of every ImageView in it; the other four
 * public methods are aliases that run the same walk.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 画面破棄時に、配下の ImageView から画像を外してメモリを解放する
 */
public final class ImageViewUtil {

    private ImageViewUtil() {
    }

    public static void releaseImageViews(ViewGroup group) {
        if (group == null) {
            return;
        }
        // Only ImageView drawables are cleared and backgrounds stay, unlike ViewUtil.releaseView,
        // which clears both.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            } else if (child instanceof ViewGroup) {
                // The recursion goes as deep as the layout is nested, and a group with no children
                // just ends its loop at once.
                releaseImageViews((ViewGroup) child);
            }
        }
    }

    public static void recycleImageViews(ViewGroup group) {
        releaseImageViews(group);
    }

    public static void releaseImages(ViewGroup group) {
        releaseImageViews(group);
    }

    public static void recycleImages(ViewGroup group) {
        releaseImageViews(group);
    }

    public static void releaseBitmaps(ViewGroup group) {
        releaseImageViews(group);
    }
}
