package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

public class BookShelfSync$5$1 implements Runnable {
	   public final BookShelfSync$5 this$1;
	   public final boolean val$requestSuccess;
	   public final String val$resultCode;
	public BookShelfSync$5$1(BookShelfSync$5 anOuter, boolean aRequestSuccess
	           , String aResultCode) {
	       this.this$1 = anOuter;
	       this.val$requestSuccess = aRequestSuccess;
	       this.val$resultCode = aResultCode;
	}

	@Override
	public void run() {
		// The counter is shared with pull. After the increment, 1 and 2 allow a retry, so at most
		// two extra pushes follow. A failed auth ends at once, with errorCode -17 for result code
		// 010 and -5 otherwise.
		this.this$1.this$0.retryCount++;
		if (this.val$requestSuccess && this.this$1.this$0.retryCount < 3) {
			this.this$1.this$0.connectPushBookshelfData2(this.this$1.val$json, this.this$1.val$first, this.this$1.val$listener);
		}
		else
		{
			Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() auth error") ;
			int errorCodeInt = -5;
			if (this.val$resultCode.equals("010")) {
				errorCodeInt = -17;
			}
			MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
			response.resultCode = this.val$resultCode;
			response.resultCode = MGConnectionManager.errorCodeToString(errorCodeInt);
			// Reset before notifying, so a later sync starts from zero.
			this.this$1.this$0.retryCount = 0;
			this.this$1.val$listener.onPushResult(false, response);
		}
		
	}

}
