/*
 * Describes a selection as either collapsed with no range, or a range carrying its two endpoints;
 * the shared collapsed instance stands for the first case.
 */
package jp.welvimex.android.mars.core.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SelectionBounds {

    public static final SelectionBounds collapsed = new SelectionBounds(Kind.COLLAPSED, null);

    @NonNull
    public final Kind kind;

    @Nullable
    public final Range range;

    public SelectionBounds(@NonNull Kind kind, @Nullable Range range) {
        this.kind = kind;
        this.range = range;
    }

    public enum Kind {
        COLLAPSED,
        RANGE
    }
}
