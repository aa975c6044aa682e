/*
 * Helpers that play short view animations: sliding one view out to the left while another slides
 * in from the right, fading views in or out, playing an animation resource, and stopping a running
 * animation. slideViews, both fadeIn methods and startAnimation pass the duration through
 * durationOrDefault, so -1 means 300 ms. Caller listeners are wrapped, so null listeners are
 * allowed. slideOutAndHide builds on slideViews, and the two-view fadeIn builds on the one-view
 * fadeIn. Each method starts its animations at once on the views passed in.
 */
package com.talbeza.android.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talbeza.android.sh_hanadan.R;

/**
 * Viewアニメーションのユーティリティ
 */
public final class AnimationUtils {

    /**
     * @param duration アニメーション時間。-1の場合は300
     * @return 実際に使うアニメーション時間
     */
    public static int durationOrDefault(int duration) {
        // Only -1 selects the default. Any other value, including 0, is returned unchanged.
        if (duration == -1) return 300;
        return duration;
    }

    /**
     * listenerがnullでも安全に呼び出せるラッパーをanimationに設定する
     */
    public static void setAnimationListener(final Animation animation, final Animation.AnimationListener listener) {
        // The anonymous wrapper forwards each callback only when listener is non-null, so the
        // animation never calls into a null listener. It replaces any listener already set on
        // animation.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) listener.onAnimationEnd(animation);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) listener.onAnimationRepeat(animation);
            }
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) listener.onAnimationStart(animation);
            }
        });
    }

    /**
     * outviewを左へスライドアウトし、inviewを右からスライドインさせる
     *
     * @param outview 出ていくView
     * @param inview 入ってくるView
     * @param duration アニメーション時間。-1の場合は300
     * @param listener {@link Animation.AnimationListener}またはnull
     */
    public static void slideViews(View outview, View inview, int duration, Animation.AnimationListener listener) {
        duration = durationOrDefault(duration);

        // Both offsets use outview's width. With a width of 480, inview moves from +480 to 0 while
        // outview moves from 0 to -480. A width of 0 gives no visible movement.
        TranslateAnimation animationIn  = new TranslateAnimation(outview.getWidth(), 0, 0, 0);
        TranslateAnimation animationOut = new TranslateAnimation(0, -outview.getWidth(), 0, 0);
        animationIn.setDuration(duration);
        animationOut.setDuration(duration);

        animationIn.setAnimationListener(listener);
        // This replaces the listener set on the line above with the null-safe wrapper. Only the
        // incoming animation reports to the caller; the outgoing animation gets an empty wrapper.
        setAnimationListener(animationIn, listener);
        setAnimationListener(animationOut, null);

        // Both animations start together with equal durations, so the caller's onAnimationEnd for
        // inview also marks the end of the whole slide.
        inview.startAnimation(animationIn);
        outview.startAnimation(animationOut);
    }

    /**
     * Transitionが終わったあとにoutviewを非表示にしたい場合
     *
     * @param outview
     * @param inview
     * @param duration
     */
    public static void slideOutAndHide(final View outview, final View inview, int duration) {
        // outview is hidden only after the incoming slide ends, so it stays visible while it
        // slides out. Setting it to GONE also removes it from layout.
        slideViews(outview, inview, duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (outview != null) {
                    outview.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    /**
     * Fade in Transition
     * @param view
     * @param duration
     * @param listener
     */
    public static void fadeIn(View view, int duration, final Animation.AnimationListener listener) {
        duration = durationOrDefault(duration);
        // The fade_in resource defines the animation; its duration is overridden by the computed
        // value.
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) listener.onAnimationEnd(animation);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) listener.onAnimationRepeat(animation);
            }
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) listener.onAnimationStart(animation);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * outviewをフェードアウトし、inviewをフェードインさせる。outviewがinviewと同じならフェードインのみ
     * @param outview 出ていくView
     * @param inview 入ってくるView
     * @param duration アニメーション時間。-1の場合は300
     * @param listener inviewのアニメーションの{@link Animation.AnimationListener}またはnull
     */
    public static void fadeIn(View outview, View inview, int duration, Animation.AnimationListener listener) {
        // When outview is null or is the same view as inview, only the fade-in runs. Starting a
        // second animation on the same view would replace the fade-out.
        if (outview != null && outview != inview) {
            Animation anim = android.view.animation.AnimationUtils.loadAnimation(outview.getContext(), R.anim.fade_out);
            // The raw duration is passed on to the one-view fadeIn, which applies the same
            // default, so both fades last equally long.
            anim.setDuration(durationOrDefault(duration));
            outview.startAnimation(anim);
        }
        fadeIn(inview, duration, listener);
    }

    /**
     * アニメーションリソースをviewで再生する
     * @param animResId アニメーションのリソースID
     * @param duration アニメーション時間。-1の場合は300
     * @param listener {@link Animation.AnimationListener}またはnull
     */
    public static void startAnimation(View view, int animResId, int duration, Animation.AnimationListener listener) {
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animResId);
        anim.setDuration(durationOrDefault(duration));
        setAnimationListener(anim, listener);
        view.startAnimation(anim);
    }

    /**
     * Viewに設定されているアニメーションを中断してクリアする
     * @param view 対象のView
     */
    public static void clearViewAnimation(View view) {
        // Calling reset before clearAnimation returns the animation to its initial state. A view
        // with no animation is left untouched.
        Animation animation = view.getAnimation();
        if(animation != null){
            animation.reset();
            view.clearAnimation();
        }
    }

}
