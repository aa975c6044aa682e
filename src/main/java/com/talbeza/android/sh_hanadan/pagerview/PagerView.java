/*
 * Abstract FrameLayout base for the pages PagerFragment hosts, holding a scroll listener and the
 * selected and ready flags that the fragment sets. select and clearSelection only toggle
 * mSelected, and the option is ignored here.
 */
package com.talbeza.android.sh_hanadan.pagerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class PagerView extends FrameLayout {
    public interface PagerScrollListener {
        void onScrollStart();
        void onScrollEnd();
    }

    public PagerScrollListener mScrollListener = null;
    public boolean mSelected = false;
    /**
     * Set true by PagerFragment.onViewCreated; nothing in this class reads it.
     */
    public  boolean mReady = false;

    public PagerView(Context context) {
        super(context);
    }

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPagerScrollListener(PagerScrollListener listener) {
        mScrollListener = listener;
    }

    public void clearSelection() {
        mSelected = false;
    }

    public void select(int option) {
        mSelected = true;
    }
}
