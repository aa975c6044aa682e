/*
 * Animates the header view and the loop view pager together to the vertical offset carried in the
 * message's what value. The offset is first clamped to between minus the activity's
 * selectedPosition and zero. Both views then move by the same translation over 200 ms and return
 * to full opacity.
 */
package com.talbeza.android.sh_hanadan.main;

import android.os.Handler;
import android.os.Message;
import android.view.ViewPropertyAnimator;

public class MainActivityHeaderOffsetHandler extends Handler {
    public final MainActivity activity;

    public MainActivityHeaderOffsetHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        int offset = message.what;
        MainActivity activity = this.activity;
        // Example: with selectedPosition 120, a what of -300 becomes -120 and a what of 40 becomes
        // 0.
        int minOffset = -activity.selectedPosition;
        // Clamp the offset to the range [-selectedPosition, 0]
        if (offset <= minOffset) {
            offset = minOffset;
        } else if (offset >= 0) {
            offset = 0;
        }
        ViewPropertyAnimator animator = activity.headerView.animate();
        float translation = offset;
        animator.translationY(translation).setDuration(200L).alpha(1.0F).start();
        activity.loopViewPager.animate().translationY(translation).setDuration(200L).alpha(1.0F).start();
    }
}
