package com.talbeza.android.sh_hanadan.main;

import android.view.View;
import android.view.animation.Animation;

public class MainActivityBookshelfButtonFadeInListener implements Animation.AnimationListener {
    public final MainActivity activity;

    public MainActivityBookshelfButtonFadeInListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Makes the button VISIBLE once the fade-in ends. The call is skipped if the activity's button
     * reference is null by then.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        View view = activity.bookshelfButton;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
