/*
 * Overlay view that draws one scroll indicator drawable, centered or stretched over the view, and
 * shows it only the first time a sheet ID is reported. setSheetStatus records the sheet and the
 * scroll flags, then updates bounds and visibility; forgetSheetIds clears the history so sheets
 * can show the indicator again. Resizing or replacing a drawable hides the indicator until a new
 * sheet ID arrives. When both directions are scrollable, only the horizontal indicator is drawn.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class ScrollIndicatorView extends View {

    /** スクロールインジケーターの表示対象となったシートのIDの集合 */
    private final Set<String> mShownSheetIds = new HashSet<>();
    /** ビューのサイズ */
    private int mViewWidth;
    /**
     * Set only through setViewSize, not from layout; indicator bounds are computed from these
     * values.
     */
    private int mViewHeight;
    /** 現在、インジケーターが表示されているべき状態かどうか */
    private boolean mIsVisible = false;
    @Nullable
    private Drawable mHorizontalScrollIndicator;
    @Nullable
    private Drawable mVerticalScrollIndicator;
    /** インジケーターの表示状態を更新済みかどうかを示すフラグ */
    private boolean mIsIndicatorUpdated = false;
    /** 現在、縦スクロールインジケーターを表示するかどうかを示す */
    private boolean mIsVerticalScrollable = false;
    /** 現在、横スクロールインジケーターを表示するかどうかを示す */
    private boolean mIsHorizontalScrollable = false;

    public ScrollIndicatorView(Context context) {
        super(context);
        forgetSheetIds();
    }

    private void dispose(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // Detaching the callback stops the old drawable from invalidating or scheduling on this
        // view.
        drawable.setCallback(null);
        unscheduleDrawable(drawable);
    }

    private void updateIndicatorBounds(Drawable indicatorDrawable) {
        int indicatorWidth;
        int indicatorHeight;
        indicatorWidth = indicatorDrawable.getIntrinsicWidth();
        indicatorHeight = indicatorDrawable.getIntrinsicHeight();
        int left, top;
        // Intrinsic sizes are -1 when a drawable has none. For example, a 40x200 drawable in a
        // 1080x1920 view gets left 520 and top 860. A drawable without an intrinsic size is
        // stretched over the whole view.
        if (indicatorWidth >= 0 && indicatorHeight >= 0) {
            // 固有サイズを持つ場合はビューの中央に配置する
            left = (mViewWidth - indicatorWidth) / 2;
            top = (mViewHeight - indicatorHeight) / 2;
            indicatorDrawable.setBounds(left, top, left + indicatorWidth, top + indicatorHeight);
        } else {
            left = 0;
            top = 0;
            indicatorDrawable.setBounds(left, top, mViewWidth, mViewHeight);
        }
    }

    private void updateStatus() {
        if (mIsIndicatorUpdated) {
            return;
        }
        updateStatus(mHorizontalScrollIndicator, mIsHorizontalScrollable);
        updateStatus(mVerticalScrollIndicator, mIsVerticalScrollable);
    }

    public void forgetSheetIds() {
        mShownSheetIds.clear();
        // null を登録しておくと、setSheetStatus(null, ...) ではスクロールインジケータが表示されない
        mShownSheetIds.add(null);
        mIsIndicatorUpdated = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsVisible == false) {
            return;
        }
        // The horizontal indicator has priority: if it is scrollable but its drawable is null,
        // nothing is drawn, even when vertical scrolling is possible.
        if (mIsHorizontalScrollable == true) {
            if (mHorizontalScrollIndicator != null) {
                mHorizontalScrollIndicator.draw(canvas);
            }
        } else
        if (mIsVerticalScrollable == true
                && mVerticalScrollIndicator != null) {
            mVerticalScrollIndicator.draw(canvas);
        }
    }

    public void setHorizontalScrollIndicator(@NonNull Drawable drawable) {
        if (mHorizontalScrollIndicator == drawable) {
            return;
        }
        mIsIndicatorUpdated = false;
        // A replaced drawable stays hidden until setSheetStatus reports a sheet ID not seen
        // before.
        mIsVisible = false;

        dispose(mHorizontalScrollIndicator);
        mHorizontalScrollIndicator = drawable;
        drawable.setCallback(this);

        this.updateStatus();
    }

    /**
     * スクロールインジケータを表示するかに関するシート状態を通知する
     *
     * @param sheetId シートID
     * @param vertical 縦スクロールインジケータ表示可否
     * @param horizontal 横スクロールインジケータ表示可否
     */
    public void setSheetStatus(String sheetId, boolean vertical, boolean horizontal) {
        mIsIndicatorUpdated = false;

        // Set.add returns false for an ID that is already present, so revisiting a sheet, or
        // passing null, keeps the indicator hidden.
        mIsVisible = mShownSheetIds.add(sheetId); // 一度も表示状態になったことのないsheetIdの場合に表示を許可
        mIsVerticalScrollable = vertical;
        mIsHorizontalScrollable = horizontal;

        this.updateStatus();
        this.invalidate();
    }

    public void setVerticalScrollIndicator(@NonNull Drawable drawable) {
        if (mVerticalScrollIndicator == drawable) {
            return;
        }
        mIsIndicatorUpdated = false;
        mIsVisible = false;

        dispose(mVerticalScrollIndicator);
        mVerticalScrollIndicator = drawable;
        drawable.setCallback(this);

        this.updateStatus();
    }

    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        // Bounds are not recomputed here; they change on the next updateStatus through
        // setSheetStatus or a drawable setter.
        mIsVisible = false; // サイズ変更が発生した場合、スクロールインジケータを非表示にする

        this.invalidate();
    }

    @Override
    public boolean verifyDrawable(@NonNull Drawable drawable) {
        // Accepting the two indicator drawables lets their invalidation and scheduling requests
        // reach this view.
        if (drawable.equals(mHorizontalScrollIndicator) == true) {
            return true;
        }
        if (drawable.equals(mVerticalScrollIndicator) == true) {
            return true;
        }
        return super.verifyDrawable(drawable);
    }

    private void updateStatus(Drawable drawable, boolean visible) {
        if (drawable == null) {
            return;
        }

        updateIndicatorBounds(drawable);
        // Bounds are updated even while hidden. setVisible's second argument asks the drawable to
        // restart, for example an animation.
        if (mIsVisible == true && visible == true) {
            drawable.setVisible(true, true);
            mIsIndicatorUpdated = true;
        }
    }
}
