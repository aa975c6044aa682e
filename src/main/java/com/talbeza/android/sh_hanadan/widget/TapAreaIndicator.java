/*
 * Shows and hides a translucent guide over the viewer's tap areas, built from views found inside
 * the container passed to the constructor. showCenter and showForDirection make the container
 * visible, size either the side bars or the top and bottom bars, and schedule hideRunnable on
 * handler. When it runs, it fades the overlay and explanation out if the guide was shown through
 * showForDirection, otherwise dismisses at once, then calls autoHideListener. The fade animations
 * report to this object, whose onAnimationEnd hides the container and, when dismissAfterAnimation
 * is set, drops it. Once container is null, the show methods no longer display anything.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.util.AnimationUtils;

public class TapAreaIndicator implements Animation.AnimationListener {
    public LinearLayout container = null;
    public RelativeLayout overlay = null; // 半透明の帯
    public View topBar = null;
    public View bottomBar = null;
    public View leftBar = null;
    public View rightBar = null;

    public LinearLayout explanationLayout = null;
    public TextView centerText = null;
    public ImageView arrowImage = null;
    public boolean verticalBars = false; // true なら左右の帯、false なら上下の帯を使う
    public boolean shown = false; // showForDirection() で表示したかどうか
    /**
     * Created on the constructing thread's looper, so hideRunnable runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Removed again by cancelPendingHide, so each new show restarts the delay.
     */
    public final Runnable hideRunnable = new Runnable() { public void run() {
        if(shown) {
            fadeOut(); // フェードアウトして消す
        } else {
            dismiss(); // すぐに消す
        }
        if(autoHideListener != null) {
            autoHideListener.onAutoHide();
        }
    } };

    public boolean statusBarHidden = false;

    /**
     * Does nothing unless all four bars were found. With vertical bars, both side bars take the
     * tap area setting as width and the display height minus ViewerUtil.getTapPageMoveAreaWidth as
     * height; otherwise only the top and bottom heights change.
     */
    public void resizeBars(Context context) {
        if(topBar == null || bottomBar == null || leftBar == null || rightBar == null) {
            return;
        }
        if(verticalBars) {
            final int moveAreaWidth = ViewerUtil.getTapPageMoveAreaSetting(context, statusBarHidden);
            final int areaHeight = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - ViewerUtil.getTapPageMoveAreaWidth(context, statusBarHidden);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)leftBar.getLayoutParams();
            lp.width = moveAreaWidth;
            lp.height = areaHeight;
            leftBar.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams)rightBar.getLayoutParams();
            lp.width = moveAreaWidth;
            lp.height = areaHeight;
            rightBar.setLayoutParams(lp);
        }else {
            final int moveAreaHeight = ViewerUtil.getTapPageMoveAreaSetting(context, statusBarHidden);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)topBar.getLayoutParams();
            lp.height = moveAreaHeight;
            topBar.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams)bottomBar.getLayoutParams();
            lp.height = moveAreaHeight;
            bottomBar.setLayoutParams(lp);
        }
    }

    public void showCenter(Context context, boolean simple) {
        // Runs only while the container exists and is not yet visible, so a repeated call during
        // display neither resets the views nor schedules another hide.
        if(container != null && container.getVisibility() != View.VISIBLE) {
            centerText.setVisibility(View.VISIBLE);
            if(!simple) {
                // simple でないときは中央テキストを透明にし、上下左右の帯を隠す
                centerText.setAlpha(0);
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                leftBar.setVisibility(View.GONE);
                rightBar.setVisibility(View.GONE);
            }

            explanationLayout.setVisibility(View.VISIBLE);

            // show cancels pending hides, which also sets the container GONE, then makes it
            // visible; the hide is scheduled after that so it is not removed again.
            show(context);

            // しばらくしたら消える
            if(simple) {
                // Delays are in milliseconds; when the delay ends, hideRunnable chooses between
                // fading and an instant dismiss from shown.
                handler.postDelayed(hideRunnable, 7000);
            } else {
                handler.postDelayed(hideRunnable, 2000);
            }
        }
    }

    /**
     * タップ領域のガイドを表示する。
     * @param dismissAfterAnimation フェードアウト後にインジケータを破棄するかどうか
     */
    public void showForDirection(Context context, boolean dismissAfterAnimation, boolean simple, BookInfoUtils.PageDirection bookOpenDirection, boolean isTapEnabled) {
        // If showCenter did nothing because the guide was already visible, only the fade-in below
        // can apply.
        showCenter(context, simple);

        // The overlay fades in only when the container is visible and the overlay has no started
        // animation; the explanation fades in only when it is also visible and not yet animating.
        if(isIndicatorVisibleAndIdle()) {
            AnimationUtils.fadeIn(overlay, 1000, null);
            if(container != null && container.getVisibility() == View.VISIBLE && explanationLayout != null && explanationLayout.getVisibility() == View.VISIBLE
                    && (explanationLayout.getAnimation() == null || !explanationLayout.getAnimation().hasStarted())) {
                AnimationUtils.fadeIn(explanationLayout, 1000, null);
            }
        }

        // onAnimationEnd of a later fade reads this value; shown makes hideRunnable fade out
        // rather than dismiss at once.
        this.dismissAfterAnimation = dismissAfterAnimation;
        shown = true;
    }

    /**
     * @param container インジケータのルートレイアウト
     */
    public TapAreaIndicator(boolean verticalBars, boolean statusBarHidden, LinearLayout container) {
        // With a null container every view field stays null and the indicator never appears.
        if(container == null) {
            return;
        }
        this.container = container;
        this.verticalBars = verticalBars;
        this.statusBarHidden = statusBarHidden;
        overlay = (RelativeLayout)this.container.findViewById(R.id.view);
        topBar = this.container.findViewById(R.id.top);
        bottomBar = this.container.findViewById(R.id.bottom);
        leftBar = this.container.findViewById(R.id.left);
        rightBar = this.container.findViewById(R.id.right);
        // Only one pair of bars is used: the side bars for vertical, the top and bottom bars
        // otherwise.
        if(this.verticalBars) {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            leftBar.setVisibility(View.GONE);
            rightBar.setVisibility(View.GONE);
        }

        explanationLayout = (LinearLayout)this.container.findViewById(R.id.explanation);
        explanationLayout.setVisibility(View.GONE);
        centerText = (TextView)this.container.findViewById(R.id.center);
        centerText.setVisibility(View.GONE);
        arrowImage = (ImageView)this.container.findViewById(R.id.arrow_image);
        arrowImage.setVisibility(View.GONE);

        this.container.setVisibility(View.GONE);
    }

    /**
     * Dropping the container reference means the indicator cannot be shown again; the views stay
     * in the layout, only hidden.
     */
    public void dismiss() {
        cancelPendingHide();
        if(container != null) {
            container.setVisibility(View.GONE);
            container = null;
        }
    }

    public boolean dismissAfterAnimation = false;
    /**
     * インジケータを表示する
     */
    public void show(Context context) {
        if(container != null && overlay != null) {
            // Clears animations and any scheduled hide before resizing and showing.
            cancelPendingHide();

            resizeBars(context);

            container.setVisibility(View.VISIBLE);
        }
    }

    public void cancelPendingHide() {
        if(overlay != null) AnimationUtils.clearViewAnimation(overlay);
        if(explanationLayout != null) AnimationUtils.clearViewAnimation(explanationLayout);
        handler.removeCallbacks(hideRunnable);
        // Also hides the container, so show has to set it visible after calling this.
        if(container != null) container.setVisibility(View.GONE);
    }

    public static interface OnAutoHideListener {
        public void onAutoHide();
    }
    public OnAutoHideListener autoHideListener;

    public final void fadeOut() {
        // When the indicator is not visible and idle, for example because a fade has already
        // started, the old animations are cleared first. The overlay fades from 0.6 and the
        // explanation from 0.9 alpha to 0 over 1000 ms, and both report to onAnimationEnd.
        if(!isIndicatorVisibleAndIdle()) {
            overlay.clearAnimation();
            explanationLayout.clearAnimation();
        }
        {
            Animation anim = new AlphaAnimation(0.6f, 0.0f);
            anim.setDuration(1000); // ms
            anim.setAnimationListener(this);
            overlay.startAnimation(anim);
        }
        {
            Animation anim = new AlphaAnimation(0.9f, 0.0f);
            anim.setDuration(1000); // ms
            anim.setAnimationListener(this);
            explanationLayout.startAnimation(anim);
        }
    }

    public final boolean isIndicatorVisibleAndIdle() {
        // True when the container is shown and the overlay has either no animation or one that has
        // not started.
        return container != null && container.getVisibility() == View.VISIBLE && overlay != null && ((overlay.getAnimation() == null) || (overlay.getAnimation() != null && !overlay.getAnimation().hasStarted()));
    }

    public void hideAfterAnimation(boolean dismissAfterAnimation) {
        fadeOut();
        // The flag is read only when the fade ends, so setting it after fadeOut still takes
        // effect.
        this.dismissAfterAnimation = dismissAfterAnimation;
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // fadeOut() のアニメーション終了時
        if(overlay.getAnimation() == animation) {
            overlay.clearAnimation();
        } else if(explanationLayout.getAnimation() == animation) {
            explanationLayout.clearAnimation();
        }

        if(container != null) {
            container.setVisibility(View.GONE);
        }
        // Dropping container ends the indicator like dismiss does, but without cancelling a
        // scheduled hide.
        if(dismissAfterAnimation) {
            if(container != null) {
                container.setVisibility(View.GONE);
                container = null;
            }
        }
    }
}
