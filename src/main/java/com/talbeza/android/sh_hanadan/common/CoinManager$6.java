package com.talbeza.android.sh_hanadan.common;

public class CoinManager$6 implements CoinManager.GetCoinInfoListener {
	@Override
	public void onCoinInfo(final CoinManager.CoinManagerResponse coinManagerResponse, final CoinInfo coinInfo) {
		throw null;
	}
}
