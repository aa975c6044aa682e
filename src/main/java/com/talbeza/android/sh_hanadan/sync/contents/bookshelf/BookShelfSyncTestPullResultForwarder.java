/*
 * Wraps a ConnectPullResultListener and passes each pull result to it. A null listener makes
 * onPullResult throw NullPointerException.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

public class BookShelfSyncTestPullResultForwarder implements BookShelfSync.ConnectPullResultListener{
	   public final BookShelfSync.ConnectPullResultListener listener;
	/**
	 * The sync argument is not kept. Only aListener is stored.
	 */
	public BookShelfSyncTestPullResultForwarder(BookShelfSync sync,BookShelfSync.ConnectPullResultListener aListener) {
		this.listener = aListener;
	}

	@Override
	public void onPullResult(boolean succeeded, MGConnectionManager.MGResponse response) {
		// Forwards the pull result to listener unchanged.
		this.listener.onPullResult(succeeded, response);
	}
}
