/*
 * Coin-info callback used after a content is opened: whatever the response or coin info, it only
 * asks the coin manager's medal recovery checker to run its check.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

public class EndFunction$16 implements CoinManager.GetCoinInfoListener {
    public final EndFunction endFunction;

    public EndFunction$16(final EndFunction endFunction) {
        this.endFunction = endFunction;
    }

    @Override
    public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
        this.endFunction.coinManager.medalRecoveryCheckManager.checkRecovery();
    }
}
