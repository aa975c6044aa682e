/*
 * Enables the purchase button of the coin consumption dialog; it is posted 500 ms after the dialog
 * is shown and reads the dialog from the manager when it runs.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManagerPurchaseButtonEnabler implements Runnable {
    public final MGPurchaseContentsManager$23$2 parent;

    public MGPurchaseContentsManagerPurchaseButtonEnabler(final MGPurchaseContentsManager$23$2 holder) {
        this.parent = holder;
    }

    @Override
    public void run() {
        parent.owner.purchaseManager.coinConsumptionDialog.setPositiveEnabled(true);
    }
}
