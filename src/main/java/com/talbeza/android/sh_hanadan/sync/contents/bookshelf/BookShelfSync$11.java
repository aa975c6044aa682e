package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

public class BookShelfSync$11 implements BookShelfSync.ConnectPushResultListener {
	public final BookShelfSync.ConnectPushResultListener val$listener;
	public BookShelfSync$11(BookShelfSync sync, BookShelfSync.ConnectPushResultListener listener) {
		this.val$listener = listener;

	}

	@Override
	public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
        MGConnectionManager.getResultCode(response.resultCode);
		// Passes the push result on unchanged.
		this.val$listener.onPushResult(succeeded, response);
	}

}
