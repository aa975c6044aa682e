/*
 * Forwards size changes to an optional listener only when both the new width and the new height
 * are non-zero, so a layout that first measures as 0x0 can report once it gets a real size. The
 * listener sits in a public field that setOnSizeChangedListener also writes, and null means no
 * callback.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * レイアウトが完了し、このView自身のサイズが決定されたかどうかを判断するためのクラスです。
 * 特に、一度width・heightがともに0とされたViewが、正しい値に更新されたタイミングを知りたいときに便利です。
 */
public class SizeChangeCatchableLinearLayout extends LinearLayout {
	public OnSizeChangedListener sizeChangedListener = null;

	public interface OnSizeChangedListener {
		public void onSizeChanged();
	}

	public SizeChangeCatchableLinearLayout(Context context) {
		super(context);
	}

	public SizeChangeCatchableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeChangeCatchableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        if((w != 0) && (h != 0)) {//width・heightのどちらかが0の場合は無視する
        	if(sizeChangedListener != null) {
		        // Fires on every qualifying change, not only the first: 0x0→300x200 fires,
		        // 300x200→300x0 does not, and 300x0→320x200 fires again, because only the new w
		        // and h are tested.
		        sizeChangedListener.onSizeChanged();//リスナー呼び出し
        	}
        }
    }
	/**
	 * width・heightがともに0以外になるサイズ変更のたびに呼ばれるリスナーを設定します。
	 * @param listener width・heightが正しく設定されたかを監視するリスナ
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		sizeChangedListener = listener;
	}
}
