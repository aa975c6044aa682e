/*
 * Receives animation start, repeat and end callbacks; the start and repeat callbacks do nothing.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.view.animation.Animation;

public class MGBookmarkerView implements Animation.AnimationListener {

	@Override
	public void onAnimationEnd(Animation animation) {
		throw null;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
