/*
 * Dialog listener that hands the stored check result to postCheckResult whichever way the dialog
 * closes. Cancel is routed through onConfirm, so both paths pass the runnable's manager, code,
 * item and listener, with null as the fourth argument.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManagerNotificationAlertListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {

    public final MGPurchaseContentsManagerNotificationAlertRunnable parent;

    public MGPurchaseContentsManagerNotificationAlertListener(MGPurchaseContentsManagerNotificationAlertRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm() {
        MGPurchaseContentsManager.postCheckResult(parent.manager, parent.code, parent.item, null, parent.listener);
    }

    @Override
    public void onCancel() {
        this.onConfirm(); // 同じ
    }
}
