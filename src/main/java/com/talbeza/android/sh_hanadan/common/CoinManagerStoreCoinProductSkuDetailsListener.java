/*
 * Adapts the store coin product list into the coin-product callback. A non-OK response is
 * forwarded unchanged with null. On success, products without an Android product id are removed
 * from the received list in place, and the remaining ids are lower-cased. The listener then gets
 * one BillingSkuDetail per kept id, with the original response code.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingSkuDetail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CoinManagerStoreCoinProductSkuDetailsListener implements CoinManager.GetStoreCoinProductInfoListener {
	public final CoinManager                               coinManager;
	public final CoinManager.GetCoinProductInfoListener    listener;

	public CoinManagerStoreCoinProductSkuDetailsListener(CoinManager coinManager, CoinManager.GetCoinProductInfoListener listener) {
		this.coinManager = coinManager;
		this.listener = listener;
	}

	@Override
	public void onStoreCoinProductInfo(CoinManager.CoinManagerResponse response, List<StoreCoinProductInfo> products) {
		// With no listener the result is dropped, and the product list is left unmodified.
		if (listener == null)
			return;

		if (response.result != CoinManager.CoinManagerResult.RESULT_OK) {
			listener.onCoinProductInfo(response, null);
			return;
		}

		int code = response.code;
		// Collect product ids and drop products without one
		ArrayList<String> productIds = new ArrayList<>();
		// Removing through the iterator changes the caller's list. The products list is non-null
		// here because the fetch runnable sends RESULT_OK only with a parsed list.
		Iterator<StoreCoinProductInfo> iterator = products.iterator();
		while (iterator.hasNext()) {
			String productId = iterator.next().getAndroidProductId();
			if (productId != null && !productId.isEmpty()) {
				// Example: the ids "Coin_100", "" and null leave one product and a productIds list
				// of "coin_100".
				productIds.add(productId.toLowerCase());
				continue;
			}
			iterator.remove();
		}
		// One entry per coin product that has a store product id.
		ArrayList<BillingSkuDetail> skuDetails = new ArrayList<>();
		// The details are created empty; only their count, which equals the number of kept ids,
		// comes from the products.
		for (int i = 0; i < productIds.size(); i++) {
			skuDetails.add(new BillingSkuDetail());
		}
		listener.onCoinProductInfo(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_OK, code), skuDetails);
	}
}
