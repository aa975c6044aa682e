/*
 * Hides and releases the swipe/tap effect image once its animation ends; start and repeat events
 * are ignored.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.talbeza.android.util.ViewUtil;

public class ReaderActivitySwipeTapEffectHideListener implements Animation.AnimationListener {
    public final ImageView swipeTapEffect;

    /**
     * Only the image view is kept; the reader argument is unused.
     */
    public ReaderActivitySwipeTapEffectHideListener(ReaderActivity readerActivity, ImageView imageView) {
        this.swipeTapEffect = imageView;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationStart(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationRepeat(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationEnd(Animation animation) {
        // A null image from the constructor ends here, leaving nothing to hide or release.
        if (this.swipeTapEffect == null) {
            return;
        }
        // Alpha 0 and visibility GONE keep the view from showing again before
        // ViewUtil.releaseView gets it.
        this.swipeTapEffect.setAlpha(0.0f);
        this.swipeTapEffect.setVisibility(View.GONE);
        ViewUtil.releaseView(this.swipeTapEffect);
    }
}
