/*
 * Owns the viewer's overlay views and a message handler that applies UI changes to them. The layer
 * view, slide control, menu and both web views are created on first access through their getters,
 * and all but the layer view are inflated and added to the activity on top of the existing
 * content. Show and hide requests are not applied directly: each one cancels any pending message
 * with the same code and posts a new one to VMHandler, which runs on the looper of the thread that
 * built the manager. The busy flag is shared between these requests and the handler: hideViewMenu
 * is ignored while it is set, and codes 19 and 22 clear it.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

/** ビューの管理を行うクラス Model情報の保持・操作・ViewControllerの表示・更新を行う。 */
public class MGViewManager {

    /**
     * ViewHandlerの文脈で排他が必要な処理をするための排他フラグ。
     * true：排他処理中であること、false：排他処理状態ではないこと。
     */
    public volatile boolean busy = false;

    /**
     * ダイアログから戻ったタッチをGLビューへ転送済みか。
     */
    public boolean touchForwarded = false;

    /**
     * 文脈
     * <p/>
     * 現オブジェクトの生存期間(Activityの生存期間)に変わることのない値。
     */
    public final MGViewerActivity activity;

    /**
     * ViewHandler --- MGViewManagerに対する非同期処理を実現するために用いる。
     * 非同期処理の結果へのすぐさまのアクセスは保証されない --- 遅延タイマに依存する為。
     */
    public VMHandler handler;

    /**
     * ViewHandlerクラス --- 自MGViewManagerの持つ非同期処理を担う。
     */
    public class VMHandler extends Handler {
        /** pageIndexの初期値 */
        public static final int INITIAL_WHAT = 0;

        /**
         * ページ番号。
         * 初期状態は、INITIAL_WHAT と等価な値、即ち0とする
         */
        public int pageIndex;
	/**
	 * Handler有効フラグ。
	 * true：Handlerによる処理が行われる、false：イベントを処理しない。
	 */
	public boolean enabled;

	@Override
	public void handleMessage(final Message msg) {
		// While enabled is false every message is dropped, not deferred. The constructor sets it
		// to true.
		if (!enabled)
			return;

		final int what = msg.what;
		switch (what) {

		// This case copies pageIndex and moves the seek bar to it. It loads that page into the
		// layer view unless glView.viewMode is 2, and it queues a slide-control hide unless the
		// mode is 7 or 9. It reads the layerView field directly, so getLayerView must already have
		// created it.
		case 9:
			// pageIndexの退避
			final int toloadPageIndex = pageIndex;
			getViewMenu().updateSeekBarPosition(toloadPageIndex);

			final int currentPlayMode = activity.glView.viewMode;

			if (2 != currentPlayMode) {
				layerView.loadPage(toloadPageIndex);
			}
			if (!(7 == currentPlayMode || 9 == currentPlayMode)) {
				// hideSlideControl only posts code 19, so the slide control hides on a later pass
				// of this handler, not inside this case.
				activity.viewManager.hideSlideControl(true);
			}
			break;

		case 16:
			// Codes 16 and 17 act only when the menu's visibility would change, so repeated
			// requests are harmless. Both go through getViewMenu, which creates and adds the menu
			// if it is absent.
			if (!getViewMenu().isMainMenuVisible()) {
				getViewMenu().showMenuAutoHide();
			}
			break;

		case 17:
			if (getViewMenu().isMainMenuVisible()) {
				getViewMenu().hideMenu();
			}
			break;

		case 18: {
			// getSlideControlView creates and adds the slide control on first use. A slide control
			// that is already shown makes this case return at once.
			if (getSlideControlView().isShown()) {
				return;
			}
			final MGSlideControlView slideView = getSlideControlView();
			final boolean animate = msg.arg1 == 1;
			// The control is made visible only when no show listener is attached and visible is
			// false. With arg1 == 1 it fades in over 500 ms, and any existing hideListener then
			// gets onAnimationEnd(null). This path returns before setting visible. Without
			// animation, visible is set at once.
			if (slideView.showListener == null && !slideView.visible) {
				slideView.controlView.setVisibility(View.VISIBLE);
				slideView.closeButton.setVisibility(View.VISIBLE);
				if (animate) {
					final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(500);
					animation.setFillAfter(true);
					slideView.showListener = new MGSlideControlView.ShowAnimationListener(slideView);
					animation.setAnimationListener(slideView.showListener);
					slideView.controlView.startAnimation(animation);
					final Animation.AnimationListener showCallback = slideView.hideListener;
					if (showCallback != null) {
						showCallback.onAnimationEnd(null);
					}
					return;
				}
				slideView.visible = true;
			}
			break;
		}

		case 19:
			// hasSlideControlView is checked first so that a hide request never creates the view.
			// A view that does not exist or is not shown ends the case without touching busy.
			if (!hasSlideControlView() || !getSlideControlView().isShown()) {
				return;
			}

			getSlideControlView().hide(msg.arg1 == 1);
			// 非表示後は排他状態も解除する
			busy = false;
			break;

		case 20: {
			// The progress bar is shown only while the control view itself is VISIBLE. Code 21
			// sets it INVISIBLE, not GONE, so its layout space stays.
			if (!hasSlideControlView()) {
				return;
			}
			final MGSlideControlView slideView = getSlideControlView();
			if (slideView.controlView.getVisibility() == View.VISIBLE
				&& slideView.progressBar.getVisibility() != View.VISIBLE) {
				slideView.progressBar.setVisibility(View.VISIBLE);
			}
			break;
		}

		case 21: {
			if (!hasSlideControlView()) {
				return;
			}
			final MGSlideControlView slideView = getSlideControlView();
			if (slideView.progressBar.getVisibility() != View.VISIBLE) {
				return;
			}
			slideView.progressBar.setVisibility(View.INVISIBLE);
			break;
		}

		// Codes 4 and 5 reach this switch through the named constants declared on the manager.
		case EVENT_SHOW_PORGRESS_DIALOG:		// プログレスダイアログを表示する.
			dialogManager.showProgressDialog(null, null, false);
			break;

		case EVENT_DISMISS_PROGRESS_DIALOG:	// プログレスダイアログを消す.
			dialogManager.dismissProgressDialog();
			break;

		// Code 22 clears busy and falls through to default, which only breaks.
		case 22:
			busy = false;
		default:
			break;
		}
	}

	/**
	 * 指定のMessageCodeで既に登録されている非同期Messageをキャンセルする。登録されていない場合は何もしない
     * @param vmHandler VMHandler
     * @param what メッセージコード
     */
	public static void cancelMessage(final VMHandler vmHandler, final int what) {
		// removeMessages drops every pending message with this code in the queue, not just the
		// newest one.
		if (vmHandler.hasMessages(what)) {
			vmHandler.removeMessages(what);
		}
    }

    /**
     * 指定のMessageCodeで非同期Messageを遅延送信する。
     * @param vmHandler VMHandler
     * @param what メッセージコード
     * @param delay 遅延時間(ms)
     */
	public static void sendDelayedMessage(final VMHandler vmHandler, final int what, final long delay) {
		// obtainMessage takes a Message from the shared pool. Even a delay of 0 goes through the
		// queue, so the message runs after the code that is running now.
		vmHandler.sendMessageDelayed(vmHandler.obtainMessage(what), delay);
	}

	/**
	 * 指定のMessageCodeで既に登録されている自身の非同期Messageをキャンセルする。
	 * @param what メッセージコード
	 */
	public final void cancelPendingMessage(final int what) {
		// Same as cancelMessage, applied to this handler's own queue.
		if (hasMessages(what)) {
			removeMessages(what);
		}
	}
}

	/** レイヤービュー */
	public MGLayerView layerView;
	/** 左(或いは右)webView */
	public MGWebView firstWebView;
	/** 右(或いは左)webView */
	public MGWebView secondWebView;
	/** スライドコントロールビュー */
	public MGSlideControlView slideControlView;
	/** メニュービュー */
	public ViewMenu viewMenu;

    /**
     * ダイアログを管理するクラス。
     * 現オブジェクトの生存期間(Activityの生存期間)に変わることのない値。
     */
    public final MGDialogManager dialogManager;

    /**
     * 課金処理を行う為のオブジェクト。
     * 現オブジェクトの生存期間(Activityの生存期間)に変わることのない値。
     */
    public final MGPurchaseContentsManager purchaseManager;

	/** 簡易ビューのWidth */
	public int simpleViewWidth;
	/** 簡易ビューのHeight */
	public int simpleViewHeight;
	/** Viewをインフレートするレイアウトインフレータ */
	public final LayoutInflater layoutInflater;

	/** 第一ウェブビューの位置 */
	public int firstWebViewPosition;
	/** 第二ウェブビューの位置 */
	public int secondWebViewPosition;

	/** オプションメニュークラス */
	public final ViewerOptionMenu optionMenu;

	/**
	 * These codes share the what space with the literal codes 9 and 16 to 22 in handleMessage, so
	 * a new code must not reuse any of them.
	 */
	private static final int EVENT_SHOW_PORGRESS_DIALOG 		= 4;
	private static final int EVENT_DISMISS_PROGRESS_DIALOG 	= 5;

	/**
	 * The context is cast to MGViewerActivity, so any other Context fails here with a
	 * ClassCastException. The no-argument Handler binds to the looper of the calling thread.
	 */
	public MGViewManager(final Context context, final MGPurchaseContentsManager purchaseManager) {
		activity = (MGViewerActivity) context;
		this.purchaseManager = purchaseManager;
		handler = new VMHandler();
		handler.enabled = true;
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogManager = new MGDialogManager(activity);
		// Both sizes stay -1 until setSimpleViewSize runs. A web view created before that gets
		// width and height (int)(-1 * 0.9) = 0 from updateSize.
		simpleViewWidth = -1;
		simpleViewHeight = -1;
		optionMenu = new ViewerOptionMenu(activity);
	}

	/** レイヤービューを取得する(無ければ生成する) */
	public MGLayerView getLayerView() {
		// This getter and the three below build their object only once and keep it in the public
		// field, so later calls return the same instance.
		if (layerView == null) {
			layerView = new MGLayerView(activity, purchaseManager);
		}
		return layerView;
	}

	/** スライドコントロールビューを取得する(無ければ生成して画面に追加する) */
	public MGSlideControlView getSlideControlView() {
		if (slideControlView == null) {
			// The layout is inflated with no parent and then added over the activity's content at
			// MATCH_PARENT in both directions, so each view added later is stacked above the
			// earlier ones.
			final View view = layoutInflater.inflate(R.layout.slide_ctrl, null);
			slideControlView = new MGSlideControlView(activity, view);
			activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return slideControlView;
	}

	/** メニュービューを取得する(無ければ生成して画面に追加する) */
	public ViewMenu getViewMenu() {
		if (viewMenu == null) {
			viewMenu = new ViewMenu(activity, layoutInflater.inflate(R.layout.reader_activity, null));
			activity.addContentView(viewMenu.rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return viewMenu;
	}

	/** 第一webViewを取得する(無ければ生成して画面に追加する) */
	public MGWebView getFirstWebView() {
		if (firstWebView == null) {
			// Portrait, where width < height, gives position 0. Landscape gives 1 here and 2 for
			// the second web view, which matches the rule in setSimpleViewSize.
			firstWebView = new MGWebView(activity, layoutInflater.inflate(R.layout.web, null),
				activity.getScreenWidth() < activity.getScreenHeight() ? 0 : 1);
			activity.addContentView(firstWebView.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// updateSize only stores the size and marks the layout pending. It takes effect on the
			// view's next loadPage.
			firstWebView.updateSize(simpleViewWidth, simpleViewHeight, firstWebViewPosition);
		}
		return firstWebView;
	}

	/** 第二webViewを取得する(無ければ生成して画面に追加する) */
	public MGWebView getSecondWebView() {
		if (secondWebView == null) {
			secondWebView = new MGWebView(activity, layoutInflater.inflate(R.layout.web, null),
				activity.getScreenWidth() < activity.getScreenHeight() ? 0 : 2);
			activity.addContentView(secondWebView.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			secondWebView.updateSize(simpleViewWidth, simpleViewHeight, secondWebViewPosition);
		}
		return secondWebView;
	}

	/**
	 * These checks let callers find out whether a view exists without the getters' side effect of
	 * creating it and adding it to the screen.
	 */
	public boolean hasSlideControlView() {
		return slideControlView != null;
	}

	public boolean hasFirstWebView() {
		return firstWebView != null;
	}

	public boolean hasSecondWebView() {
		return secondWebView != null;
	}

	/** 簡易ビューのサイズを取り直し、ページ切替ダイアログに更新を通知する */
	public void refreshLayout() {
		// The viewMenu field is read directly, so getViewMenu must have run first. A pending code
		// 2 message on the page switcher dialog is removed before a fresh one is sent, so only one
		// update is queued.
		setSimpleViewSize(MGNativeManager.nativeGetSimpleViewWidth(), MGNativeManager.nativeGetSimpleViewHeight());
		final PageSwitcherDialog pageSwitcherDialog = viewMenu.pageSwitcherDialog;
		if (pageSwitcherDialog != null) {
			final Handler dialogHandler = pageSwitcherDialog.handler;
			if (dialogHandler.hasMessages(2)) {
				dialogHandler.removeMessages(2);
			}
			final Message message = new Message();
			message.what = 2;
			dialogHandler.sendMessage(message);
		}
	}

	/** メニュービューを非表示にする(排他処理中は何もしない) */
	public void hideViewMenu() {
		// While busy is set the request is dropped, not queued for later.
		if (busy) {
			return;
		}
		VMHandler.cancelMessage(handler, 17);
		VMHandler.sendDelayedMessage(handler, 17, 0L);
	}

	/** スライドコントロールビューを非表示にする */
	public void hideSlideControl(final boolean animate) {
		// arg1 carries the animation flag: 1 animates and 0 does not. The message is sent with no
		// delay, but it still runs on a later pass of the handler.
		VMHandler.cancelMessage(handler, 19);
		final Message message = handler.obtainMessage(19);
		message.arg1 = animate ? 1 : 0;
		handler.sendMessage(message);
	}

	/** メニュービューを表示する */
	public void showViewMenu() {
		VMHandler.cancelMessage(handler, 16);
		VMHandler.sendDelayedMessage(handler, 16, 0L);
	}

	/** スライドコントロールビューを表示する */
	public void showSlideControl(final boolean animate) {
		// This cancels pending slide-control-show (18) messages, so only the latest remains.
		VMHandler.cancelMessage(handler, 18);
		// arg1 is 1 to fade the control in and 0 to show it at once, and case 18 reads it.
		final Message message = handler.obtainMessage(18);
		message.arg1 = animate ? 1 : 0;
		handler.sendMessage(message);
	}

	/** 指定のイベントを遅延送信する(登録済みの同じイベントはキャンセルする) */
	public void sendEvent(final int what, final int delayMillis) {
		// Cancelling first restarts the timer on each call. For example, sendEvent(16, 3000)
		// called twice one second apart delivers code 16 only once, three seconds after the second
		// call.
		VMHandler.cancelMessage(handler, what);
		VMHandler.sendDelayedMessage(handler, what, delayMillis);
	}

	/** 簡易ビューのサイズを設定し、画面の向きに応じてwebViewの位置を決める */
	public void setSimpleViewSize(final int width, final int height) {
		// The width and height are stored as given. Only the positions depend on orientation:
		// portrait gives 0 to both web views, and landscape gives 1 to the first and 2 to the
		// second.
		this.simpleViewWidth = width;
		this.simpleViewHeight = height;
		if (activity.getScreenWidth() < activity.getScreenHeight()) {
			firstWebViewPosition = 0;
			secondWebViewPosition = 0;
		} else {
			firstWebViewPosition = 1;
			secondWebViewPosition = 2;
		}
		// Only web views that already exist are resized. The getters are called after
		// hasFirstWebView or hasSecondWebView succeeds, so none is created here.
		if (hasFirstWebView()) {
			getFirstWebView().updateSize(this.simpleViewWidth, this.simpleViewHeight, firstWebViewPosition);
		}
		if (hasSecondWebView()) {
			getSecondWebView().updateSize(this.simpleViewWidth, this.simpleViewHeight, secondWebViewPosition);
		}
	}

}
