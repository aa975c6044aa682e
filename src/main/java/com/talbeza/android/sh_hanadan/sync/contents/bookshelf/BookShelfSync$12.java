package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

public class BookShelfSync$12 implements BookShelfSync.ConnectPullResultListener{
	   public final BookShelfSync.ConnectPullResultListener val$listener;
	public BookShelfSync$12(BookShelfSync sync,BookShelfSync.ConnectPullResultListener aListener) {
		this.val$listener = aListener;
	}

	@Override
	public void onPullResult(boolean succeeded, MGConnectionManager.MGResponse response) {
		// Forwards the pull result to val$listener unchanged.
		this.val$listener.onPullResult(succeeded, response);
	}
}
