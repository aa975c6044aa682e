package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

public class BookShelfSync$13 implements BookShelfSync.ApplyShelfJsonDataResultListener{
	public final BookShelfSync.DoTestApplyBookshelfDBResultListener val$listener;
	
	public BookShelfSync$13(BookShelfSync sync, BookShelfSync.DoTestApplyBookshelfDBResultListener aListener) {
		this.val$listener = aListener;
	}

	@Override
	public void onApplyResult(BookShelfSync.ApplyResult applyResult) {
		// Only RESULT_NG gives false, while OK and NOUPDATE give true. A null listener drops the
		// result.
		if (this.val$listener != null) {
			this.val$listener.onTestApplied(
					applyResult != BookShelfSync.ApplyResult.RESULT_NG);
		}
	}
}
