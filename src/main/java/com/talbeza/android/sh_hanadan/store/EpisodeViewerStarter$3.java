package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.Observer;

/**
 * Reacts to the outcome of starting a download.
 */
public class EpisodeViewerStarter$3 implements StoreUtils.StartDownloadResultListener {
    public final EpisodeViewerStarter starter;
    public final MGDownloadServiceManager serviceManager;
    public final MGDownloadManager downloadManager;
    public final Observer observer;

    public EpisodeViewerStarter$3(EpisodeViewerStarter starter,
            MGDownloadServiceManager serviceManager, MGDownloadManager downloadManager,
            Observer observer) {
        this.starter = starter;
        this.serviceManager = serviceManager;
        this.downloadManager = downloadManager;
        this.observer = observer;
    }

    @Override
    public void onDownloadResult(int result, MGOnlineContentsListItem item) {
        if (this.starter.isActivityGone()) {
            return;
        }
        // Result 2 ends the flow without a viewer, and result 0 waits for the download. Any other
        // result does nothing, so onFinish is never called.
        if (result == 2) {
            this.starter.requestSeriesRefresh();
            this.starter.notifyShowViewer();
        } else if (result == 0) {
            EpisodeViewerStarter.waitForDownload(this.starter, this.serviceManager, this.downloadManager, this.observer);
        }
    }
}
