package com.talbeza.android.sh_hanadan.common;

import java.util.Objects;

public class MGPurchaseContentsManager$20$4$1 implements MGTaskManager.GetContentsListConnectionListener {
    public MGPurchaseContentsManager$20$4 owner;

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
