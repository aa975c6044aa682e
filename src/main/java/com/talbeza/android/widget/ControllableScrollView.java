/*
 * Sends ScrollView scroll changes and the end of each touch gesture to one optional listener,
 * whose methods all default to doing nothing. Every scroll change calls three listener methods in
 * a fixed order, and lifting or cancelling a touch reports the current vertical offset.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * スクロール位置の変化をリスナへ通知するScrollView。
 */
public class ControllableScrollView extends ScrollView {

	/**
	 * スクロール監視リスナ。<br>
	 * 利用側は必要な通知だけを実装する。
	 */
	public interface ScrollListener {
		/** スクロール位置が変わった */
		default void onScrollChanged(int scrollY) {
		}

		/** スクロール位置が変わった(変化前の位置付き) */
		default void onScrollChanged(int top, int oldTop) {
		}

		/** スクロール位置が更新された(変化前の位置付き) */
		default void onScrollUpdate(int scrollY, int oldScrollY) {
		}

		/** 指が離れてスクロール操作が終わった */
		default void onScrollEnded(int top) {
		}
	}

	/**
	 * This is public and can be replaced at any time; null turns notifications off.
	 */
	public ScrollListener scrollListener = null;

	public ControllableScrollView(Context context) {
		super(context);
	}

	public ControllableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ControllableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Copied to a local so the null check and the three calls use one listener, even if the
		// field is reassigned during a callback.
		ScrollListener listener = scrollListener;
		if (listener != null) {
			// The horizontal offsets are not passed on, so the listener sees only vertical
			// positions.
			listener.onScrollChanged(t);
			listener.onScrollChanged(t, oldt);
			listener.onScrollUpdate(t, oldt);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		// Masking drops the pointer-index bits, so the comparisons also work for multi-touch
		// events.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollListener != null) {
			// This runs after super has handled the event, so a fling may still be moving, and the
			// offset is where the view stands when the finger lifts.
			scrollListener.onScrollEnded(getScrollY());
		}
		return result;
	}
}
