/*
 * Listens for the tap-area indicator hiding itself and then asks the magazine viewer activity to
 * run its PPV dialog check.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import com.talbeza.android.sh_hanadan.widget.TapAreaIndicator;

public class MGViewerActivityTapAreaAutoHideListener implements TapAreaIndicator.OnAutoHideListener {
    public final MGViewerActivity activity;

    public MGViewerActivityTapAreaAutoHideListener(MGViewerActivity viewerActivity) {
        this.activity = viewerActivity;
    }

    /**
     * Once the tap-area hint hides itself, the PPV purchase guide may follow.
     */
    @Override // com.talbeza.android.sh_hanadan.widget.TapAreaIndicator.OnAutoHideListener
    public void onAutoHide() {
        // A finishing activity is skipped, so no dialog is requested for a screen that is going
        // away.
        if (this.activity.isFinishing()) {
            return;
        }
        this.activity.showPpvDialogIfNeeded();
    }
}
