/*
 * Overlay view that draws up to two text-selection handles. Each handle draws itself with its
 * paired parameters. drawHandle stores both pairs and requests a redraw; clearHandle drops only
 * the handles, which is enough to stop drawing because onDraw needs both the handle and its
 * parameters.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.Nullable;

public class SelectionHandleView extends View {

    @Nullable
    private SelectionHandle mStartHandle;
    @Nullable
    private SelectionHandle mEndHandle;
    @Nullable
    private SelectionHandleParameters mStartParameters;
    @Nullable
    private SelectionHandleParameters mEndParameters;

    public SelectionHandleView(Context context) {
        super(context);
    }

    public void clearHandle() {
        // The parameters are kept, but with the handles null onDraw skips both ends.
        mStartHandle = null;
        mEndHandle = null;
        invalidate();
    }

    public void drawHandle(@Nullable SelectionHandle startHandle, @Nullable SelectionHandleParameters startParameters, @Nullable SelectionHandle endHandle, @Nullable SelectionHandleParameters endParameters) {
        mStartHandle = startHandle;
        mStartParameters = startParameters;
        mEndHandle = endHandle;
        mEndParameters = endParameters;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each end is checked on its own, so one handle can be drawn while the other is missing.
        if (mStartHandle != null && mStartParameters != null) {
            mStartHandle.draw(canvas, mStartParameters);
        }
        if (mEndHandle != null && mEndParameters != null) {
            mEndHandle.draw(canvas, mEndParameters);
        }
    }
}
