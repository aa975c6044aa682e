/*
 * Downloads the store's coin product catalogue and reports it through one listener callback. When
 * a listener is present, every path ends in exactly one onStoreCoinProductInfo call: offline, HTTP
 * error, parse failure, or success with the decoded list. The response code is -1 when offline.
 * Otherwise it is the value from getResultCode, which is 0 on the parse-error and success paths.
 */
package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

public class CoinManagerFetchStoreCoinProductsRunnable implements Runnable
{
	public final CoinManager.GetStoreCoinProductInfoListener listener;
	public final CoinManager coinManager;


	public CoinManagerFetchStoreCoinProductsRunnable(CoinManager coinManager, CoinManager.GetStoreCoinProductInfoListener listener)
	{
		this.coinManager = coinManager;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Without a listener there is nowhere to deliver the result, so no request is made at all.
		if (listener == null)
			return;

		if (MGConnectionManager.isOffline()) {
			listener.onStoreCoinProductInfo(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_FAILED_OFFLINE, -1), null);
			return;
		}

		String url = "?aid=" + "YOUR_APP_ID" + "&aver=" + "1.2.23";

		MGConnectionManager.MGResponse response = MGConnectionManager.request(MGConnectionManager.storeCoinProductsUrl + url, null, true, true, -1, -1);
		// A null response is replaced by an empty one, so its status code still goes through
		// getResultCode instead of being dereferenced as null.
		if (response == null) {
			response = new MGConnectionManager.MGResponse();
		}
		// getResultCode yields 0 for success; any other value is passed to the listener as the
		// HTTP error code.
		int httpStatusCode = MGConnectionManager.getResultCode(response.statusCode);
		if (httpStatusCode != 0) {
			// HTTPエラー
			listener.onStoreCoinProductInfo(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_FAILED_HTTP_ERROR, httpStatusCode), null);
			return;
		}

		byte[] data = response.body;
		List<StoreCoinProductInfo> products;
		if (data == null) {
			Log.w("PUBLIS", "CoinManager::parseCoinProducts() byte[] data is null.");
			products = null;
		} else {
			try {
				Gson gson = new Gson();
				// The TypeToken subclass carries the element type, so Gson can decode the JSON
				// array into StoreCoinProductInfo objects. Empty input makes Gson return null,
				// which lands in the parse-error branch below.
				Type type = new CoinManagerStoreCoinProductListType(coinManager).getType();
				products = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), type);
			} catch (JsonSyntaxException e) {
				Log.e("PUBLIS", "CoinManager::parseCoinInfo() JsonSyntaxException.");
				e.printStackTrace();
				products = null;
			} catch (JsonIOException e) {
				Log.e("PUBLIS", "CoinManager::parseCoinInfo JsonIOException.");
				e.printStackTrace();
				products = null;
			}
		}
		// A null body, malformed JSON and an empty decode all arrive here as null and are reported
		// the same way.
		if (products == null) {
			listener.onStoreCoinProductInfo(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_FAILED_PARSE_ERROR, httpStatusCode), null);
			return;
		}
		listener.onStoreCoinProductInfo(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_OK, httpStatusCode), products);
	}
}
