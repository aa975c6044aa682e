package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManager$20$1 implements Runnable {

    public final MGPurchaseContentsManager$20 parent;

    public MGPurchaseContentsManager$20$1(MGPurchaseContentsManager$20 parent) {

        this.parent = parent;
    }

    @Override
    public void run() {
        // Always notifies with fixed arguments, including code 0; no result is passed through.
        parent.manager.notifyContentsListReceived(true, true, false, false, 0);
    }
}
