package com.talbeza.android.sh_hanadan.main;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.pagerview.PagerView;
import com.talbeza.android.util.AnimationUtils;

/**
 * Shows the bookshelf button while the pager scrolls and hides it when scrolling ends.
 * bookshelfButtonShown keeps repeated events from restarting a fade.
 */
public class MainActivityBookshelfButtonScrollListener implements PagerView.PagerScrollListener {
    public final MainActivity activity;

    public MainActivityBookshelfButtonScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStart() {
        MainActivity activity = this.activity;
        View view = activity.bookshelfButton;
        if (view == null) {
            Log.e("PUBLIS", "MainActivity::showBookshelfButtonIfNecessary bookshelf button has not been initialized.");
        } else if (!activity.bookshelfButtonShown) {
            // Set before the 400 ms fade-in starts, so another scroll start during the animation
            // is ignored.
            activity.bookshelfButtonShown = true;
            AnimationUtils.fadeIn(view, 400, new MainActivityBookshelfButtonFadeInListener(activity));
        }
    }

    @Override
    public void onScrollEnd() {
        MainActivity activity = this.activity;
        View view = activity.bookshelfButton;
        if (view == null) {
            Log.e("PUBLIS", "MainActivity::hideBookshelfButtonIfNecessary bookshelf button has not been initialized.");
        } else if (activity.bookshelfButtonShown) {
            // Cleared before the fade-out starts, so a scroll start during the fade-out can fade
            // the button back in.
            activity.bookshelfButtonShown = false;
            MainActivityBookshelfButtonFadeOutListener hideListener = new MainActivityBookshelfButtonFadeOutListener(activity);
            int duration = AnimationUtils.durationOrDefault(400);
            // Fade the button out and hide it once the animation ends
            Animation animation = android.view.animation.AnimationUtils.loadAnimation(view.getContext(),
                    R.anim.fade_out);
            animation.setDuration(duration);
            AnimationUtils.setAnimationListener(animation, hideListener);
            view.startAnimation(animation);
        }
    }
}
