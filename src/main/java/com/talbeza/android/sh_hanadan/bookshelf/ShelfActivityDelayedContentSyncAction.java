/*
 * Menu action that schedules a CONTENT sync request 2000 ms later on activity.handler2. It then
 * puts the screen back in view mode 0 without waiting for the delay.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public class ShelfActivityDelayedContentSyncAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityDelayedContentSyncAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        activity.handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The sync manager comes from the application when the delay ends, not from
                // activity.syncManager. The posted Runnable keeps the activity referenced until it
                // runs.
                PBApplication app = (PBApplication) activity.getApplication();
                SyncManager syncManager = app.getSyncManager();
                syncManager.requestSync(SyncConfig.SyncType.CONTENT);
            }
        }, 2000);
        activity.setViewMode(0);
        return true;
    }

}
