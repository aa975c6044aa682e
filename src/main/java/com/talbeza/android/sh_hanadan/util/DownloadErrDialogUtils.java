/*
 * Shows a download-failure dialog when a finished download on a currently displayed list item ends
 * with an error code, keeping at most one visible dialog per code. showDownloadError filters the
 * notification on the caller's thread and posts the code and context to a main-looper handler. The
 * handler checks the weakly held dialog for that code and creates a new one only when the previous
 * one is gone or no longer showing.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DownloadErrDialogUtils {

    /**
     * Maps each error code to the last dialog shown for it; weak references let dismissed dialogs,
     * and the contexts they hold, be collected.
     */
    public final Map<Integer, WeakReference<Dialog>> dialogs = new HashMap<Integer, WeakReference<Dialog>>();
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message code 1 is what showDownloadError sends, carrying the context in obj and the
            // error code in arg1.
            switch (msg.what) {
                case 1:
                    int errorCode = msg.arg1;
                    WeakReference<Dialog> ref = dialogs.get(errorCode);
                    if (ref != null) {
                        Dialog preDialog = ref.get();
                        if (preDialog != null && preDialog.isShowing()) {
                            return;
                        }
                    }
                    // 今まで表示したこと無いか、表示したことあるけど消えてるので、表示
                    dialogs.remove(errorCode);
                    AlertDialog newDialog = MGDialogManager.showDownloadErrorDialog((Context) msg.obj, errorCode, null);
                    dialogs.put(errorCode, new WeakReference<Dialog>(newDialog));
                    break;
            }
        }
    };

    /**
     * ダウンロードが失敗した場合のダイアログを表示する。
     *
     * @param context
     * @param downloadingInfo       ObserverNotificationInfoに含まれる情報
     * @param displayedOnListItem   ダウンロードが行われている本のリストアイテム。ダイアログ表示の判断に利用
     */
    public void showDownloadError(Context context, ObserverNotificationInfo.DownloadingInfo downloadingInfo,
                                  MGOnlineContentsListItem displayedOnListItem) {
        if (downloadingInfo == null || displayedOnListItem == null) {
            Log.w("PUBLIS", "DownloadErrDialogUtils:DownloadingInfo or MGOnlineContentsListItem is null");
            return;
        }
        if (downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
            // "通信終了"通知以外は対象外
            return;
        }
        boolean visible;
        // The displayed flag is read under the item's read lock, and the finally block releases
        // the lock even if the read throws.
        displayedOnListItem.readLock.lock();
        try {
            visible = displayedOnListItem.displayed;
        } finally {
            displayedOnListItem.readLock.unlock();
        }
        if (!visible) {
            // アイテム未表示なら対象外
            return;
        }

        int fileIndex = downloadingInfo.fileIndex;
        // Any fileIndex other than these eight values counts as a failure; for example 0 returns
        // early, while 4 posts a dialog.
        boolean isDownloadError = (0 != fileIndex)
                && (3 != fileIndex)
                && (5 != fileIndex)
                && (-11 != fileIndex)
                && (6 != fileIndex)
                && (-7 != fileIndex)
                && (-100 != fileIndex)
                && (-101 != fileIndex);
        if (!isDownloadError) {
            // ダウンロード失敗したわけではない
            return;
        }

        // Posting to the main looper keeps dialog creation and map access on the UI thread,
        // whatever thread delivers the notification.
        Message message = handler.obtainMessage(1);
        message.obj = context;
        message.arg1 = fileIndex;
        handler.sendMessage(message);
    }
}
