/*
 * Builds a window-filling LinearLayout that holds a spinner image, adds it to the host
 * MGViewerActivity's content and starts hidden. setVisible spins the image without end around its
 * centre and shows both this view and the container. setInvisible hides them again without
 * stopping the rotation.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.R;

public class MGLoadingView extends View implements Animation.AnimationListener
{
	public final MGViewerActivity activity;

	public final LinearLayout container;
	public final ImageView spinner;

	public MGLoadingView(final Context context)
	{
		super(context);
		// The context must be an MGViewerActivity; any other context makes this cast throw
		// ClassCastException.
		this.activity = (MGViewerActivity) context;

		this.container = new LinearLayout(context);

		this.spinner = new ImageView(context);
		this.spinner.setImageResource(R.drawable.kurukuru);
		this.spinner.setScaleType(ImageView.ScaleType.FIT_XY);

		// The container is added on top of the activity's existing content and fills the window.
		this.activity.addContentView(this.container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.container.addView(this.spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setInvisible();
	}

	public void setVisible()
	{
		// The pivot is the midpoint of the spinner's bounds; for example, left 10 and right 58
		// give x = 10 + 48/2 = 34. Before layout all four values are 0, so the pivot is 0,0.
		final int l = this.spinner.getLeft();
		final int r = this.spinner.getRight();
		final int t = this.spinner.getTop();
		final int b = this.spinner.getBottom();

		final int x = l + (r - l) / 2;
		final int y = t + (b - t) / 2;

		RotateAnimation anim = new RotateAnimation(0, 360, x, y);

		// 周期
		anim.setDuration(1800);
		anim.setRepeatCount(Animation.INFINITE);

			anim.setInterpolator(new LinearInterpolator());

		this.spinner.startAnimation(anim);

		this.setVisibility(View.VISIBLE);
		this.container.setVisibility(View.VISIBLE);
	}

	public void setInvisible()
	{
		// Only visibility changes here; the rotation started in setVisible keeps running.
		this.setVisibility(View.INVISIBLE);
		this.container.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
