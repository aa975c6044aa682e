/*
 * Main screen pager: a thin subclass of the layout-observing loop pager that only forwards the two
 * standard view constructors.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Context;
import android.util.AttributeSet;

import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;

/**
 * メイン画面のページャー
 */
public class MainActivityLoopViewPager extends OnLayoutCatchableLoopViewPager {

    /**
     * Used when the pager is created from code.
     */
    public MainActivityLoopViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the pager is inflated from XML.
     */
    public MainActivityLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
