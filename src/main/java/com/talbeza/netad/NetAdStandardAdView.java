/*
 * Shows a standard ad as a banner drawn once at construction: background color, optional icon and
 * two lines of text. The banner is 480 px wide in portrait or 800 otherwise, and 48 px high.
 * onSizeChanged makes a black buffer of the view's size, onDraw centers the banner in it, and a
 * touch-down opens the ad's link.
 */
package com.talbeza.netad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class NetAdStandardAdView extends View {

	public Context context;
	public String clickUrl;
	public Bitmap drawBuffer;
	public int viewWidth;
	public int viewHeight;
	public Canvas drawCanvas;
	public Canvas bannerCanvas;
	public Bitmap bannerBitmap;
	public int bannerWidth;
	public int bannerHeight;
	public int backgroundColor;
	/**
	 * The icon is scaled into a 36x36 square whose top-left corner is at (6,6).
	 */
	public final Rect iconBounds = new Rect(6, 6, 42, 42);
	public Bitmap iconBitmap;
	public String titleText;
	public String descriptionText;

	public NetAdStandardAdView(Context ctx, Ad ad) {
		super(ctx);
		context = ctx;
		backgroundColor = ad.backgroundColor;
		clickUrl = ad.linkUrl;
		// For standard ads these fields hold the line1 and line2 text, not URLs.
		titleText = truncateText(ad.trackingUrl);
		descriptionText = truncateText(ad.iconUrl);
		boolean portrait = AdManager.getOrientation(context).equals("portrait");
		if (portrait) {
			bannerWidth = 480;
		} else {
			bannerWidth = 800;
		}

		NetAd.getBannerHeight(context);
		// The banner height is fixed at 48.
		bannerHeight = 48;
		int w;
		if (AdManager.getOrientation(context).equals("portrait")) {
			w = 480;
		} else {
			w = 800;
		}

		NetAd.getBannerHeight(context);
		bannerBitmap = Bitmap.createBitmap(w, 48, Bitmap.Config.ARGB_8888);
		bannerCanvas = new Canvas(bannerBitmap);
		iconBitmap = ad.getBitmap(-1);

		bannerCanvas.drawColor(backgroundColor);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(14);

		Paint.FontMetrics fm = paint.getFontMetrics();

		// Text starts at x = 49, to the right of the icon, which ends at x = 42.
		int textLeft = 56 - 7;
		int textTopAndBottom = 14;
		// ascent is negative, so the baseline lies 7 px plus the ascent height below the top; with
		// an ascent of -13 it is 20.
		float titleTop = textTopAndBottom / 2 - fm.ascent;

		float titleLeft = textLeft;

		bannerCanvas.drawText(titleText, titleLeft, titleTop, paint);
		// The description baseline is 48 - 7 = 41.
		float descriptionTop = bannerHeight - textTopAndBottom / 2;
		float descriptionLeft = textLeft;
		bannerCanvas.drawText(descriptionText, descriptionLeft, descriptionTop,
				paint);

		if (iconBitmap != null) {
			int iconWidth = iconBitmap.getWidth();
			int iconHeight = iconBitmap.getHeight();
			Rect iconRect = new Rect(0, 0, iconWidth, iconHeight);
			bannerCanvas.drawBitmap(iconBitmap, iconRect, iconBounds, null);
		}
	}

	/**
	 * Returns at most the first 38 characters; a 50-character string yields its first 38, and null
	 * stays null.
	 */
	public final String truncateText(String s) {
		if (s == null) {
			return null;
		}

		int length = s.length();
		if (length > 38) {
			length = 38;
		}
		String result = s.substring(0, length);
		return result;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Centers the banner: in a 720-px-wide view the offset is 360 - 240 = 120. In a view
		// narrower than the banner the offset is negative, so both sides are cut off. onDraw
		// relies on onSizeChanged having created drawBuffer.
		int i = viewWidth / 2 - bannerWidth / 2;
		drawCanvas.drawBitmap(bannerBitmap, i, 0.0F, null);
		canvas.drawBitmap(drawBuffer, 0.0F, 0.0F, null);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		// The buffer is recreated and cleared to black at each size change.
		drawBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(drawBuffer);
		drawCanvas.drawColor(Color.BLACK);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Action 0 is ACTION_DOWN, which opens clickUrl with ACTION_VIEW. Every event is reported
		// as consumed.
		if (e.getAction() == 0) {
			if (clickUrl == null)
				return true;
			Uri uri = Uri.parse(clickUrl);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			context.startActivity(intent);
			return true;
		}
		return true;
	}

}
