/*
 * A ListView that, when fitContent is true, turns AT_MOST measure specs into EXACTLY specs sized
 * from its current right and bottom edges, so its measured size stays fixed instead of following
 * its content.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TempCustomListView extends ListView {
    public boolean fitContent;

    public TempCustomListView(Context context) {
        super(context);
    }

    public TempCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(fitContent) {
            // wrap_content の場合は現在の位置で大きさを固定する
            if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                // The size comes from getRight, the right edge in the parent's coordinates: a list
                // at left 0 and right 480 is measured exactly 480 wide.
                widthMeasureSpec = MeasureSpec.EXACTLY | this.getRight();
            }
            if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                heightMeasureSpec = MeasureSpec.EXACTLY | this.getBottom();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
