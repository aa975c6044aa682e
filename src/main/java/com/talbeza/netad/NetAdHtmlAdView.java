/*
 * WebView ad that loads the ad's linkUrl, not its imageUrl, with JavaScript enabled and both
 * scrollbars hidden.
 */
package com.talbeza.netad;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * HTMLタイプ広告
 *
 */
public class NetAdHtmlAdView extends WebView {

	public String url;

	public NetAdHtmlAdView(Context context, Ad adData) {
		super(context);

		this.url = adData.linkUrl;
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		loadUrl(this.url);

	}

}
