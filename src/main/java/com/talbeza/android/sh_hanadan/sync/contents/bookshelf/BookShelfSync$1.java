package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;

/**
 * Same wrapper as in pushBookshelfData: it resets retryCount before passing the final result on,
 * so the next sync gets a full retry budget.
 */
public class BookShelfSync$1 implements SyncTargetContents.SyncListener{
	public final BookShelfSync this$0;
	public final SyncTargetContents.SyncListener val$listener;
	public BookShelfSync$1(BookShelfSync sync, SyncTargetContents.SyncListener aListener) {
		this.this$0 = sync;
		this.val$listener = aListener;
	}

	@Override
	public void onResult(SyncTargetContents.SyncListener listener,
			SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse response) {
		this.this$0.retryCount = 0;
		this.val$listener.onResult(this.val$listener, result, response);
	}
}
