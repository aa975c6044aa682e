/*
 * Process-wide ad settings kept in mutable static fields, plus a helper turning the current
 * orientation into "landscape" or "portrait".
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 広告取得の共有設定
 */
public class AdManager {

	/**
	 * 広告取得先URL
	 */
	public static String url;

	/**
	 * アプリのパッケージ名(一度取得したものを共有する)
	 */
	public static String packageName;

	/**
	 * 画面の向きを取得する
	 * @return "portrait" または "landscape"
	 */
	public static String getOrientation(final Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		// Every other value, including undefined or square, yields portrait.
		return "portrait";
	}
}
