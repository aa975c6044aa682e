package com.talbeza.android.sh_hanadan.common;

/**
 * Resumes the download that was running when the app last stopped, once the contents list task
 * has run (the list must be loaded before the service can look up the content).
 */
public class MGDownloadServiceManager$2 implements Runnable {
    public final MGDownloadServiceManager manager;

    public MGDownloadServiceManager$2(MGDownloadServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        String contentId;
        synchronized (manager.lock) {
            contentId = manager.currentDownload;
        }
        manager.startDownloadService(3, contentId, false, false);
    }
}
