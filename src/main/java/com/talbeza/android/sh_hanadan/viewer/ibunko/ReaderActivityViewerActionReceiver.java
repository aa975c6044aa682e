package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReaderActivityViewerActionReceiver extends BroadcastReceiver {
    public final ReaderActivity activity;

    public ReaderActivityViewerActionReceiver(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * When a screen of the viewer's own (bookmarks, settings) hands over to another app the
     * reading position is kept; coming back redraws the page with the current settings.
     */
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || this.activity.isFinishing()) {
            return;
        }
        if (action.equals("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_ONCHANGE_OTHER_APP")) {
            if (this.activity.isBookPageViewReady()) {
                this.activity.saveCurrentPosition();
            }
        } else if (action.equals("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_RESTART_RENDERING")) {
            if (this.activity.isBookPageViewReady()) {
                this.activity.uiHandler.sendEmptyMessage(10);
            }
        }
    }
}
