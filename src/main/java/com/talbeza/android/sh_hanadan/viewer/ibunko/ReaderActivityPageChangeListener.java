package com.talbeza.android.sh_hanadan.viewer.ibunko;

import androidx.annotation.NonNull;

import com.talbeza.bookreader.PageChangeListener;

public class ReaderActivityPageChangeListener implements PageChangeListener {
    public final ReaderActivity activity;

    public ReaderActivityPageChangeListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Every page change keeps the reading position and moves the seek bar; the first change may
     * bring the start dialog and closes the loading dialog.
     */
    @Override // com.talbeza.bookreader.PageChangeListener
    public void onPageChanged(@NonNull PageChangeEvent e) {
        if (this.activity.isFinishing()) {
            return;
        }
        this.activity.saveCurrentPosition();
        this.activity.requestFinishLoading();
        this.activity.uiHandler.sendEmptyMessage(4);
    }
}
