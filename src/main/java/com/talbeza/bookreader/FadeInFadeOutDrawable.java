/*
 * Wraps another Drawable and draws it through a timed alpha cycle: a wait, a linear fade-in, a
 * fully shown hold, a linear fade-out, then nothing. setVisible(true, true) computes the absolute
 * uptime deadline of each phase. draw picks the phase from the current uptime, sets the inner
 * alpha, and schedules the next redraw either at once or at the next phase boundary. Size,
 * padding, state, level, bounds and color filter pass through to the inner drawable, and its own
 * invalidate and schedule requests are rerouted through CallbackProxy.
 */
package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

/**
 * 設定した Drawable に使用した場合
 * フェードイン -> 表示 -> フェードアウト -> 非表示
 * と いうアニメーションをしてくれる Drawable
 */
public class FadeInFadeOutDrawable extends Drawable{
    private static final int MAX_ALPHA = 255;
    private final Drawable mDrawable;
    private final int mIntervalUntilFadeIn;  // アニメーションが開始するまでの間隔(現在時刻からの差分)
    private final int mFadeInDuration;
    private final int mIntervalBetweenFadeInAndOut;
    private final int mFadeOutDuration;
    private final CallbackProxy mCallbackProxy;

    /**
     * Peak alpha requested through setAlpha; draw scales it by the fade progress.
     */
    private int mSelfAlpha = MAX_ALPHA;

    /**
     * Earliest redraw already scheduled; Long.MAX_VALUE means none is pending.
     */
    private long mNextInvalidateTime = Long.MAX_VALUE;
    /**
     * Absolute deadlines in SystemClock.uptimeMillis terms. They stay 0 until startAnimation runs,
     * so every draw before then falls through all branches and paints nothing.
     */
    private long mFadeInStartTime;
    private long mFadeInEndTime;
    private long mFadeOutStartTime;
    private long mFadeOutEndTime;

    /**
     * @param drawable アニメーション(フェードイン -> 表示 -> フェードアウト)
     *                  を実行する Drawable
     * @param intervalUntilFadeIn アニメーションが開始するまでの間隔(現在時刻からの差分)
     * @param fadeInDuration フェードインする時間
     * @param intervalBetweenFadeInAndOut フェードイン終了からフェードアウト開始までの間隔
     * @param fadeOutDuration フェードアウトする時間
     */
    public FadeInFadeOutDrawable(@NonNull final Drawable drawable, int intervalUntilFadeIn, int fadeInDuration,
                                 int intervalBetweenFadeInAndOut, int fadeOutDuration) {
        if (drawable == null) {
            throw new NullPointerException();
        }
        mDrawable = drawable;
        mIntervalUntilFadeIn = intervalUntilFadeIn;
        mFadeInDuration = fadeInDuration;
        mIntervalBetweenFadeInAndOut = intervalBetweenFadeInAndOut;
        mFadeOutDuration = fadeOutDuration;
        mCallbackProxy = new CallbackProxy();
        drawable.setCallback(mCallbackProxy);
    }

    private void invalidateAtTime(long time) {
        // Skips a request that is not earlier than the one already pending, so repeated draws
        // during the wait do not stack up scheduled runnables.
        if (time >= mNextInvalidateTime) {
            return;
        }
        mNextInvalidateTime = time;
        scheduleSelf(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        }, time);
    }

    private void startAnimation() {
        // アニメーション 一番最初の 待機時間 を設定
        mFadeInStartTime = SystemClock.uptimeMillis() + mIntervalUntilFadeIn;
        // アニメーション 各 状態終了時間 を一括計算
        mFadeInEndTime = mFadeInStartTime + mFadeInDuration;
        // Example: called at uptime 1000 with intervals 500, 200, 3000 and 200, the fade-in runs
        // 1500–1700, the hold lasts until 4700, and the fade-out runs 4700–4900.
        mFadeOutStartTime = mFadeInEndTime + mIntervalBetweenFadeInAndOut;
        mFadeOutEndTime = mFadeOutStartTime + mFadeOutDuration;

        invalidateAtTime(mFadeInStartTime);
    }

    /**
     * 現在時刻に応じて 待機 -> フェードイン -> 表示 -> フェードアウト のいずれかの状態で描画する。
     * フェードアウト終了後は何も描画しない。
     */
    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Still waiting: nothing is drawn, only a wake-up is booked at the fade-in start.
        if (now < mFadeInStartTime) {
            invalidateAtTime(mFadeInStartTime);
        } else if (now <= mFadeInEndTime && mFadeInDuration > 0) {
            // Linear ramp from 0 up to mSelfAlpha. At 100 ms into a 200 ms fade with mSelfAlpha
            // 255, the inner alpha is (int)(255 × 0.5) = 127. The duration check keeps a zero
            // duration out of this division and sends it to the hold branch.
            float progress = (float) (now - mFadeInStartTime) / mFadeInDuration;
            mDrawable.setAlpha((int) (mSelfAlpha * progress));
            mDrawable.draw(canvas);
            invalidateSelf();
        } else if (now < mFadeOutStartTime) {
            // Hold phase at full wrapper alpha; the next redraw is deferred until the fade-out
            // start.
            mDrawable.setAlpha(mSelfAlpha);
            mDrawable.draw(canvas);
            invalidateAtTime(mFadeOutStartTime);
        } else if (now <= mFadeOutEndTime && mFadeOutDuration > 0) {
            // Ramp falls from mSelfAlpha to 0 as now approaches mFadeOutEndTime. After that no
            // branch matches and the drawable stays blank until restarted.
            float progress = (float) (mFadeOutEndTime - now) / mFadeOutDuration;
            mDrawable.setAlpha((int) (mSelfAlpha * progress));
            mDrawable.draw(canvas);
            invalidateSelf();
        }
        // Clearing the marker after each frame lets the following draw schedule a wake-up again.
        mNextInvalidateTime = Long.MAX_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mDrawable.getChangingConfigurations();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable getCurrent() {
        return mDrawable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getPadding(Rect padding) {
        return mDrawable.getPadding(padding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStateful() {
        return mDrawable.isStateful();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable mutate() {
        mDrawable.mutate();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onLevelChange(int level) {
        return mDrawable.setLevel(level);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onStateChange(int[] state) {
        return mDrawable.setState(state);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlpha(int alpha) {
        mSelfAlpha = alpha;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        mDrawable.setColorFilter(cf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (visible && restart) {
            // Only a visible-with-restart call recomputes the deadlines from the current uptime; a
            // plain show keeps the existing timeline.
            startAnimation();
        }
        mDrawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    /**
     * Installed on the inner drawable in the constructor, so its invalidations and scheduled
     * runnables reach whatever callback is set on this wrapper.
     */
    public class CallbackProxy implements Drawable.Callback {

        private CallbackProxy() {
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
