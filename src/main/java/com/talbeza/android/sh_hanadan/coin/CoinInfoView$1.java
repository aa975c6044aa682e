package com.talbeza.android.sh_hanadan.coin;

import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

public class CoinInfoView$1 implements CoinManager.GetCoinInfoListener {
	public CoinInfoView view;

	@Override
	public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
		// Updates only for RESULT_OK with code 0 and non-null info; otherwise the previous values
		// stay.
		if (response != null && coinInfo != null &&
				response.result == CoinManager.CoinManagerResult.RESULT_OK &&
				response.code == 0) {
			view.setCoinInfo(coinInfo);
		}
	}
}
