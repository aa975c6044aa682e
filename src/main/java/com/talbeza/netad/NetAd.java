/*
 * Returns the banner height for the ad container: 48, whatever AdManager reports as the
 * orientation.
 */
package com.talbeza.netad;

import android.content.Context;

/**
 * 広告関連ユーティリティ
 */
public class NetAd {

	/**
	 * バナーの高さを取得する
	 * @return 広告高さ
	 */
	public static int getBannerHeight(final Context context) {
		if (AdManager.getOrientation(context).equals("portrait")) {
			// 向きに関わらず同じ高さ
		}
		return 48;
	}
}
