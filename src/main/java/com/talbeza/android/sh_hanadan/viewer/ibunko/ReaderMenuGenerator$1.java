package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.MenuItem;

import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;

public class ReaderMenuGenerator$1 implements PopupOptionMenu.MenuActionListener {
    public final ReaderMenuGenerator generator;

    public ReaderMenuGenerator$1(ReaderMenuGenerator readerMenuGenerator) {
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
