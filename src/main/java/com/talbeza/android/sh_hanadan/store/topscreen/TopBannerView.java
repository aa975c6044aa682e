/*
 * Runs an auto-advancing banner carousel made of a looping pager, indicator radio buttons and
 * previous and next buttons, wired by static listener classes that read this view's public fields.
 * Calling setChangeBannerState(true) starts a Timer that fires every five seconds. Its task posts
 * NextBannerRunnable to the activity's UI thread, which moves to the next page and wraps from the
 * last page to the first. Selecting a page checks the matching indicator, and tapping an indicator
 * jumps to the page stored in its tag. clear() stops the timer and drops the listeners and
 * references.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ストアTOP画面用バナー表示View
 */
public class TopBannerView extends LinearLayout {

	/**
	 * Keeps the context that was passed in, while the superclass receives the application context.
	 */
	public Context context = null;

	public LayoutInflater inflater = null;

	public LoopViewPager viewPager = null;

	public RadioGroup indicatorGroup = null;

	public Button prevButton = null;

	public Button nextButton = null;

	public Timer timer = null;

	public BannerChangeTimerTask changeTask = null;

	public List<RadioButton> indicators = new ArrayList<RadioButton>();

	public TopBannerAdapter adapter = null;

	public FragmentActivity activity;

	public StoreTopView storeTopView;

	public TopBannerView(Context context) {
		super(context.getApplicationContext());

		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Stops the timer first so that no queued advance runs while fields are being nulled.
	 * prevButton, nextButton and indicators are used without null checks, so they must already be
	 * set, and clear can be called only once.
	 */
	public void clear() {
		if (changeTask != null) {
			changeTask.cancel();
			changeTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		inflater = null;
		context = null;
		activity = null;
		storeTopView = null;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
			viewPager = null;
		}
		adapter = null;
		prevButton.setOnClickListener(null);
		prevButton = null;
		nextButton.setOnClickListener(null);
		nextButton = null;
		for (RadioButton ir : indicators) {
			ir.setOnClickListener(null);
		}
		indicators = null;
		indicatorGroup = null;
	}

	public TopBannerView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);

		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * With true, a timer starts only if none is running, so repeated calls do not stack timers.
	 * With false, both the task and the timer are cancelled.
	 */
	public void setChangeBannerState(boolean flag) {
		if (flag) {
			if (timer == null && changeTask == null) {
				timer = new Timer();
				changeTask = new BannerChangeTimerTask(this);
				// The first advance comes after 5000 ms and then repeats every 5000 ms.
				timer.schedule(changeTask, 5000, 5000);
			}
		} else {
			if (changeTask != null) {
				changeTask.cancel();
				changeTask = null;
			}

			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	public static class BannerChangeTimerTask extends TimerTask {

		public TopBannerView topBannerView = null;

		public BannerChangeTimerTask(TopBannerView topBannerView) {
			this.topBannerView = topBannerView;
		}

		@Override
		public void run() {
			// Runs on the timer thread, so it only hands the page change to the UI thread. Nothing
			// is posted while activity is null.
			Activity activity = topBannerView.activity;
			if (activity != null) {
				activity.runOnUiThread(new NextBannerRunnable(topBannerView));
			}
		}

	}

	public static class IndicatorPageChangeListener implements LoopViewPager.OnPageChangeListener
	{
		public final TopBannerView topBannerView;

		public IndicatorPageChangeListener(TopBannerView topBannerView)
		{
			this.topBannerView = topBannerView;
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position)
		{
			// position indexes the indicators list directly, so there must be one indicator per
			// page, in page order.
			RadioButton indicator = this.topBannerView.indicators.get(position);
			if (indicator != null) {
				indicator.setChecked(true);
			}
		}
	}

	public static class IndicatorClickListener implements View.OnClickListener
	{
		public final TopBannerView topBannerView;

		public IndicatorClickListener(TopBannerView topBannerView)
		{
			this.topBannerView = topBannerView;
		}

		@Override
		public void onClick(View view)
		{
			RadioButton indicator = (RadioButton)view;
			// Each indicator's tag must hold its page index as an Integer.
			this.topBannerView.viewPager.setCurrentItem(((Integer)indicator.getTag()).intValue());
		}
	}

	public static class PrevButtonClickListener implements View.OnClickListener
	{
		public final TopBannerView topBannerView;

		public PrevButtonClickListener(TopBannerView topBannerView)
		{
			this.topBannerView = topBannerView;
		}

		@Override
		public void onClick(View view)
		{
			// Going back from the first page wraps to the last: at page 0, i is -1, so with five
			// banners the pager moves to page 4.
			int i = this.topBannerView.viewPager.getCurrentItem() - 1;
			if (i >= 0) {
				this.topBannerView.viewPager.setCurrentItem(i);
			} else {
				this.topBannerView.viewPager.setCurrentItem(this.topBannerView.adapter.getCount() - 1);
			}
		}
	}

	public static class NextButtonClickListener implements View.OnClickListener
	{
		public final TopBannerView topBannerView;

		public NextButtonClickListener(TopBannerView topBannerView)
		{
			this.topBannerView = topBannerView;
		}

		@Override
		public void onClick(View view)
		{
			// Going forward from the last page wraps to the first: with five banners, page 4 gives
			// 5, which is not below 5, so the pager moves to page 0.
			int i = this.topBannerView.viewPager.getCurrentItem() + 1;
			if (i < this.topBannerView.adapter.getCount()) {
				this.topBannerView.viewPager.setCurrentItem(i);
			} else {
				this.topBannerView.viewPager.setCurrentItem(0);
			}
		}
	}

	public static class NextBannerRunnable implements Runnable
	{
		public final TopBannerView topBannerView;

		public NextBannerRunnable(TopBannerView topBannerView)
		{
			this.topBannerView = topBannerView;
		}

		@Override
		public void run()
		{
			// viewPager is null after clear(), so a run that was already posted does nothing.
			if (this.topBannerView.viewPager != null) {
				int next = this.topBannerView.viewPager.getCurrentItem() + 1;
				if (next < this.topBannerView.adapter.getCount()) {
					this.topBannerView.viewPager.setCurrentItem(next);
				} else {
					this.topBannerView.viewPager.setCurrentItem(0);
				}
			}
		}
	}

}
