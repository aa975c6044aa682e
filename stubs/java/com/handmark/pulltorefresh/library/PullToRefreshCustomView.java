// Stand-in for PullToRefreshCustomView of the handmark Android-PullToRefresh library as this app ships it
// (not on Maven Central): a pull-to-refresh around a vertical LinearLayout whose scroll position the owner
// reports through an OnScrollInfoListener, since the scrolling view is the owner's own.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PullToRefreshCustomView extends PullToRefreshBase<LinearLayout> {

    /** The owner's scroll state: a(view) is how far its content can scroll, b() how far it has scrolled. */
    public interface OnScrollInfoListener {
        int a(View rootView);

        int b();
    }

    private OnScrollInfoListener mOnScrollInfoListener;

    public PullToRefreshCustomView(Context context) {
        super(context);
    }

    public PullToRefreshCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollInfoListener(OnScrollInfoListener listener) {
        mOnScrollInfoListener = listener;
    }

    @Override
    protected LinearLayout createRefreshableView(Context context, AttributeSet attrs) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return mOnScrollInfoListener == null || mOnScrollInfoListener.b() == 0;
    }
}
