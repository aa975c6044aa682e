/*
 * Builds a white frame whose single child is a LinearLayout inflated from a layout resource; that
 * child is exposed as contentLayout, so callers add their views into it rather than into the
 * frame, and the frame supplies the background behind them.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.R;

/**
 * 背景模様付きのViewです。
 */
public class BackGroundDecoratedFrameLayout extends FrameLayout {
    public final LinearLayout contentLayout;

    public BackGroundDecoratedFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout = (LinearLayout) inflater.inflate(R.layout.background_decoreted_frame_layout, null);
        this.addView(contentLayout);
        setBackgroundResource(R.color.white);
    }
}
