package com.talbeza.android.sh_hanadan.preference;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.util.List;

/**
 * Listener for the delete confirmation dialog. mode is the view mode to switch back to once
 * deletion starts.
 */
public class PurchaseHistoryAdapter$1 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final PurchaseHistoryAdapter adapter;
    public final com.talbeza.android.sh_hanadan.preference.PurchaseHistoryView.PurchaseHistoryViewMode mode;

    public PurchaseHistoryAdapter$1(PurchaseHistoryAdapter purchaseHistoryAdapter, PurchaseHistoryView.PurchaseHistoryViewMode purchaseHistoryViewMode) {
        this.adapter = purchaseHistoryAdapter;
        this.mode = purchaseHistoryViewMode;
    }

    @Override
    public void onResult(boolean z) {
        // Only a true answer acts. The selected ids are handed to the delete task, then cleared,
        // then the mode is restored.
        if (z) {
            PurchaseHistoryView purchaseHistoryView = this.adapter.parentView;
            List<String> list = this.adapter.selectedContentIds;
            if (purchaseHistoryView.purchaseContentsManager == null) {
                Log.e("PUBLIS", "PurchaseHistoryView :deleteContents can't delete mCmgr == null");
            } else {
                purchaseHistoryView.new ContentsDeleteTaskOnPurchaseHistory(list).execute(new Void[]{null});
            }
            this.adapter.selectedContentIds.clear();
            PurchaseHistoryView purchaseHistoryView2 = this.adapter.parentView;
            com.talbeza.android.sh_hanadan.preference.PurchaseHistoryView.PurchaseHistoryViewMode purchaseHistoryViewMode = this.mode;
            if (purchaseHistoryView2 == null) {
                Log.e("PUBLIS", "PurchaseHistoryAdapter:showDeleteDialog mParent == null");
            } else {
                purchaseHistoryView2.setMode(purchaseHistoryViewMode, false);
            }
        }
    }

    @Override
    public void onCancel() {
        // Cancel behaves like a "no": nothing is deleted and the selection is kept.
        onResult(false);
    }
}
