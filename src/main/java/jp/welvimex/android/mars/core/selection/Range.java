/*
 * Pairs a start and an end selection endpoint with a reversed flag, all three set once in the
 * constructor and never changed.
 */
package jp.welvimex.android.mars.core.selection;

import androidx.annotation.NonNull;

public class Range {

    @NonNull
    public final PointToPointSelection start;

    @NonNull
    public final PointToPointSelection end;

    public final boolean reversed;

    public Range(@NonNull PointToPointSelection start,
                 @NonNull PointToPointSelection end,
                 boolean reversed) {
        this.start = start;
        this.end = end;
        this.reversed = reversed;
    }
}
