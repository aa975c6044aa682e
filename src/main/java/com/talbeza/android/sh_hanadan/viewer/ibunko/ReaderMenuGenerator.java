package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;

/**
 * Holds what the reader's option menu is built from: the content and whether it is read as
 * look-inside or PPV. The popup menu is looked up when the menu is first created.
 */
public class ReaderMenuGenerator {
    public final ReaderActivity activity;
    public final MGOnlineContentsListItem item;
    public final boolean isLookInside;
    public final boolean isPpvContent;
    public PopupOptionMenu optionMenu = null;

    public ReaderMenuGenerator(ReaderActivity activity, MGOnlineContentsListItem item, boolean isLookInside, boolean isPpvContent) {
        this.activity = activity;
        this.item = item;
        this.isLookInside = isLookInside;
        this.isPpvContent = isPpvContent;
    }
}
