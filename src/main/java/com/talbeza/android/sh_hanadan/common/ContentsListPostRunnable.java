/*
 * Finishes a fetch that had no user-dependent contents, after ContentsListFetchTask posts it. If
 * the task was cancelled, it reports -7 and a no-update sync result. Otherwise it notifies the
 * contents manager and answers any reply with a made-up success response.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

/**
 * 検索完了後に実行されるRunnable
 *
 */
public class ContentsListPostRunnable implements Runnable {
    public final ContentsListFetchTask task;

    public ContentsListPostRunnable(ContentsListFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.isCancelled()) {
            // cancelled
            task.executor.finishWithResult(-7, task.executor.reply, null);
            MGPurchaseContentsManager.postSyncResult(task.executor.contentsManager,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);

            DebugWindow.setUserDependedFetching(false);

            return;
        }

        task.executor.contentsManager.notifyContentsListReceived(false, false, true, true, 0);

        MGPurchaseContentsManager.GetConnectionReply reply = task.executor.reply;
        if (reply != null) {
            // There is no server response on this path, so one is built with code "000" to signal
            // success.
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = "000";
            reply.onReply(response, true);
        }

        DebugWindow.setUserDependedFetching(false);
    }
}
