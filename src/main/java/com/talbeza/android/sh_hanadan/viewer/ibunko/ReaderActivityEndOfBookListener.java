package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.bookreader.EndOfBookListener;

public class ReaderActivityEndOfBookListener implements EndOfBookListener {
    public final ReaderActivity activity;

    public ReaderActivityEndOfBookListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Turning past the last page counts as having read the book to its end; the end function
     * dialog (message 5) follows where it is enabled.
     */
    @Override // com.talbeza.bookreader.EndOfBookListener
    public void onEndOfBook(boolean isLastPage) {
        if (!isLastPage) {
            return;
        }
        this.activity.endFunctionEnabled = true;
        this.activity.saveCurrentPosition();
        if (this.activity.endFunctionEnabledFlag) {
            this.activity.uiHandler.sendEmptyMessage(5);
        }
    }

    @Override // com.talbeza.bookreader.EndOfBookListener
    public void onStartOfBook(boolean isFirstPage) {
    }
}
