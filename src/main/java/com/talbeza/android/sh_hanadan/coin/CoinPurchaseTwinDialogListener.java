/*
 * Implements the two-button dialog listener with cancel. A cancel is passed to onResult as false,
 * so dismissing the dialog and choosing the negative button share one path.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.os.Handler;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class CoinPurchaseTwinDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {

    @Override
    public void onCancel() {
        onResult(false);
        throw null;
    }

    @Override
    public void onResult(boolean isPositive) {
        if (isPositive) {
            Handler handler = CoinPurchaseActivity.mainHandler;
            throw null;
        }
        throw null;
    }

}
