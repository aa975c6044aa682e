package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class BookShelfSync$6$1 implements Runnable {
	   public final BookShelfSync$6 this$1;
	   public final boolean val$requestSuccess;
	   public final String val$resultCode;
	public BookShelfSync$6$1(BookShelfSync$6 anOuter, boolean aRequestSuccess
	           , String aResultCode) {
	                this.this$1 = anOuter;
	                this.val$requestSuccess = aRequestSuccess;
	                this.val$resultCode = aResultCode;
	}

	@Override
	public void run() {
	   // The counter is shared with push and reset only on final failure or final sync result.
	   this.this$1.this$0.retryCount++;
	   if (this.val$requestSuccess && this.this$1.this$0.retryCount < 3) {
	       // Any exception from the retried pull becomes an L08 failure via notifyPullFailure, so
	       // the listener is still called once.
	       try {
	           this.this$1.this$0.connectPullBookshelfData2(this.this$1.val$listener);
	       } catch (JSONException e) {
	           BookShelfSync.notifyPullFailure(this.this$1.this$0, this.this$1.val$listener);
	           e.printStackTrace();
	       } catch (IOException e) {
	           BookShelfSync.notifyPullFailure(this.this$1.this$0, this.this$1.val$listener);
	           e.printStackTrace();
	       } catch (ParseException e) {
	           BookShelfSync.notifyPullFailure(this.this$1.this$0, this.this$1.val$listener);
	           e.printStackTrace();
	       }
	   }
	   else
	   {
	       // Final auth failure: errorCode -17 for result code 010, and -5 otherwise. retryCount
	       // resets before the listener runs.
	       int errorCodeInt = -5;
	       if (this.val$resultCode.equals("010")) {
	           errorCodeInt = -17;
	       }
	       MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
	       response.resultCode = this.val$resultCode;
	       response.resultCode = MGConnectionManager.errorCodeToString(errorCodeInt);
	       this.this$1.this$0.retryCount = 0;
	       Log.e( "PUBLIS", "BookShelfSync#connectPullBookshelfData() auth error" ) ;
	       this.this$1.val$listener.onPullResult(false, response);
	   }
	}
}
