/*
 * Observer for the DOWNLOAD_CONTENT_ALL sync type that unregisters itself after most
 * notifications. A SYNC_START with RESULT_NG_ALREADY_STARTED shows the batch-download-cancel toast
 * and unregisters. A SYNC_START with any other result stays registered. Any other state
 * unregisters silently. The activity field must be set before the first update.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;

import java.util.Observable;
import java.util.Observer;

public class ShelfActivityBatchDownloadSyncObserver implements Observer {
    public ShelfActivity activity;

    @Override
    public void update(Observable observable, Object arg) {
        // The argument is cast without a check, so only SyncNotifyData may be passed to this
        // observer.
        SyncNotifyData data = (SyncNotifyData) arg;
        if (data.state == SyncNotifyData.State.SYNC_START) {
            if (data.result == SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED) {
                Toast.makeText(activity, R.string.shelf_msg_batch_download_cancel, Toast.LENGTH_SHORT).show();
                // 通知を受けたのでリスナを解除する
                activity.syncManager.removeObserver(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
            }
        } else {
            // 通知を受けたのでリスナを解除する
            activity.syncManager.removeObserver(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
        }
    }
}
