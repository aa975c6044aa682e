/*
 * Shows a progress indicator inside a frame: by default a plain indeterminate ProgressBar, or,
 * after setUp, a rotating image with a centered second image that steps through a list once per
 * second. The stepping is driven by a java.util.Timer whose task posts each change back through a
 * Handler, and the timer and imageTask fields hold the one running cycle so stopTimer can cancel
 * it. Detaching from the window stops a running cycle and remembers that it ran; re-attaching
 * restarts it from the images saved in currentImage and currentImages.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 進捗表示用のビューです。
 */
public class CustomProgressBarLayout extends FrameLayout {
    /**
     * Running tick count used as the index into the image list; startImageAnimation does not reset
     * it, so a restarted cycle continues where the old one stopped.
     */
    public int progressCount;
    public Timer timer;
    public TimerTask imageTask;
    private int currentImage;
    private List<Integer> currentImages;
    /**
     * Set only when a timer was actually running at detach, so onAttachedToWindow restarts only a
     * cycle that had been started with setUp.
     */
    private boolean restartOnAttach;

    public CustomProgressBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressCount = 0;
        timer = null;
        imageTask = null;
        // Every constructor begins with the indeterminate bar, so the view shows progress even if
        // setUp is never called.
        showIndeterminateBar();
    }

    public CustomProgressBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressCount = 0;
        timer = null;
        imageTask = null;
        showIndeterminateBar();
    }

    public CustomProgressBarLayout(Context context) {
        super(context);
        progressCount = 0;
        timer = null;
        imageTask = null;
        showIndeterminateBar();
    }

    public void showIndeterminateBar() {
        removeAllViews();
        ProgressBar indeterminate_bar = new ProgressBar(getContext());
        indeterminate_bar.setIndeterminate(true);
        LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addView(indeterminate_bar, params);
    }

    /**
     * 回転するプログレスバーを表示します。
     *
     * @param progressBarImage プログレスバーの画像リソースのID
     * @param image            アニメーションさせる画像のID
     */
    public void setUp(int progressBarImage, int image) {
        // A one-element list makes the once-per-second step show the same image each time.
        List<Integer> list = new ArrayList<Integer>();
        list.add(image);
        startImageAnimation(progressBarImage, list);
    }

    /**
     * 回転するプログレスバーを表示します。画像リスト参照しているので、複数の画像をアニメーションさせる事が出来ます。
     *
     * @param progressBarImage プログレスバーのドロワブルID
     * @param images           アニメーションさせる画像IDのリスト。
     */
    public void setUp(
            int progressBarImage, List<Integer> images) {
        startImageAnimation(progressBarImage, images);
    }

    public void startImageAnimation(final int rImage, final List<Integer> rImages) {
        // Cancels any earlier cycle first, so calling setUp again replaces the timer instead of
        // adding a second one that would also post into the views.
        stopTimer();
        currentImage = rImage;
        currentImages = rImages;
        removeAllViews();

        Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotate);
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(getResources().getDrawable(rImage));
        iv.startAnimation(anime);
        LayoutParams params_pb = new LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        addView(iv, params_pb);

        // The context must be an Activity, or this cast throws ClassCastException; the Activity is
        // also needed to check isFinishing on every tick.
        final Activity activity = (Activity) getContext();
        final ImageView imageView = new ImageView(activity);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(imageView, params);

        // The Handler binds to the calling thread's Looper, so this must run on the UI thread; the
        // Timer ticks on its own background thread and only posts work back here.
        final Handler handler = new Handler();
        timer = new Timer(false);
        imageTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // The timer is stopped once the activity is finishing or the view is
                        // detached. Until then it keeps ticking every second.
                        if (activity.isFinishing()) {
                            stopTimer();
                            return;
                        }
                        // 1秒ごとにリストの画像を順番に切り替える
                        Resources resources = getResources();
                        // rImages must not be empty, or the modulo divides by zero; with three
                        // images, ticks 0, 1, 2, 3 show indexes 0, 1, 2, 0.
                        imageView.setImageDrawable(
                                resources.getDrawable(rImages.get(progressCount++ % rImages.size())));
                    }
                });
            }
        };

        // A delay of 0 shows the first image at once, then every 1000 ms after that.
        timer.schedule(imageTask, 0, 1000);
    }

    /**
     * Can be called when nothing is running; nulling both fields is what lets onDetachedFromWindow
     * and the posted restart tell whether a cycle is active.
     */
    private void stopTimer() {
        if (imageTask != null) {
            imageTask.cancel();
            imageTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            stopTimer();
            restartOnAttach = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (restartOnAttach) {
            restartOnAttach = false;
            // The restart is posted so it runs after attaching completes; the check skips it if a
            // new cycle has already been started in the meantime or the activity is finishing.
            post(new Runnable() {
                public void run() {
                    if (timer == null && !((Activity) getContext()).isFinishing()) {
                        startImageAnimation(currentImage, currentImages);
                    }
                }
            });
        }
    }
}
