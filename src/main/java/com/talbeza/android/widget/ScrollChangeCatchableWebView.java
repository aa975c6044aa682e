/*
 * Extends WebView to pass every scroll change, with the new and old offsets on both axes, to one
 * optional listener set through the public field or the setter.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * スクロール位置の変化をリスナへ通知するWebView。
 */
public class ScrollChangeCatchableWebView extends WebView {

	public interface OnScrollChangedListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public OnScrollChangedListener scrollChangedListener = null;

	public ScrollChangeCatchableWebView(Context context) {
		super(context);
	}

	public ScrollChangeCatchableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollChangeCatchableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		scrollChangedListener = listener;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener runs after super, so WebView's own scroll handling is already finished.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedListener != null) {
			// This is called on each change, possibly many times during one fling, so work done in
			// the listener adds up.
			scrollChangedListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
