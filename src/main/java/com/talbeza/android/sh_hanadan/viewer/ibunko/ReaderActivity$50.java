package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;

public class ReaderActivity$50 implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivity$50(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * This button follows reading direction: next contents when right-to-left, previous otherwise.
     * ReaderActivity$51 mirrors it.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.activity.isReverseDirection()) {
            ReaderActivity.requestNextContents(this.activity, this.activity.contentsItem.getContentsId());
        } else {
            ReaderActivity.requestPreviousContents(this.activity, this.activity.contentsItem.getContentsId());
        }
    }
}
