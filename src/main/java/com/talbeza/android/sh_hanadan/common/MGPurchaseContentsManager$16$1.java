package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManager$16$1 implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {

    public final MGPurchaseContentsManager$16 parent;

    public MGPurchaseContentsManager$16$1(MGPurchaseContentsManager$16 parent) {
        this.parent = parent;
    }

    @Override
    public void onConfirm() {
        MGPurchaseContentsManager.postCheckResult(parent.manager, parent.code, parent.item, null, parent.listener);
    }

    @Override
    public void onCancel() {
        // Cancel is handled exactly like confirm, so the check result is posted whichever way the
        // dialog closes.
        this.onConfirm(); // 同じ
    }
}
