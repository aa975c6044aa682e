/*
 * Menu action that queues a MAIN_SHELF sync request on activity.handler2 after a 2000 ms delay. It
 * immediately returns the screen to view mode 0.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class ShelfActivityDelayedMainShelfSyncAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityDelayedMainShelfSyncAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        activity.handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resolved from the application inside the delayed task, so the request uses
                // whatever SyncManager the application holds two seconds after the tap.
                PBApplication app = (PBApplication) activity.getApplication();
                SyncManager syncManager = app.getSyncManager();
                syncManager.requestSync(SyncConfig.SyncType.MAIN_SHELF);
            }
        }, 2000);
        activity.setViewMode(0);
        return true;
    }
}
