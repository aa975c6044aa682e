package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.bookreader.AnalysisListener;

public class ReaderActivityAnalysisListener implements AnalysisListener {
    public final ReaderActivity activity;

    public ReaderActivityAnalysisListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * While the book is analysed the seek bar shows its progress bar (message 4).
     */
    @Override // com.talbeza.bookreader.AnalysisListener
    public void onAnalysisStarted(boolean animationRequested) {
        this.activity.uiHandler.sendEmptyMessage(4);
    }

    /**
     * Once analysis ends the loading dialog closes (message 3 is ignored while analysing) and the
     * seek bar gets the page count.
     */
    @Override // com.talbeza.bookreader.AnalysisListener
    public void onAnalysisFinished(boolean isSuccess) {
        this.activity.requestFinishLoading();
        this.activity.uiHandler.sendEmptyMessage(4);
    }
}
