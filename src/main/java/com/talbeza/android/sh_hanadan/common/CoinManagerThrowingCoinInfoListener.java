/*
 * Coin info listener whose callback throws a NullPointerException on every call, whatever response
 * arrives.
 */
package com.talbeza.android.sh_hanadan.common;

public class CoinManagerThrowingCoinInfoListener implements CoinManager.GetCoinInfoListener {
	@Override
	public void onCoinInfo(final CoinManager.CoinManagerResponse coinManagerResponse, final CoinInfo coinInfo) {
		throw null;
	}
}
