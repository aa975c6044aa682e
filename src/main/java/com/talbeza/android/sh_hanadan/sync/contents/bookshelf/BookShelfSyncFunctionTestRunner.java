/*
 * Runs a push, pull and apply chain on a supplied BookShelfSync and reports only the apply
 * outcome. The pull starts on a new thread from inside the push callback whatever the push result,
 * and apply runs whatever the pull result. Once the pull returns, jsonData is parsed against the
 * all-books shelf's book ids and the parsed result is discarded. The data then applied comes from
 * the local database through buildLocalBookshelfJsonData. Parse exceptions are only printed, but
 * an exception from starting the pull ends the test with false.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Test run: push jsonData with firstSync false, then pull on a new thread, then apply locally
 * built shelf data. The result goes to testListener.
 */
public class BookShelfSyncFunctionTestRunner implements Runnable {
	   /**
	    * Shared by push, pull and apply, so its retryCount and stored sync date carry across the
	    * steps.
	    */
	   public final BookShelfSync sync;
	   /**
	    * Sent unchanged as the push json and later parsed again as bytes in the platform default
	    * charset.
	    */
	   public final String jsonData;
	   public final BookShelfSync.SyncFunctionTestListener testListener;
	public BookShelfSyncFunctionTestRunner(BookShelfSync sync, String aJsonData, BookShelfSync.SyncFunctionTestListener aTestListener) {
	   this.sync = sync;
	   this.jsonData = aJsonData;
	   this.testListener = aTestListener;
	}

	@Override
	public void run() {
        BookShelfSync.ConnectPushResultListener pushListener = new BookShelfSync.ConnectPushResultListener() {
            @Override
            public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
            	// The pull runs on its own thread, so the push callback returns before the pull
            	// and apply happen.
            	new Thread(new Runnable(){
            		@Override
            		public void run() {
            			// push後にpullしてapply
            			BookShelfSync pullSync = BookShelfSyncFunctionTestRunner.this.sync;
            			BookShelfSync.ConnectPullResultListener pullListener = new BookShelfSync.ConnectPullResultListener() {
            				@Override
            				public void onPullResult(boolean pullSucceeded, MGConnectionManager.MGResponse pullResponse) {
            					try {
                                    // The second argument supplies the all-books shelf's current
                                    // book ids; the parse result is not kept, and parse failures
                                    // do not stop the apply.
                                    BookShelfJsonTools.parseShelfJson(BookShelfSyncFunctionTestRunner.this.jsonData.getBytes(), BookshelfDB.getInstance().getAllShelf().loadAllBookIds(), BookshelfDB.getInstance());
            					} catch (JsonSyntaxException e) {
            						e.printStackTrace();
            					} catch (JsonIOException e) {
            						e.printStackTrace();
            					} catch (IOException e) {
            						e.printStackTrace();
            					} catch (ParseException e) {
            						e.printStackTrace();
            					}
            					BookShelfSync applySync = BookShelfSyncFunctionTestRunner.this.sync;
            					BookShelfSync.DoTestApplyBookshelfDBResultListener applyListener = new BookShelfSync.DoTestApplyBookshelfDBResultListener() {
									@Override
									public void onTestApplied(boolean res) {
										BookShelfSyncFunctionTestRunner.this.testListener.onTestResult(res);
									}
								};
            					// Applies freshly built local data rather than the parsed
            					// jsonData; BookShelfSyncTestApplyResultListener turns the
            					// ApplyResult into the boolean that reaches testListener.
            					applySync.applyBookshelfJsonData(applySync.buildLocalBookshelfJsonData(), new BookShelfSyncTestApplyResultListener(applySync, applyListener));
           					}
           				};
            			try {
            				// Exceptions from starting the pull are printed and reported as a failed
            				// test; pullListener is then not called.
            				pullSync.connectPullBookshelfData(new BookShelfSyncTestPullResultForwarder(pullSync, pullListener));
            			} catch (JSONException e) {
            				e.printStackTrace();
            				BookShelfSyncFunctionTestRunner.this.testListener.onTestResult(false);
            			} catch (IOException e) {
            				e.printStackTrace();
            				BookShelfSyncFunctionTestRunner.this.testListener.onTestResult(false);
            			} catch (ParseException e) {
            				e.printStackTrace();
            				BookShelfSyncFunctionTestRunner.this.testListener.onTestResult(false);
            			}
            		}
            	}).start();
            }
        };
        // firstSync is false, so the push body never includes first_sync.
        sync.connectPushBookshelfData(this.jsonData, false, new BookShelfSyncTestPushResultForwarder(sync, pushListener));
	}
}
