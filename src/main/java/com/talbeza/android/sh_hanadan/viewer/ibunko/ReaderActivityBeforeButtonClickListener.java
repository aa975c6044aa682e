package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;

public class ReaderActivityBeforeButtonClickListener implements View.OnClickListener {
    public final ReaderActivity activity;

    public ReaderActivityBeforeButtonClickListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Mirror of ReaderActivityNextButtonClickListener for the before button: previous contents when right-to-left,
     * next otherwise, keyed on the current contents id.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.activity.isReverseDirection()) {
            ReaderActivity.requestPreviousContents(this.activity, this.activity.contentsItem.getContentsId());
        } else {
            ReaderActivity.requestNextContents(this.activity, this.activity.contentsItem.getContentsId());
        }
    }
}
