/*
 * Tells the manager's listeners that a forced contents sync has started, passing true, true,
 * false, false and code 0 to notifyContentsListReceived.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManagerForcedSyncStartNotifier implements Runnable {

    public final MGPurchaseContentsManager$20 parent;

    public MGPurchaseContentsManagerForcedSyncStartNotifier(MGPurchaseContentsManager$20 parent) {

        this.parent = parent;
    }

    @Override
    public void run() {
        parent.manager.notifyContentsListReceived(true, true, false, false, 0);
    }
}
