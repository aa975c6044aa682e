/*
 * Extends LoopViewPager to call one optional listener after every layout pass, passing the pager
 * itself along with the changed flag and bounds, so one listener can serve several pagers.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.uphyca.android.loopviewpager.LoopViewPager;

/**
 * レイアウトの完了をリスナへ通知するLoopViewPager。
 */
public class OnLayoutCatchableLoopViewPager extends LoopViewPager {

	public interface OnLayoutListener {
		void onLayout(OnLayoutCatchableLoopViewPager view, boolean changed, int left, int top, int right, int bottom);
	}

	public OnLayoutListener layoutListener = null;

	public OnLayoutCatchableLoopViewPager(Context context) {
		super(context);
	}

	public OnLayoutCatchableLoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		layoutListener = listener;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// super lays the pages out first, so the listener sees children already in place.
		super.onLayout(changed, left, top, right, bottom);
		// With no listener set, layout behaves exactly as in LoopViewPager.
		if (layoutListener != null) {
			layoutListener.onLayout(this, changed, left, top, right, bottom);
		}
	}
}
