/*
 * Adapts PopupOptionMenu's callback to ViewerOptionMenu, passing each selected item on and
 * reporting it handled whatever onItemSelected returns.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.view.MenuItem;

import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;

public class ViewerOptionMenuListener implements PopupOptionMenu.MenuActionListener {
    public final ViewerOptionMenu optionMenu;

    public ViewerOptionMenuListener(ViewerOptionMenu optionMenu) {
        this.optionMenu = optionMenu;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        optionMenu.onItemSelected(item);
        return true;
    }
}
