/*
 * Receives a contents-list connection result and, for both a zero and a non-zero errorCode,
 * requires owner to be set and then throws via throw null, so no status value is ever used.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Objects;

public class MGPurchaseContentsManagerSyncContentsListReceivedListener implements MGTaskManager.GetContentsListConnectionListener {
    public MGPurchaseContentsManagerSyncContentsListRequest owner;

    @Override
    public void onContentsListReceived(int errorCode, String status) {
        if (errorCode != 0) {
            Objects.requireNonNull(owner);
            throw null;
        }
        Objects.requireNonNull(owner);
        throw null;
    }
}
