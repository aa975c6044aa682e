/*
 * Pages a list of drawable resource images in a ViewPager, one inflated layout per page. The
 * public context and imageResIds fields must be set before the pager asks for pages. Each page
 * decodes its image at full size when created and recycles that bitmap when destroyed.
 * currentImageView and currentBitmap track the most recently created page, which may be a
 * preloaded offscreen page rather than the one shown.
 */
package com.talbeza.android.sh_hanadan.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_hanadan.R;

import java.util.List;

/**
 * チュートリアル画面でViewPagerとして使用するアダプタです。
 */
@SuppressWarnings("MagicNumber")
public class TutorialAdapter extends PagerAdapter {

	public interface LoadedImageListener {

	}

	public ImageView currentImageView = null;
	public Bitmap currentBitmap = null;
	public Context context;
	//表示したい画像
	public List<Integer> imageResIds;

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The drawable is detached from the view before its bitmap is recycled, so the view never
		// holds a recycled bitmap.
		container.removeView((LinearLayout) object);
		// The destroyed page's bitmap is released; the tracked fields are cleared only when they
		// refer to that page.
		ImageView imageView = (ImageView) ((LinearLayout) object).findViewById(R.id.pager_item_image);
		Drawable drawable = imageView.getDrawable();
		imageView.setImageDrawable(null);
		if(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null){
			((BitmapDrawable) drawable).getBitmap().recycle();
		}
		if(currentImageView == imageView){
			currentBitmap = null;
			currentImageView = null;
		}
	}

	@Override
	public int getCount() {
		return imageResIds.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int i) {
		Resources r = this.context.getResources();
		LayoutInflater layoutInflater = LayoutInflater.from(this.context);
		LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.tutorial_pager_item, null);
		ImageView imageView = ll.findViewById(R.id.pager_item_image);

		// position indexes imageResIds directly, so it must lie within 0..getCount()-1.
		int imageresID = imageResIds.get(i);

		BitmapFactory.Options options =new BitmapFactory.Options();
		// A sample size of 1 decodes the image at full resolution, with no downscaling.
		options.inSampleSize = 1;
		Bitmap bmp = BitmapFactory.decodeResource(r,imageresID,options);


		imageView.setImageDrawable(null);
		imageView.setImageBitmap(null);
		imageView.setImageBitmap(bmp);
		// Overwritten on every page creation, so these fields refer to the newest page only.
		currentBitmap = bmp;
		currentImageView = imageView;

		imageView.setVisibility(View.VISIBLE);

		// The tag records the page position on the layout.
		ll.setTag(Integer.valueOf(i));
		((ViewPager) container).addView(ll, 0);

		return ll;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// The layout itself is the key object returned by instantiateItem, so a reference
		// comparison is enough.
		return view == ((LinearLayout)o);
	}

	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so a changed
		// imageResIds list takes effect.
		return POSITION_NONE;
	}

}
