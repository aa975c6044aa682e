/*
 * Builds a slide animator on a view's absolute x position, moving between zero and plus or minus
 * distance. Types 4097 and 8194 mirror each other's directions; any other type returns null.
 */
package com.talbeza.android.sh_hanadan.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtils {
    public static Animator createSlideAnimator(int type, boolean fromRight, View target, int distance) {
        ObjectAnimator sliderAnimator = null;
        if (type == 4097) {
            if (fromRight) {
                // Example: distance 300 animates x from 300 down to 0.
                sliderAnimator = ObjectAnimator.ofFloat(target, "x", new float[]{distance, 0.0f});
            } else {
                sliderAnimator = ObjectAnimator.ofFloat(target, "x", new float[]{0.0f, -distance});
            }
        } else if (type == 8194) {
            if (fromRight) {
                sliderAnimator = ObjectAnimator.ofFloat(target, "x", new float[]{-distance, 0.0f});
            } else {
                sliderAnimator = ObjectAnimator.ofFloat(target, "x", new float[]{0.0f, distance});
            }
        }
        return sliderAnimator;
    }
}
