package com.talbeza.android.sh_hanadan.main;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener for the store view animation. The back key is blocked while it runs, and storeViewAvailable
 * becomes true only after it ends.
 */
public class MainActivityStoreViewAnimationListener implements Animation.AnimationListener {
    public final MainActivity activity;

    public MainActivityStoreViewAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View storeView = activity.storeView;
        if (storeView != null) {
            storeView.setVisibility(View.VISIBLE);
        }
        // The back key is unblocked only here, so it stays blocked if the animation never ends.
        activity.backKeyBlocked = false;
        MainActivity.storeViewAvailable = true;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        View storeView = activity.storeView;
        if (storeView != null) {
            storeView.setVisibility(View.VISIBLE);
        }
        activity.backKeyBlocked = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
