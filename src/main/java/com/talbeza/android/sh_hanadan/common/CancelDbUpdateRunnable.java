/*
 * Tells every pending DB update request on the handler that it was cancelled: while holding the
 * handler's monitor, each request with a non-null listener gets onDbUpdated with RESULT_CANCEL and
 * a null second argument.
 */
package com.talbeza.android.sh_hanadan.common;

/**
 * DB更新のキャンセルを行うためのRunnable
 *
 */
public class CancelDbUpdateRunnable implements Runnable {
    public final MGPurchaseContentsManager.UpdateDbSubHandler handler;

    public CancelDbUpdateRunnable(MGPurchaseContentsManager.UpdateDbSubHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        synchronized (handler) {
            for (MGPurchaseContentsManager.UpdateDbSubHandler.RequestUpdateDbInfo info : handler.pendingRequests) {
                MGPurchaseContentsManager.DbUpdatedListener listener = info.listener;
                if (listener != null) {
                    listener.onDbUpdated(MGContentsManager.UpdateDbResult.RESULT_CANCEL, null);
                }
            }
        }
    }
}
