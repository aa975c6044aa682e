package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.util.Log;

public class ReaderActivityLookInsideDownloadRunnable implements Runnable {
    public final ReaderActivity activity;
    public final String contentPath;

    public ReaderActivityLookInsideDownloadRunnable(ReaderActivity readerActivity, String contentPath) {
        this.activity = readerActivity;
        this.contentPath = contentPath;
    }

    /**
     * Runs on executorService. A file of a look-inside read that is not on disk yet is fetched
     * with the content's look-inside download; the container hears of it through the download
     * observer when the file lands.
     */
    @Override // java.lang.Runnable
    public void run() {
        String contentId = this.activity.getContentId();
        if (contentId == null || this.activity.isFinishing()) {
            Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() contentId is null");
            return;
        }
        if (this.activity.downloadTargetInterface.isTargetDownloadable(this.contentPath)) {
            return;
        }
        if (!this.activity.downloadManager.isDownloading(contentId)) {
            this.activity.downloadManager.enqueueDownloadSimple(contentId, false, null, null, true);
        }
    }
}
