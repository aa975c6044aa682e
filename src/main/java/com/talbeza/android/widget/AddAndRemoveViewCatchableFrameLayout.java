/*
 * A FrameLayout subclass with only pass-through constructors; it adds no behavior, so its children
 * stack in the order they are added, as in any FrameLayout.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 画面の差し替え先となるFrameLayout。<br>
 * 子Viewの追加・削除で差し替えられる画面を重ねて表示する。
 */
public class AddAndRemoveViewCatchableFrameLayout extends FrameLayout {

	public AddAndRemoveViewCatchableFrameLayout(Context context) {
		super(context);
	}

	public AddAndRemoveViewCatchableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddAndRemoveViewCatchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
