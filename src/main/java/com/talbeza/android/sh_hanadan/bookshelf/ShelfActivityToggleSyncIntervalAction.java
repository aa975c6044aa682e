/*
 * Debug action that flips the stored BOOK_SHELF_SYNC_INTERVAL preference between 300 and 10
 * seconds and saves it. It shows the new value in a toast and applies it to CONTENT sync on the
 * sync manager. It then marks ShelfState as not loaded.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;

public class ShelfActivityToggleSyncIntervalAction implements MenuData.OnActionListener {
    public final ShelfActivity activity;

    public ShelfActivityToggleSyncIntervalAction(ShelfActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean execute() {
        MGDatabaseManager mgDatabaseManager = activity.databaseManager;
        String interval = mgDatabaseManager.getPreferences().getString("BOOK_SHELF_SYNC_INTERVAL", null);
        int next;
        // A missing value or "300" switches to 10. Any other stored value, including "10" or an
        // unexpected string, switches to 300.
        if (interval == null || interval.equals("300")) {
            next = 10;
        } else {
            next = 300;
        }
        // The preference is stored as the decimal string, "10" or "300", so the next toggle
        // compares against the same form.
        mgDatabaseManager.savePreferenceString("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(next));
        Toast.makeText(activity, next + "秒に切り替えました", Toast.LENGTH_SHORT).show();
        activity.syncManager.setSyncInterval(SyncConfig.SyncType.CONTENT, next);

        // ShelfState.loaded is written while holding the ShelfState class lock.
        synchronized (ShelfState.class) {
            ShelfState.loaded = false;
        }
        // Returns false, unlike most sibling actions.
        return false;
    }
}
