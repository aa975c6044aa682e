package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
		// The view itself uses the application context, while the passed context is kept for the
		// inflater.
		super(context.getApplicationContext());

		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Stops auto-advance and drops all references. prevButton and nextButton must be set when this
	 * runs, because they are used without a null check.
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
	 * With true, the banner advances every 5000 ms after a first 5000 ms delay, and repeated true
	 * calls add no second timer. With false, both the task and the timer are cancelled.
	 */
	public void setChangeBannerState(boolean flag) {
		if (flag) {
			if (timer == null && changeTask == null) {
				timer = new Timer();
				changeTask = new BannerChangeTimerTask(this);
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

		/**
		 * Runs on the timer thread, so the page change is posted to the UI thread. Nothing happens
		 * while activity is null.
		 */
		@Override
		public void run() {
			Activity activity = topBannerView.activity;
			if (activity != null) {
				activity.runOnUiThread(new TopBannerView$5(topBannerView));
			}
		}

	}

}
