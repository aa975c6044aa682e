/*
 * Turns a shelf JSON apply result into a boolean for the wrapped test listener: every result
 * except RESULT_NG counts as success.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

public class BookShelfSyncTestApplyResultListener implements BookShelfSync.ApplyShelfJsonDataResultListener{
	public final BookShelfSync.DoTestApplyBookshelfDBResultListener listener;
	
	public BookShelfSyncTestApplyResultListener(BookShelfSync sync, BookShelfSync.DoTestApplyBookshelfDBResultListener aListener) {
		this.listener = aListener;
	}

	@Override
	public void onApplyResult(BookShelfSync.ApplyResult applyResult) {
		// A null listener silently drops the result.
		if (this.listener != null) {
			this.listener.onTestApplied(
					applyResult != BookShelfSync.ApplyResult.RESULT_NG);
		}
	}
}
