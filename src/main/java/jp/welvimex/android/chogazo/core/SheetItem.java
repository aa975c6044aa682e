/*
 * Immutable description of one page placed on a sheet: the item, its layout side, its index, its
 * scroll access and its orientation access. Only CENTER layouts keep a scroll setting.
 */
package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

public class SheetItem {
    public final int index;
    public final AccessOrientation orientation;
    public final AccessScroll scroll;
    public final PageItem item;
    public final SheetLayout layout;

    public SheetItem(@NonNull PageItem item, @NonNull SheetLayout layout, int index) {
        // Defaults to no scroll and both orientations.
        this(item, layout, index, AccessScroll.NONE, AccessOrientation.BOTH);
    }

    public SheetItem(@NonNull PageItem item, @NonNull SheetLayout layout, int index, @NonNull AccessScroll accessScroll, @NonNull AccessOrientation orientation) {
        // Side pages are forced to AccessScroll.NONE whatever was passed.
        if (layout != SheetLayout.CENTER && accessScroll != AccessScroll.NONE) {
            accessScroll = AccessScroll.NONE;
        }
        this.item = item;
        this.layout = layout;
        this.index = index;
        this.scroll = accessScroll;
        this.orientation = orientation;
    }
}
