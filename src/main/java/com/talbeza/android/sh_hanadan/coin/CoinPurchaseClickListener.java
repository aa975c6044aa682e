/*
 * A View.OnClickListener implementation with a single onClick handler.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.view.View;

public class CoinPurchaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        throw null;
    }
}
