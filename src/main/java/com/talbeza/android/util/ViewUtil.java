/*
 * Clears backgrounds and image drawables across a view tree and sums padding; releaseView recurses
 * into every child, and cleanupViews and cleanUpViews just call it.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * View の解放・余白計算のヘルパ
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /** 背景と(ImageView なら)画像を外す */
    public static void releaseDrawable(View view) {
        if (view == null) {
            return;
        }
        // The background is cleared for every view type, ViewGroups included, so containers lose
        // theirs too.
        view.setBackground(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }

    /** view と、その配下すべての背景・画像を外す */
    public static void releaseView(View view) {
        // A parent is cleared before its children; a null view returns early inside
        // releaseDrawable and then fails the instanceof check, so nothing more happens.
        releaseDrawable(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseView(group.getChildAt(i));
            }
        }
    }

    public static void cleanupViews(ViewGroup group) {
        releaseView(group);
    }

    public static void cleanUpViews(ViewGroup group) {
        releaseView(group);
    }

    public static int getVerticalPadding(View view) {
        // Padding is in pixels as set on the view, e.g. 8 top and 12 bottom give 20.
        return view.getPaddingTop() + view.getPaddingBottom();
    }

    public static int getHorizontalPadding(View view) {
        return view.getPaddingLeft() + view.getPaddingRight();
    }
}
