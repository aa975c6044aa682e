/*
 * Controls a slide overlay holding a progress bar and a close button, hiding it either at once or
 * with a fade of the close button. The visible flag and the two listener fields track animation
 * state. hideListener is non-null only while a fade-out runs, and ShowAnimationListener clears
 * showListener when a show fade ends. Clicking close requests GL mode 6.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;

public class MGSlideControlView implements View.OnClickListener {

    public final View controlView;

    public final CustomProgressBarLayout progressBar;

    public final Button closeButton;

    public MGViewerActivity activity;

    public boolean visible = false;

    public Animation.AnimationListener showListener = null, hideListener = null;

    public MGSlideControlView(Context context, View view) {
    	activity = (MGViewerActivity) context;
        controlView = view;
        progressBar = (CustomProgressBarLayout) controlView.findViewById(R.id.slide_ctrl_progress);
        closeButton = (Button) controlView.findViewById(R.id.slide_ctrl_close);
        closeButton.setOnClickListener(this);
        hide(false);
    }

    public boolean isShown() {
        return controlView.isShown() || visible;
    }

    /**
     * Menu hides the control with a fade and is consumed; back returns false so it passes on; any
     * other key is consumed.
     */
    public boolean handleKey(final int keyCode) {
        boolean result = true;
        if(KeyEvent.KEYCODE_MENU == keyCode) {
            hide(true);
        } else if ( KeyEvent.KEYCODE_BACK == keyCode ){
            result = false;
        }
        return result;
    }

    public boolean shouldPassKey(int keyCode){
		boolean result = true;
    	if( KeyEvent.KEYCODE_BACK == keyCode ){
    		result = false;
    	}
    	return result;
    }

    public void hide(boolean animation) {
        // Returns at once while a fade-out runs or the view is not VISIBLE, so repeated calls
        // start no second animation and leave visible unchanged.
        if (hideListener != null || controlView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (animation) {
            final AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(500);
            // Keeps alpha at 0 after the fade until the end callback sets both views GONE and the
            // progress bar INVISIBLE.
            anim.setFillAfter(true);
            anim.setAnimationListener(hideListener = new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    controlView.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.INVISIBLE);
                    hideListener = null;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            closeButton.startAnimation(anim);
            // Ending a pending show fade sets visible true and clears showListener. visible is
            // then set false below, so this order must hold.
            if (showListener != null) {
                showListener.onAnimationEnd(null);
            }
        } else {
            // Without animation, the progress bar's visibility is left as it is.
            controlView.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        }
        visible = false;
    }

    public void onClick(View view) {
        if (closeButton == view) {
            activity.glView.glHandler.requestApplyMode(6);
        }
    }

    /**
     * Ignores the Animation argument, so hide can call onAnimationEnd(null).
     */
    public static class ShowAnimationListener implements Animation.AnimationListener {
        public final MGSlideControlView control;

        public ShowAnimationListener(MGSlideControlView view) {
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
}
