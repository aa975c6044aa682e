/*
 * Wraps a ConnectPushResultListener and passes each push result on to it. The BookShelfSync
 * constructor argument is not kept.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

public class BookShelfSyncTestPushResultForwarder implements BookShelfSync.ConnectPushResultListener {
	public final BookShelfSync.ConnectPushResultListener listener;
	public BookShelfSyncTestPushResultForwarder(BookShelfSync sync, BookShelfSync.ConnectPushResultListener listener) {
		this.listener = listener;

	}

	@Override
	public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
        // response.resultCode is read here, so a null response throws NullPointerException before
        // the listener sees the result.
        MGConnectionManager.getResultCode(response.resultCode);
		// Passes the push result on unchanged.
		this.listener.onPushResult(succeeded, response);
	}

}
