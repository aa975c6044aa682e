/*
 * Posts the end-of-sync notification to the manager, choosing the status code from the sync
 * result. RESULT_OK_NOUPDATE is reported as code 3, and any other result passes the stored code
 * through unchanged. The four boolean arguments are the same in both branches.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManager$20$2$4 implements Runnable{
    public final MGPurchaseContentsManager$20$2 outer;
    public final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result;
    public final int code;

    public MGPurchaseContentsManager$20$2$4(MGPurchaseContentsManager$20$2 outer, MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result, int code) {
        this.outer = outer;
        this.result = result;
        this.code = code;
    }

    @Override
    public void run() {
        if (result == MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE) {
            outer.owner.manager.notifyContentsListReceived(false, false, true, true, 3);
        } else {
            outer.owner.manager.notifyContentsListReceived(false, false, true, true, code);
        }
    }
}
