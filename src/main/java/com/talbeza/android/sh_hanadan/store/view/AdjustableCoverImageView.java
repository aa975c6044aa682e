/*
 * Sizes a cover image to the largest box that keeps the drawable's aspect ratio and fits inside
 * maxWidth by maxHeight, both read in pixels from layout attributes. If no drawable is set, or
 * either bound is 0, normal ImageView measuring is used. Otherwise the parent's measure specs are
 * ignored.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talbeza.android.sh_hanadan.R;

/**
 * 最大幅と最大高さを持ち、アスペクト比を崩さず限界サイズ以内に収まるように、
 * 自身の幅と高さを算出するCoverImageView
 */
public class AdjustableCoverImageView extends CoverImageView {

    /**
     * Upper bounds in pixels. 0 is the default when the attribute is absent or attrs is null, and
     * it turns the custom sizing off.
     */
    public int maxWidth;
    public int maxHeight;

    public AdjustableCoverImageView(Context context) {
        this(context, null);
    }

    public AdjustableCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(attrs != null){
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AdjustableCoverImageView);
            //一旦ピクセルで取得
            maxWidth = styledAttrs.getDimensionPixelOffset(1, 0);
            maxHeight = styledAttrs.getDimensionPixelOffset(0, 0);
            styledAttrs.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if(drawable == null) {
            //画像が無い場合は通常の処理で良い
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if(maxWidth == 0 || maxHeight == 0) {
            //maxWidthとmaxHeightが設定されていない場合は何もしない
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        //画像の比率を計算
        double drawableAspectRatio = drawable.getIntrinsicWidth() * 1.0 / drawable.getIntrinsicHeight();
        int measuredWidth, measuredHeight;
        // If the drawable is wider than the box ratio, width is the limiting side. Example: a
        // 300x400 box (0.75) with a 200x100 drawable (2.0) gives 300x150. A 100x200 drawable (0.5)
        // takes the else branch and gives 200x400. The int casts truncate.
        if(drawableAspectRatio > (maxWidth * 1.0 / maxHeight)){
            //画像の横幅を限界幅に合わせる
            measuredWidth = maxWidth;
            measuredHeight = (int)(maxWidth / drawableAspectRatio);
        } else {
            //画像の高さを限界幅に合わせる
            measuredWidth = (int)(maxHeight * drawableAspectRatio);
            measuredHeight = maxHeight;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
