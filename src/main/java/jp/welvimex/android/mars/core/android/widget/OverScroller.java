/*
 * Adds an isScrolling query to the platform OverScroller; everything else, the constructor
 * included, is inherited unchanged.
 */
package jp.welvimex.android.mars.core.android.widget;

import android.content.Context;
import android.view.animation.Interpolator;

/**
 * スクロール中かどうかを問い合わせられる {@link android.widget.OverScroller}。
 */
public class OverScroller extends android.widget.OverScroller {
    public OverScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * @return スクロールのアニメーションが終わっていなければtrue
     */
    public boolean isScrolling() {
        // This is simply the negation of isFinished.
        return !isFinished();
    }
}
