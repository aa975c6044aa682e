/*
 * Banner slot that fetches ads and flips between them. canLoad runs on every size or
 * window-visibility change. It starts a NetAdRestClient thread only while the view is enabled,
 * visible, at least 320 by 48 and not already loading, and onAdFinished clears the loading flag.
 * The client's messages return through handler to restClient.handleMessage. showAd builds a view
 * for the ad's type, flips the NetAdContainer to it and drops the previous view.
 */
package com.talbeza.netad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 広告表示レイアウト
 */
public class AdView extends LinearLayout implements AdListener{

	/**
	 * リフレッシュ間隔
	 */
	public int refreshInterval = 60;

	/**
	 * 広告の表示ライフサイクルコンポーネント
	 */
	public NetAdContainer container;

	/**
	 * 現在の広告
	 */
	public Ad currentAd = null;

	/**
	 * セットされた visibility
	 */
	public int visibility;

	/**
	 * 高さ
	 */
	public int height;

	/**
	 * 幅
	 */
	public int width;

	/**
	 * バックグラウンド色
	 */
	public int backgroundColor = Color.BLACK;

	public int foregroundColor = Color.WHITE;
	public int accentColor = Color.GREEN;

	/**
	 * enabled フラグ
	 */
	public boolean enabled = true;

	/**
	 * ロード中フラグ
	 * 広告をロード中の場合に再度の広告ロードを抑止する為に使用している
	 */
	public boolean loading = false;

	/**
	 * enabled セッター
	 * @param enabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the flag read by canLoad changes. super is not called, so the View's own enabled
		// state stays as it was.
		this.enabled = enabled;
	}

	/**
	 * Built on the thread that creates the view, so messages from the client's thread are handled
	 * on that thread's looper. They are ignored until canLoad has made a client.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (restClient != null) {
				restClient.handleMessage(message);
			}
		}
	};

	public NetAdRestClient restClient;

	/**
	 * 広告のロード完了時のコールバックメソッド
	 */
	public void onAdFinished(final Ad dad) {
		this.loading = false;
	}

	/**
	 * リフレッシュインターバルゲッタ
	 */
	public int getRefreshInterval() {
		return this.refreshInterval;
	}


	/**
	 * 表示する
	 * @param dad
	 */
	public void showAd(final Ad dad) {

		// currentAd is replaced before the type check, so it changes even when a NONE ad is then
		// ignored.
		currentAd = dad;

		View newView = null;
		//広告タイプごとにビューを生成
		if (dad.type == Ad.AdType.STANDARD) {
			dad.backgroundColor = backgroundColor;
			newView = new NetAdStandardAdView(getContext(), dad);
		} else if (dad.type == Ad.AdType.BANNER) {
			dad.backgroundColor = backgroundColor;
			newView = new NetAdBannerAdView(getContext(), dad);
		} else if (dad.type == Ad.AdType.HTML) {
			dad.backgroundColor = backgroundColor;
			newView = new NetAdHtmlAdView(getContext(), dad);
		} else {
			return;
		}

		// The new view is added before showNext so the flipper has a child to move to. The old
		// view is removed afterwards and the new one recorded as currentView.
		container.addView(newView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		//ショーネクストを実行
		container.showNext();
		if (container.currentView != null) {
			container.removeView(container.currentView);
		}
		container.currentView = newView;
	}



	/**
	 * constructor
	 * @param context
	 */
	public AdView(Context context) {

		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {

		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		this.container = new NetAdContainer(context);
		// This local value of 48 sizes the container. The height field is set only later by
		// onSizeChanged.
		int height = NetAd.getBannerHeight(context);
		LinearLayout.LayoutParams layoutparam = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		addView(this.container, layoutparam);
	}

	/**
	 *  ロードできるかチェックし、できればロードを開始する
	 */
	public boolean canLoad() {
		if (!enabled) return false;

		if (visibility != View.VISIBLE) return false;

		// For example, 320 by 48 passes, while 319 wide or 47 high returns false without loading.
		final boolean errSize = (width < 320 || height < 48) ? true : false;
		if (errSize) return false;

		if (this.loading) {
			return false;
		}
		// Set before the thread starts, so a size or visibility change during the request cannot
		// start a second one.
		this.loading = true;

		restClient = new NetAdRestClient(getContext(), handler, this);
		(new Thread(restClient)).start();
		return true;
	}




	/**
	 * 背景色を設定する（表示する広告に引き継がれる）
	 *
	 * @param backgroundColor
	 */
	@Override
	public void setBackgroundColor(int backgroundColor) {
		// super is not called, so this view's own background is untouched. The color is copied
		// into each ad shown afterwards.
		this.backgroundColor = backgroundColor;
	}


	/**
	 * @return visibility
	 */
	@Override
	public int getVisibility() {
		// Returns the view's own visibility when not visible, else the last window visibility recorded here.
		final int own = super.getVisibility();
		return own != View.VISIBLE ? own : visibility;
	}


	/**
	 * サイズ変更
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		// super is not called. The new size is recorded and a load is tried at once.
		this.width = w;
		this.height = h;
		this.canLoad();
	}

	/**
	 * ウィンドウ visibility 変更
	 */
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		// canLoad compares this window visibility, not the view's own, with VISIBLE.
		this.visibility = visibility;
		this.canLoad();
	}


	/**
	 * 組み込みの広告データを設定する
	 * @param adBmp ビットマップ
	 * @param Url 広告URL
	 */
	public void setEmbeddedBannerAd(final Bitmap adBmp, final String Url) {

		// Both values go into the shared Config, and each store rewrites the whole table to its
		// file.
		final Config s = Config.getInstance();
		s.store("EmbeddedBanner", adBmp);
		s.store("EmbeddedBannerURL", Url);
	}

	/**
	 * OutOfMemoryErrorリスナを設定する
	 * @param listener OutOfMemoryErrorリスナ
	 */
	public void setOutOfMemoryErrorListener(final OutOfMemoryErrorListener listener) {

		final Config s = Config.getInstance();
		s.store("OutOfMemoryErrorListener", listener);
	}

	/**
	 * onWindowFocusChanged（何もしない）
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {
	}

}
