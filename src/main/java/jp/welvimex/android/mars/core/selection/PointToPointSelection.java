/*
 * Holds one endpoint of a text selection: the page index, a rectangle and a direction for the
 * selection handle, each fixed when it is built.
 */
package jp.welvimex.android.mars.core.selection;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public class PointToPointSelection {

    @NonNull
    public final Rect rect;

    @NonNull
    public final SelectionHandleDirection direction;

    public final int pageIndex;

    public PointToPointSelection(int pageIndex, @NonNull Rect rect,
                                 @NonNull SelectionHandleDirection direction) {
        this.pageIndex = pageIndex;
        this.rect = rect;
        this.direction = direction;
    }

    @NonNull
    public Rect getRect() {
        // Returns a copy, so edits to the result leave the stored rect unchanged.
        return new Rect(rect);
    }
}
