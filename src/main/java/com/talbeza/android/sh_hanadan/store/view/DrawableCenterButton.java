/*
 * Draws the left compound drawable and the text as one block centred across the button's width by
 * shifting the canvas before the normal draw. Without a left drawable, the button draws as usual.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 左側のcompoundDrawableとテキストをまとめて中央に寄せて描画するボタン
 */
public class DrawableCenterButton extends Button {

    public DrawableCenterButton(Context context, AttributeSet attr, int defaultStyleAttr){
        super(context, attr, defaultStyleAttr);
    }

    public DrawableCenterButton(Context context, AttributeSet attr){
        super(context, attr);
    }

    public DrawableCenterButton(Context context){
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (null != drawables) {
            Drawable drawableLeft = drawables[0];
            if(drawableLeft != null) {
                // The text is measured as one line, and the block width is text + drawable +
                // padding. Example: width 400, text 120, drawable 40 and padding 8 give 168, so
                // the canvas moves (400-168)/2 = 116 px right.
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = drawableLeft.getIntrinsicWidth();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
