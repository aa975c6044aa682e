/*
 * List view that feeds its own scroll state to a BookListAdapter, hooking itself in as
 * statusListener when that adapter is set.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * extends BookBaseView
 */
public class BookListView extends BookBaseView implements BookListStatusListener {

	public BookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean isPositionVisible(int position) {
		// Adapter positions are shifted past the header rows, and the check includes both ends; 1
		// header, first 3 and last 8 make adapter positions 2 to 7 visible.
		int relativePosition = getHeaderViewsCount() + position; 
		int first = getFirstVisiblePosition();
		int visibleItemCount = getVisibleItemCount();
		return (first <= relativePosition && relativePosition <= first + visibleItemCount);
	}

	public int getVisibleItemCount() {
		return getLastVisiblePosition() - getFirstVisiblePosition();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof BookListAdapter) {
			((BookListAdapter) adapter).statusListener = this;
		}
	}
}
