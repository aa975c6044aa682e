package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;

/**
 * Holds the episode of one grid cell. The grid's storeTopView and databaseManager must be set by
 * the time of the tap.
 */
public class DailyEpisodeGridView$3 implements View.OnClickListener {
    public final DailyEpisodeGridView gridView;

    public final MGOnlineContentsListItem item;

    public DailyEpisodeGridView$3(final DailyEpisodeGridView gridView, final MGOnlineContentsListItem item) {
        this.gridView = gridView;
        this.item = item;
    }

    @Override
    public void onClick(final View view) {
        // The current work and a start-reading flag are saved before the viewer is asked to start.
        // Both are stored even when mainActivity is null and nothing opens. A null workIdToken is
        // saved as it is.
        if (this.gridView.context instanceof Activity) {
            final String workIdToken = this.gridView.databaseManager.getWorkIdToken();
            this.gridView.databaseManager.savePreferenceString("opening_series", workIdToken);
            this.gridView.databaseManager.savePreferenceString("start_read_daily_read", "start_read_daily_read");
            final StoreTopView storeTopView = this.gridView.storeTopView;
            final MGOnlineContentsListItem item = this.item;
            final MainActivity mainActivity = storeTopView.mainActivity;
            if (mainActivity != null) {
                mainActivity.episodeViewerStarter.startViewer(mainActivity.databaseManager, mainActivity.purchaseContentsManager, mainActivity.syncManager, mainActivity.fileManager, mainActivity.downloadServiceManager, mainActivity.downloadManager, item, -1, workIdToken);
            }
        }
    }
}
