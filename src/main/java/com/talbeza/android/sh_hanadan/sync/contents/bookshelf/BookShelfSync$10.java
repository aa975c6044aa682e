package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Test run: push val$jsonData with firstSync false, then pull on a new thread, then apply locally
 * built shelf data. The result goes to val$l.
 */
public class BookShelfSync$10 implements Runnable {
	   public final BookShelfSync this$0;
	   public final String val$jsonData;
	   public final BookShelfSync.SyncFunctionTestListener val$l;
	public BookShelfSync$10(BookShelfSync sync, String aJsonData, BookShelfSync.SyncFunctionTestListener aL) {
	   this.this$0 = sync;
	   this.val$jsonData = aJsonData;
	   this.val$l = aL;
	}

	@Override
	public void run() {
        BookShelfSync sync = this.this$0;
        BookShelfSync.ConnectPushResultListener pushListener = new BookShelfSync.ConnectPushResultListener() {
            @Override
            public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
            	// The pull runs on its own thread rather than inside the push callback.
            	new Thread(new Runnable(){
            		@Override
            		public void run() {
            			// push後にpullしてapply
            			BookShelfSync pullSync = BookShelfSync$10.this.this$0;
            			BookShelfSync.ConnectPullResultListener pullListener = new BookShelfSync.ConnectPullResultListener() {
            				@Override
            				public void onPullResult(boolean pullSucceeded, MGConnectionManager.MGResponse pullResponse) {
            					try {
                                    // Parse exceptions are only printed, and the apply step below
                                    // runs either way.
                                    BookShelfJsonTools.parseShelfJson(BookShelfSync$10.this.val$jsonData.getBytes(), BookshelfDB.getInstance().getAllShelf().loadAllBookIds(), BookshelfDB.getInstance());
            					} catch (JsonSyntaxException e) {
            						e.printStackTrace();
            					} catch (JsonIOException e) {
            						e.printStackTrace();
            					} catch (IOException e) {
            						e.printStackTrace();
            					} catch (ParseException e) {
            						e.printStackTrace();
            					}
            					BookShelfSync applySync = BookShelfSync$10.this.this$0;
            					BookShelfSync.DoTestApplyBookshelfDBResultListener applyListener = new BookShelfSync.DoTestApplyBookshelfDBResultListener() {
									@Override
									public void onTestApplied(boolean res) {
										BookShelfSync$10.this.val$l.onTestResult(res);
									}
								};
            					// The apply step uses buildLocalBookshelfJsonData, not the pulled
            					// response.
            					applySync.applyBookshelfJsonData(applySync.buildLocalBookshelfJsonData(), new BookShelfSync$13(applySync, applyListener));
           					}
           				};
            			try {
            				// Exceptions from starting the pull are printed and reported as a failed
            				// test; pullListener is then not called.
            				pullSync.connectPullBookshelfData2(new BookShelfSync$12(pullSync, pullListener));
            			} catch (JSONException e) {
            				e.printStackTrace();
            				BookShelfSync$10.this.val$l.onTestResult(false);
            			} catch (IOException e) {
            				e.printStackTrace();
            				BookShelfSync$10.this.val$l.onTestResult(false);
            			} catch (ParseException e) {
            				e.printStackTrace();
            				BookShelfSync$10.this.val$l.onTestResult(false);
            			}
            		}
            	}).start();
            }
        };
        sync.connectPushBookshelfData2(this.val$jsonData, false, new BookShelfSync$11(sync, pushListener));
	}
}
