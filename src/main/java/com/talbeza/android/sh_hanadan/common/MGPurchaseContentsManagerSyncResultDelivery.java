/*
 * Captures a manager, a sync result and a connection response at construction and, when run, hands
 * the result and response to the manager's contentsSyncResultListener. The fields are final, so
 * one instance always delivers the same outcome, and if no listener is set at run time nothing
 * happens.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManagerSyncResultDelivery implements Runnable {
    public final MGPurchaseContentsManager manager;
    public final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result;
    public final MGConnectionManager.MGResponse response;

    public MGPurchaseContentsManagerSyncResultDelivery(MGPurchaseContentsManager manager, final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result, final MGConnectionManager.MGResponse response) {
        this.manager = manager;
        this.result = result;
        this.response = response;
    }

    @Override
    public void run() {
        // The listener is cleared after the call, so one startSync gets at most one delivery.
        if (manager.contentsSyncResultListener != null) {
            // The listener is cleared only after onSyncResult returns, so a listener that the
            // callback itself sets is cleared as well.
            manager.contentsSyncResultListener.onSyncResult(result, response);
            manager.contentsSyncResultListener = null;
        }
    }
}
