/*
 * Runnable that can be started from any thread and posts work to activity.handler2. The posted
 * work calls notifyDataSetChanged on the grid adapter when the grid is visible, otherwise on the
 * list adapter. The activity field must be assigned before run.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.view.View;

public class ShelfActivityNotifyVisibleAdapterRunnable implements Runnable {
    public ShelfActivity activity;

    @Override
    public void run() {
        activity.handler2.post(new Runnable() {
            @Override
            public void run() {
                // Visibility is checked when the posted task runs on the handler, not when run()
                // is called.
                if (activity.gridView.getVisibility() == View.VISIBLE) {
                    activity.gridAdapter.notifyDataSetChanged();
                } else {
                    activity.listAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
