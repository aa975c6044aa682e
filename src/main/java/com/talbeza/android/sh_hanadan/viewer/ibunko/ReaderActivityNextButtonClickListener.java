/*
 * Handles a click on the reader's next button by asking the activity to load neighbouring
 * contents, picked by reading direction.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;

public class ReaderActivityNextButtonClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivityNextButtonClickListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * This button follows reading direction: next contents when right-to-left, previous otherwise.
     * ReaderActivityBeforeButtonClickListener mirrors it.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.activity.isReverseDirection()) {
            // Both branches read the current item's id, so contentsItem must be non-null whenever
            // this button can be clicked.
            ReaderActivity.requestNextContents(this.activity, this.activity.contentsItem.getContentsId());
        } else {
            ReaderActivity.requestPreviousContents(this.activity, this.activity.contentsItem.getContentsId());
        }
    }
}
