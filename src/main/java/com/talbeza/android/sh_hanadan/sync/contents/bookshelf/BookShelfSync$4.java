package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;

/**
 * Push result handler that starts pull and apply only on success. A failed push ends the sync as
 * RESULT_NG_WITH_NETWORK.
 */
public class BookShelfSync$4 implements BookShelfSync.ConnectPushResultListener {
	public final BookShelfSync this$0;
	public final SyncTargetContents.SyncListener val$listener;
	public BookShelfSync$4(BookShelfSync sync, SyncTargetContents.SyncListener aListener) {
		this.this$0 = sync;
		this.val$listener = aListener;
	}

	@Override
	public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
		if (!succeeded) {
			this.val$listener.onResult(this.val$listener
					, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK
					, response);
			return;
		}

		this.this$0.pullAndApply(this.val$listener);
	}
}
