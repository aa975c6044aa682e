package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;

/**
 * Auth listener for a push that got -5. onError returns false.
 */
public class BookShelfSync$5 implements MGAccountManager.AccountManagerAuthListener {
	public final BookShelfSync this$0;
	public final String val$json;
	public final boolean val$first;
	public final BookShelfSync.ConnectPushResultListener val$listener;
	public BookShelfSync$5(BookShelfSync sync, String aJson, boolean aFirst, BookShelfSync.ConnectPushResultListener aListener) {
		this.this$0 = sync;
		this.val$json = aJson;
		this.val$first = aFirst;
		this.val$listener = aListener;
	}

	@Override
	public boolean onError(int requestType, String errorCode) {
		return false;
	}

	@Override
	public void onResult(boolean requestSuccess, int requestType, String resultCode) {
		// The retry runs on a new low-priority thread, so the push listener may be called from
		// there rather than the caller's thread.
		Thread thread = new Thread(new BookShelfSync$5$1(this, requestSuccess, resultCode));
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
