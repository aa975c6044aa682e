package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.os.Handler;
import android.util.Log;

public class ReaderActivityContentsItemWaitRunnable implements Runnable {
    public int mCount = 0;
    public final ReaderActivity activity;
    public final Handler msgHandler;

    public ReaderActivityContentsItemWaitRunnable(ReaderActivity readerActivity, Handler handler) {
        this.activity = readerActivity;
        this.msgHandler = handler;
    }

    /**
     * Polls every 2000 ms for contentsItem. The fourth miss, about 6 s after the first run,
     * logs a warning and finishes the activity instead of waiting longer.
     */
    @Override // java.lang.Runnable
    public void run() {
        if (this.activity.contentsItem != null) {
            this.activity.requestFinishLoading();
            return;
        }
        this.mCount++;
        if (this.mCount > 3) {
            Log.w("PUBLIS", "ReaderActivity:dismissLoadingDialogIfNecessary() mCurrentItem is null.");
            this.activity.finish();
            return;
        }
        this.msgHandler.postDelayed(this, 2000L);
    }
}
