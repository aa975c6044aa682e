/*
 * Handles a click on the price button by opening the purchase dialog for the content being read.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

public class ReaderActivityPriceButtonClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivityPriceButtonClickListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * The price button of a look-inside read opens the purchase dialog for the content.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        String contentId = this.activity.getContentId();
        // With no content id there is nothing to buy, so the click is dropped and the menu stays
        // as it was.
        if (contentId == null) {
            return;
        }
        // The menu is closed first so it does not stay over the buy dialog.
        this.activity.hideMenu();
        // Whether the content is image-based is worked out from its id alone.
        ReaderActivity.showBuyDialog(this.activity, contentId, MGContentsManager.isImageBasedContent(contentId), false,
                MGPurchaseContentsManager.PurchaseProcess.FROM_LOOKINSIDE_VIEWER, true);
    }
}
