/*
 * Full-size ad view that shows the ad's Bitmap scaled to fit and opens the ad's link when touched.
 * Both the background color and the link are taken from the Ad when the view is built.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * バナータイプ広告
 *
 */
public class NetAdBannerAdView extends FrameLayout {

	/**
	 * バックグラウンド色
	 */
	public int backgroundColor;

	/**
	 * リンクURL
	 */
	public String linkUrl;

	/**
	 * コンテキスト
	 */
	public Context context;

	/**
	 * イメージ
	 */
	public ImageView imageView;



	/**
	 * constructor
	 *
	 * @param context
	 * @param adData
	 */
	public NetAdBannerAdView(Context context, Ad adData) {

		super(context);
		this.context = context;
		this.backgroundColor = adData.backgroundColor;
		this.linkUrl = adData.linkUrl;

		// 背景色
		this.setBackgroundColor(backgroundColor);
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		this.imageView = new ImageView(context);
		// A maxSize of -1 is its own cache key in Ad, kept apart from the size 30 that hasBitmap
		// uses.
		imageView.setImageBitmap(adData.getBitmap(-1));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		final FrameLayout.LayoutParams layoutImageParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.addView(imageView, layoutImageParam);
	}

	/**
	 * onTouchEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//acción de clic
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Every touch event is consumed. A press with no link does nothing, and each press
			// with a link starts an ACTION_VIEW intent for it.
			if (linkUrl == null) return true;
			Uri uri = Uri.parse(linkUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			this.context.startActivity(i);
		}
		return true;
	}
}
