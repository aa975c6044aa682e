package com.talbeza.netad;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * 広告の表示ライフサイクルコンポーネント
 */
public class NetAdContainer extends ViewFlipper {

	/**
	 * 現在のView
	 */
	public View currentView = null;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public NetAdContainer(Context context) {
		// Incoming view fades in while sliding from one width to the right. Outgoing view fades
		// out sliding one width left, 500 ms each. Type 1 is Animation.RELATIVE_TO_SELF, so
		// offsets are fractions of the view size.
		super(context);

		//アニメ
		final AnimationSet in = createAnimation(500, 0, 1, 1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f);
		final AnimationSet out = createAnimation(500, 1, 0, 1, 0.0f, 1, -1.0f, 1, 0.0f, 1, 0.0f);

		//インアニメ、アウトアニメをセット
		setInAnimation(in);
		setOutAnimation(out);
	}

	/**
	 * アニメーション生成
	 * @param duration
	 * @param alphaBefore
	 * @param alphaAfter
	 * @param typeTransFrom
	 * @param xfrom
	 * @param typeTransTo
	 * @param xTo
	 * @param typeTransfromY
	 * @param yFrom
	 * @param typeTransY
	 * @param yTo
	 * @return アニメーション
	 */
	public final AnimationSet createAnimation(int duration, float alphaBefore, float alphaAfter, int typeTransFrom, float xfrom, int typeTransTo, float xTo, int typeTransfromY, float yFrom, int typeTransY, float yTo) {
		// アニメを準備
		AnimationSet anim = new AnimationSet(true);
		// α値
		AlphaAnimation alpha = new AlphaAnimation(alphaBefore, alphaAfter);
		// Alpha and translate share one duration. AnimationSet(true) gives them one interpolator.
		alpha.setDuration(duration);
		anim.addAnimation(alpha);
		// 移動
		TranslateAnimation trans = new TranslateAnimation(typeTransFrom, xfrom, typeTransTo, xTo, typeTransfromY, yFrom, typeTransY, yTo);
		trans.setDuration(duration);
		anim.addAnimation(trans);
		return anim;
	}

	/**
	 * removeAllViews()
	 * 全ての子Viewを削除
	 */
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		// Keeps currentView in step, so showAd does not try to remove a view that is already gone.
		currentView = null;
	}


	/**
	 * ウィンドウから外された時の処理
	 * IllegalArgumentException が発生した場合はフリップを停止する
	 */
	@Override
	public void onDetachedFromWindow() {

		try {
			// An IllegalArgumentException from the superclass detach is swallowed and flipping
			// stops instead.
			super.onDetachedFromWindow();
		} catch (java.lang.IllegalArgumentException e) {
			stopFlipping();
		}
	}

}
