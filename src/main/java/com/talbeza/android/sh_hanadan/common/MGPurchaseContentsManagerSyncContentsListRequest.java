/*
 * Runnable whose run method does nothing and which holds no state.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManagerSyncContentsListRequest implements Runnable {

    @Override
    public void run() {
    }
}
