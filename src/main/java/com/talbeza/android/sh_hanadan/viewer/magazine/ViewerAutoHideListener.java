/*
 * When the tap-area guide hides itself, asks the viewer whether to show the pay-per-view dialog,
 * just as a touch does in onTouchEvent.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import com.talbeza.android.sh_hanadan.widget.TapAreaIndicator;

public class ViewerAutoHideListener implements TapAreaIndicator.OnAutoHideListener {
    private final MGViewerActivity activity;
    public ViewerAutoHideListener(final MGViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoHide() {
        activity.showPpvDialogIfNeeded();
    }


}
