package com.talbeza.android.sh_hanadan.coin;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

public class CoinInfoView$2 implements CoinManager.GetCoinInfoListener {
	@Override
	public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
		if (response != null && coinInfo != null) {
			if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
				throw null;
			}
			throw null;
		}
		// Reached only when response or coinInfo is null; the view is left untouched.
		Log.e("PUBLIS", "CoinInfoView::updateCoinInfoFromServer onGetCoinInfo null");
	}
}
