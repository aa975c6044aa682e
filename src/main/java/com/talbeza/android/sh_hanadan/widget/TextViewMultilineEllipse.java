/*
 * A TextView subclass whose only added behavior is setting end truncation in each of its three
 * constructors, so views inflated from XML and views created in code start the same way.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 複数行の表示で、最終行に収まらない部分を末尾の省略記号にするTextView。
 */
public class TextViewMultilineEllipse extends TextView {

	public TextViewMultilineEllipse(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This runs after super has read attrs, so an ellipsize value given in XML is replaced by
		// END.
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
