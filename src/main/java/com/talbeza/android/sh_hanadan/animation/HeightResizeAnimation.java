/*
 * Animates a view's height by writing a new layout height on each frame and requesting a relayout.
 * The height moves linearly from startHeight by deltaHeight as the interpolated time runs from 0
 * to 1, and the view must already have layout params.
 */
package com.talbeza.android.sh_hanadan.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightResizeAnimation extends Animation {
    public View view;
    public int deltaHeight;
    public int startHeight;

    public HeightResizeAnimation(View view, int deltaHeight, int startHeight) {
        this.view = view;
        this.deltaHeight = deltaHeight;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // For startHeight 100 and deltaHeight 50, time 0.5 gives 125; a negative delta shrinks the
        // view, and the int cast truncates toward zero.
        int newHeight = (int) (startHeight + deltaHeight * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth,int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
