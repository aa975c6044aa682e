/*
 * Animation listener that sets the activity's bookshelf button to GONE when a fade-out ends, so it
 * stops taking layout space; start and repeat events are ignored.
 */
package com.talbeza.android.sh_hanadan.main;

import android.view.View;
import android.view.animation.Animation;

public class MainActivityBookshelfButtonFadeOutListener implements Animation.AnimationListener {
    public final MainActivity activity;

    public MainActivityBookshelfButtonFadeOutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The button is read when the animation ends rather than at construction, and a null
        // reference skips the call.
        View view = activity.bookshelfButton;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
