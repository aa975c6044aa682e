/*
 * A GridView for use inside a ScrollView that measures itself at the full height of its content.
 * It does this by asking for a very large AT_MOST height and then copying the measured height into
 * its layout params, so the grid does not end up with a height of 0.
 */
package com.talbeza.android.sh_hanadan.mypage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * ScrollView内でGridViewをネストさせるとき・・・ここではScrollView内のGridViewを想定・・・に
 * GridViewが描画時に使用できるHeightが0となりうまく表示されないため、
 * onMeasureをオーバーライドすることで対応している。
 */
public class MyPageGridView extends GridView {
    public MyPageGridView(Context context) {
        super(context);

    }
    public MyPageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public MyPageGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Integer.MAX_VALUE >> 7 is 16777215 (2^24 - 1). This value fits in the size bits of a
        // MeasureSpec, whose top two bits hold the mode, and is large enough to act as an
        // unbounded AT_MOST limit, so the grid measures every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7,
                MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams lp = getLayoutParams();

        // Storing the measured height in the layout params makes the parent lay the grid out at
        // its full height.
        lp.height = getMeasuredHeight();

    }
}
