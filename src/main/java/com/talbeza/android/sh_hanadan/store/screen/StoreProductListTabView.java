/*
 * Tab version of the store product list. It builds its own layout and attaches a scroll listener
 * that shows or hides the title bar. When the selected tab is paused after a ten-minute interval,
 * it reloads the list from the server. The builder constructs the view, lays it out, applies the
 * build info and starts the first load. Later reloads from onPause report to loadingListener2,
 * which scrolls to the top on success, clears the list when data is ready and empties the cover
 * image cache on cancel. The constructor, onPause and the saved-state methods share
 * nextUpdateTime, so the interval survives view recreation.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.store.ContentsListBaseView;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.util.CoverImageCache;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

public class StoreProductListTabView extends StoreProductListView {
	/**
	 * 10分経過しているとOnPausing中にリストを自動更新する
	 */
	public long nextUpdateTime;

	public static final StoreViewBuilder.ViewBuilder tabViewBuilder = new StoreViewBuilder.ViewBuilder() {
		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.PRODUCT_LIST_TAB_VIEW;
		}

		@Override
		public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo viewInfo) {
			StoreProductListTabView newView = null;
			if (!isAcceptableType(viewInfo.listCreateType)) {
				Log.e("PUBLIS", "StoreProductListTabView::buildStoreScreen() unacceptable create type");
			} else {
				// buildLayout must run before applyViewInfo and startLoading because it assigns
				// listView and progressLayout, which this class later dereferences without null
				// checks.
				newView = new StoreProductListTabView(viewInfo);
				newView.buildLayout();
				newView.applyViewInfo(viewInfo);
				newView.startLoading(newView.defaultLoadingListener);
			}
			return newView;
		}
	};

	public StoreProductListTabView(StoreViewBuilder.BuildViewInfo viewInfo) {
		super(viewInfo);
		// 600000 ms is ten minutes, so the first automatic refresh can happen no earlier than ten
		// minutes after construction.
		nextUpdateTime = System.currentTimeMillis() + 600000L;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only the selected tab refreshes. After this check, every path ends either in
		// onLoadSkipped or in startLoading, both with the same listener.
		if (!mSelected) {
			return;
		}

		// Reloads use loadingListener2 rather than defaultLoadingListener. A successful refresh
		// therefore scrolls back to the top, and old rows are cleared on onLoadDataReady.
		ContentsListBaseView.ContentsLoadingListener listener = loadingListener2;

		if (MGConnectionManager.isOffline()) {
			if (listener != null) {
				listener.onLoadSkipped();
			}
			return;
		}

		// 指定間隔以上経過している場合のみ、更新
		if (System.currentTimeMillis() > nextUpdateTime) {

			// 既にLoaderが起動中の場合は読み込まない
			if (getLoaderStatus() != AsyncTask.Status.FINISHED) {
				if (listener != null) {
					listener.onLoadSkipped();
				}
				return;
			}

			// The deadline moves before loading starts, so a failed or cancelled load still waits
			// another ten minutes. For example, a pause eleven minutes after creation reloads and
			// moves the deadline to 21 minutes after creation.
			nextUpdateTime = System.currentTimeMillis() + 600000L;

			// データの取得開始
			startLoading(listener);
		} else {
			// 前回ＤＬから指定した時間がたっていない
			if (listener != null) {
				listener.onLoadSkipped();
			}
		}
	}

	/**
	 * Within onScroll this is zeroed after every title-bar decision, so there it holds at most one
	 * step's value.
	 */
	public int scrollAccumulator = 0;	// 累積したスクロールのクリックの数(正負の符号付き）

	public AbsListView.OnScrollListener scrollListener7 = new AbsListView.OnScrollListener() {
		// 最後にタイトルバーの出し入れを行った時の最初の可視アイテムのインデックス
		public int lastFirstVisibleItem = 0;

		//リストがスクロールした時の処理
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (lastFirstVisibleItem != firstVisibleItem) {
				// A reference of 0 means the first move only records the index without toggling
				// the bar. onScrollStateChanged sets the reference to 1 while the bar is hidden,
				// so the next move is evaluated instead of just recorded.
				if (lastFirstVisibleItem == 0) {
					lastFirstVisibleItem = firstVisibleItem;
				} else {
					// The clamp below turns direction into a fixed step. Moving toward the top
					// (old index greater than new) gives MIN_VALUE, clamped to -10. Moving down
					// gives MAX_VALUE, clamped to 10.
					int scrollLines = (lastFirstVisibleItem - firstVisibleItem > 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
					// スクロール量を±10に制限する
					if (scrollLines > 10) {
						scrollLines = 10;
					} else if (scrollLines < -10) {
						scrollLines = -10;
					}
					// スクロールの向きが逆なら符号を反転し累積値を初期化する
					if(Math.signum(scrollLines) * Math.signum(scrollAccumulator) < 0)
						scrollAccumulator = (int)scrollLines;
					else
						scrollAccumulator += scrollLines;

					// Because the accumulator starts each step at 0, one -10 step reaches the
					// threshold. Any upward move shows the bar and any downward move hides it; for
					// example, first visible 12 after 15 gives -10 and shows it.
					boolean isCmdShowTitleBar = (scrollAccumulator <= -10);
					scrollAccumulator = 0;

					// A message is posted only when the wanted state differs, with what 0 for show
					// and Integer.MIN_VALUE for hide. If handler is null nothing is sent, but
					// titlebarShown has already changed.
					if (isCmdShowTitleBar != titlebarShown) {
						titlebarShown = isCmdShowTitleBar;
						// メインスレッドでUI操作を行うようにする
						Message msg = Message.obtain();
						if (titlebarShown) {
							msg.what = 0;
						} else {
							msg.what = Integer.MIN_VALUE;
						}
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}

					lastFirstVisibleItem = firstVisibleItem;
				}
			}

			// リストの最後まで達したら
			if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount != totalItemCount) {
				// タイトルバーが出るクリック数以内ならタイトルバーを出すようにする。

				if (titlebarShown) {
					// A reference one below the current index makes the next onScroll at this
					// position see a difference of -1, which is handled as a +10 step and hides
					// the bar. When firstVisibleItem is 1, the reference becomes 0 and the next
					// move is only recorded.
					lastFirstVisibleItem = firstVisibleItem - 1;
				}
			}
		}

		//スクロール状態が変化した時の処理
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// スクロール開始時の状態からの変化が1回以内ならタイトルバーを出すようにする。
			if (!titlebarShown) {
				lastFirstVisibleItem = 1;
			}
		}
	};

	/**
	 * タブにより変化しないレイアウト、UIコンポネントの構築
	 */
	public void buildLayout() {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newLayout = mInflater.inflate(R.layout.store_product_list_tab_view, null);

		// 必須パーツ
		listView = (ProgressListView) newLayout.findViewById(R.id.productList);
		progressLayout = (CustomProgressBarLayout) newLayout.findViewById(R.id.progressBar);
		listView.setOnScrollListenerForTitlebar(scrollListener7);

		// オプションパーツ
		errorView = newLayout.findViewById(R.id.error_view);

		// リストのパディングにボタン領域分の空白を加える
		int buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_button_height);
		int buttonMargin = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_button_margin_bottom);
		// Bottom padding grows by the button height plus twice its bottom margin so the last rows
		// can scroll clear of the buttons; for example, 48 px and 8 px add 64 px to the existing
		// padding.
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), listView.getPaddingBottom() + buttonHeight + (buttonMargin * 2));

		addView(newLayout);

	}

	// リストアクセスのリスナー
	public ContentsListBaseView.ContentsLoadingListener loadingListener2 = new ContentsListBaseView.ContentsLoadingListener() {

		@Override
		public void onLoadSucceeded() {
			// リストを先頭にスクロールする
			listView.setSelectionFromTop(0, 0);
		}

		@Override
		public void onLoadFailed() {
			// 処理特になし
		}

		// CoverImageCache.instance is a static shared cache, not one owned by this view.
		@Override
		public void onLoadCancelled() {
			// 表紙画像のキャッシュをクリアする
			CoverImageCache.instance.clear();
		}

		@Override
		public void onLoadDataReady() {
			// リストをクリアする
			clearList();
		}

		@Override
		public void onLoadSkipped() {
			// 処理特になし
		}
	};

	@Override
	public void markScrolling() {
		scrolling = true;
		if (mScrollListener != null) {
			mScrollListener.onScrollEnd();
		}
	}

	@Override
	public void markScrollIdle() {
		// The flag is cleared before notifyDataSetChanged, so rows rebound by that call see
		// scrolling as false. A null adapter is skipped.
		scrolling = false;
		BaseAdapter adapter = this.adapter;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStart();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The bundle gets the view's class loader so the nested parent state can be unmarshalled
		// on restore.
		Bundle bundle = new Bundle(getContext().getClassLoader());
		bundle.putParcelable(SAVED_STATE_KEY_PARENT, superState);
		// Saving the deadline keeps the refresh interval across recreation instead of restarting
		// it from the constructor.
		bundle.putLong(SAVED_STATE_KEY_NEXT_UPDATE_TIME, nextUpdateTime);
		return bundle;
	}

	private static final String SAVED_STATE_KEY_PARENT = "SAVED_STATE_KEY_PARENT";
	private static final String SAVED_STATE_KEY_NEXT_UPDATE_TIME = "SAVED_STATE_KEY_NEXT_UPDATE_TIME";

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State not produced by onSaveInstanceState here goes straight to the parent.
		if (!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
			return;
		}
		Bundle bundle = (Bundle)state;

		Parcelable superState = bundle.getParcelable(SAVED_STATE_KEY_PARENT);
		super.onRestoreInstanceState(superState);
		// If the key is absent, the deadline set by the constructor is kept.
		nextUpdateTime = bundle.getLong(SAVED_STATE_KEY_NEXT_UPDATE_TIME, nextUpdateTime);
	}
}
