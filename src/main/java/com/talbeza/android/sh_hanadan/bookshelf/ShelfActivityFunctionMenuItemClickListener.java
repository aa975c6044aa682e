/*
 * Item-click handler for the function menu that runs the action at the clicked position through
 * functionMenuView.performAction. Only when that returns true does it rebuild the shelf for
 * ShelfUtils.getCurrentShelfId() and reattach shelfRootView.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.view.View;
import android.widget.AdapterView;

public class ShelfActivityFunctionMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final ShelfActivity activity;

    public ShelfActivityFunctionMenuItemClickListener(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (activity.functionMenuView.performAction(position)) {
            activity.regenerateShelf(ShelfUtils.getCurrentShelfId());
            activity.setContentView(activity.shelfRootView);
        }
    }
}
