/*
 * Shows the download error dialog for one observer notification. On run, it looks up the online
 * item for the notification's contents id. It then passes that item, the downloading info and the
 * stored context to the activity's download error dialog helper.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

public class MainActivityDownloadErrorRunnable implements Runnable {
    public final MainActivity activity;
    public final ObserverNotificationInfo info;
    public final Context context;

    public MainActivityDownloadErrorRunnable(MainActivity activity,
                    ObserverNotificationInfo info,
                    Context context) {
        this.activity = activity;
        this.info = info;
        this.context = context;
    }

    @Override
    public void run() {
        //ダウンロードエラーダイアログを表示
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(info.downloadingInfo.contentsId);
        activity.downloadErrDialogUtils.showDownloadError(context, info.downloadingInfo, item);
    }

}
