/*
 * Reports the end of a bookshelf sync. It clears the executor's bookshelf thread and the debug
 * syncing flag, then posts one sync result and sends UPDATE_END with that same result.
 * Cancellation is checked before success, so a cancelled sync reports RESULT_OK_NOUPDATE even when
 * it succeeded. A failure reports RESULT_NG_WITH_NETWORK, and only a successful, uncancelled sync
 * reports RESULT_OK and then runs the pending restore transactions.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.common.MGContentsManager.UpdateBookShelfNotificationType;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

public class MGPurchaseContentsManagerBookshelfSyncResultRunnable implements Runnable {
    public final MGPurchaseContentsManagerBookshelfSyncRunnable outer;
    public final boolean success;

    public MGPurchaseContentsManagerBookshelfSyncResultRunnable(MGPurchaseContentsManagerBookshelfSyncRunnable outer,boolean success
    ) {
        this.outer = outer;
        this.success = success;
    }
    @Override
    public void run() {
        // Cleared before the result branches, so every path, including the early returns, leaves
        // bookShelfThread null.
        outer.executor.bookShelfThread = null;
        DebugWindow.setBookshelfSyncing(false);
        if (outer.executor.isCancelled()) {
            MGPurchaseContentsManager.postSyncResult(outer.executor.contentsManager, ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            outer.executor.contentsManager.notifyBookShelfUpdate(UpdateBookShelfNotificationType.UPDATE_END, ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE);
            return;
        }

        if (!success) {
            // 失敗を通知する
            MGPurchaseContentsManager.postSyncResult(outer.executor.contentsManager, ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK, null);
            outer.executor.contentsManager.notifyBookShelfUpdate(UpdateBookShelfNotificationType.UPDATE_END, ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK);
            return;
        }
        MGPurchaseContentsManager.postSyncResult(outer.executor.contentsManager, ContentsManagerContentsSyncResultListener.Result.RESULT_OK, null);
        outer.executor.contentsManager.notifyBookShelfUpdate(UpdateBookShelfNotificationType.UPDATE_END, ContentsManagerContentsSyncResultListener.Result.RESULT_OK);
        // Runs only after the listeners have been told the update ended.
        outer.executor.runPendingRestoreTransactions();
    }
}
