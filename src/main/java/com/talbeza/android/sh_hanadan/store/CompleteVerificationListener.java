/*
 * Refreshes the bulk-purchase list after an order check: a check of type PUBLIS_CHECK_ORDER or
 * BILLING that reports status 0 calls refreshList on the held view.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.List;

public class CompleteVerificationListener implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {
    public final SelectedSubContentsListView view;

    public CompleteVerificationListener(SelectedSubContentsListView view) {
        this.view = view;
    }

    @Override
    public boolean onCheckOrder(int mgStatus, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
        if ((checkOrderType == CheckOrderType.PUBLIS_CHECK_ORDER
                || checkOrderType == CheckOrderType.BILLING) && mgStatus == 0) {
            SelectedSubContentsListView.refreshList(view);
        }
        // Always returns false; any other check type or a nonzero status leaves the list
        // untouched.
        return false;
    }
}
