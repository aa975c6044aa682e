package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.view.animation.Animation;

/**
 * Show-animation listener. When it ends it marks the control visible and clears showListener, so
 * hide() sees no pending show.
 */
public class MGSlideControlView$1 implements Animation.AnimationListener {
    public final MGSlideControlView control;

    public MGSlideControlView$1(MGSlideControlView view) {
        this.control = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        MGSlideControlView control = this.control;
        control.visible = true;
        control.showListener = null;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
