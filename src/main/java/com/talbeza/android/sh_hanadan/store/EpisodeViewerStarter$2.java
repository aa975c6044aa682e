package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.main.MainActivity;

import java.util.List;
import java.util.Observer;

/**
 * Handles the reply to the connection request that precedes a download. Every path returns false.
 */
public class EpisodeViewerStarter$2 implements MGTaskManager.ConnectionNotifyListener {
    public final EpisodeViewerStarter starter;
    public final MGDownloadServiceManager serviceManager;
    public final MGDownloadManager downloadManager;
    public final Observer observer;

    public EpisodeViewerStarter$2(EpisodeViewerStarter starter,
            MGDownloadServiceManager serviceManager, MGDownloadManager downloadManager,
            Observer observer) {
        this.starter = starter;
        this.serviceManager = serviceManager;
        this.downloadManager = downloadManager;
        this.observer = observer;
    }

    @Override
    public boolean onConnectionNotify(int error, int status, String contentId, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
        // With the activity gone, nothing runs: no refresh and no callback.
        if (this.starter.isActivityGone()) {
            return false;
        }
        // A nonzero error or a null contentId only refreshes the series screen. notifyShowViewer
        // is not called on this path.
        if (error == 0 && contentId != null) {
            // isDisplayableError treats -7 as non-displayable, so without this check -7 would fall
            // through to waitForDownload.
            if (status == -7) {
                this.starter.requestSeriesRefresh();
                return false;
            } else if (EpisodeViewerStarter.isDisplayableError(this.starter, status)) {
                this.starter.dismissDialog();
                // On MainActivity no alert is shown, so notifyShowViewer is not called for this
                // error.
                if (!(this.starter.activity instanceof MainActivity) && !this.starter.isActivityGone()) {
                    MGDialogManager.showSingleBtnAlertDialog(this.starter.activity, MGDialogManager.formatErrorMessage(this.starter.activity.getString(R.string.CONTENTS_DOWNLOAD_ERROR), status), this.starter.activity.getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
                        @Override
                        public void onConfirm() {
                            EpisodeViewerStarter$2.this.starter.notifyShowViewer();
                        }
                    });
                }
				this.starter.requestSeriesRefresh();
				return false;
            } else {
				// The remaining statuses (0, 3, 5, -11, -100, -101) continue into waiting for the
				// download behind the dialog.
				EpisodeViewerStarter.waitForDownload(this.starter, this.serviceManager, this.downloadManager, this.observer);
                return false;
            }
        } else {
			this.starter.requestSeriesRefresh();
            return false;
        }
    }
}
