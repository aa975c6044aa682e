package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;

/**
 * Auth listener for a pull that got -5. onError returns false.
 */
public class BookShelfSync$6 implements MGAccountManager.AccountManagerAuthListener {
	public final BookShelfSync this$0;
	public final BookShelfSync.ConnectPullResultListener val$listener;
	public BookShelfSync$6(BookShelfSync sync, BookShelfSync.ConnectPullResultListener aListener) {
		   this.this$0 = sync;
		   this.val$listener = aListener;

		}

		@Override
		public boolean onError(int requestType, String errorCode) {
		   return false;
		}

		@Override
		public void onResult(boolean requestSuccess, int requestType, String resultCode) {
		   // The retry runs on a new low-priority thread, so the pull listener is then called from
		   // that thread.
		   Thread reauthThread = new Thread(new BookShelfSync$6$1(this, requestSuccess, resultCode));
		   reauthThread.setPriority(Thread.MIN_PRIORITY);
		   reauthThread.start() ;
		}
}
