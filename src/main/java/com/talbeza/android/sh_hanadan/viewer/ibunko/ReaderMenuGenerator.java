package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.MenuItem;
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

    public static class ReaderMenuActionListener implements PopupOptionMenu.MenuActionListener {
        public final ReaderMenuGenerator generator;

        public ReaderMenuActionListener(ReaderMenuGenerator readerMenuGenerator) {
            this.generator = readerMenuGenerator;
        }

        /**
         * A row of the reader's option menu is handled like the options item it stands for.
         */
        @Override // com.talbeza.android.sh_hanadan.widget.PopupOptionMenu.MenuActionListener
        public boolean onMenuItemSelected(MenuItem item) {
            return this.generator.activity.onOptionsItemSelected(item);
        }
    }

    public static class PpvMenuActionListener implements PopupOptionMenu.MenuActionListener {
        public final ReaderMenuGenerator generator;

        public PpvMenuActionListener(ReaderMenuGenerator readerMenuGenerator) {
            this.generator = readerMenuGenerator;
        }

        /**
         * A row of the PPV option menu is handled like the options item it stands for.
         */
        @Override // com.talbeza.android.sh_hanadan.widget.PopupOptionMenu.MenuActionListener
        public boolean onMenuItemSelected(MenuItem item) {
            return this.generator.activity.onOptionsItemSelected(item);
        }
    }
}
