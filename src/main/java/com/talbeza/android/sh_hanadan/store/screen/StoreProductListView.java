/*
 * Store product list screen that loads product pages from the server using tag, keyword, sort and
 * page-size parameters. createFragmentInfo makes a StoreProductListViewFragmentInfo_V2, which
 * creates a StoreProductListViewBuildInfo carrying the loading parameters and customization. The
 * builder inflates the layout and calls applyViewInfo, which copies the list type, parameters and
 * customizeInfo. startLoading then obtains a ServerContentsTagListLoader for each page from
 * createLoader. When customizeInfo is present it replaces the connect-error and no-item messages.
 * For tag searches, appendAdapterItems can replace the loaded rows with a filtered, sorted search
 * result.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.store.ContentsListBaseView;
import com.talbeza.android.sh_hanadan.store.SearchConfig;
import com.talbeza.android.sh_hanadan.store.SearchIndexContentsItem;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreContentsArrayListCreater;
import com.talbeza.android.sh_hanadan.store.StoreFragmentInfo;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.TagSearchItem;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 「ストア商品一覧」画面。 ContentsListBaseViewを継承する。
 */
public class StoreProductListView extends ContentsListBaseView {
	// リストテータを生成するクリエーターに渡す引数パラメータ
	public ContentListLoadingParams loadingParams;

	/**
	 * Registers the non-tab product list for PROGRESSIVE_PRODUCT_LIST_VIEW. Unlike the tab view,
	 * it also wires titleView. It returns null after logging when the type is rejected.
	 */
	public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
		@Override
		public StoreConfig.StoreScreenType getScreenType() {
			return StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
		}

		@Override
		public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo viewInfo) {
			StoreProductListView newView = null;
			if (!isAcceptableType(viewInfo.listCreateType)) {
				Log.e("PUBLIS", "StoreProductListView::buildStoreScreen() unacceptable create type");
			} else {
				newView = new StoreProductListView(viewInfo);
				LayoutInflater mInflater = (LayoutInflater) newView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View newLayout = mInflater.inflate(R.layout.store_product_list_view, null);
				newView.listView = (ProgressListView) newLayout.findViewById(R.id.productList);
				newView.titleView = (TextView) newLayout.findViewById(R.id.titleText);
				// onSelectionChanged and onCancel use progressLayout without a null check, so it
				// must be assigned here before the view is used.
				newView.progressLayout = (CustomProgressBarLayout) newLayout.findViewById(R.id.progressBar);
				newView.errorView = newLayout.findViewById(R.id.error_view);
				newView.addView(newLayout);

				newView.applyViewInfo(viewInfo);
				newView.startLoading(newView.defaultLoadingListener);
			}
			return newView;
		}
	};

	/**
	 * コンストラクタ
	 * @param viewInfo
	 */
	public StoreProductListView(StoreViewBuilder.BuildViewInfo viewInfo) {
		// Only the context of viewInfo is used here; list type, loading parameters and
		// customization are taken later in applyViewInfo.
		super(viewInfo.context);
	}

	/**
	 * Listのカスタマイズ情報を指定するためのクラス
	 */
	public static class CustomizeProductListViewInfo {
		/**
		 * Holds a message resource id and display duration that are handed to showErrorView; both
		 * defaults use -1 as the duration.
		 */
		public class CustomizeProductListErrorInfo {
			public int messageId;		// メッセージ
			public int messageDuration;	// 表示期間

			public CustomizeProductListErrorInfo(int messageId, int messageDuration) {
				this.messageId = messageId;
				this.messageDuration = messageDuration;
			}
		};

		public CustomizeProductListErrorInfo connectErrorInfo;
		public CustomizeProductListErrorInfo noItemErrorInfo;

		/**
		 * 構築
		 */
		public CustomizeProductListViewInfo() {
			// connect error時とno items時のデフォルトメッセージを設定
			this.connectErrorInfo = new CustomizeProductListErrorInfo(R.string.connect_error_msg, -1);
			this.noItemErrorInfo = new CustomizeProductListErrorInfo(R.string.no_item_found_product_list, -1);
		}

		/**
		 * connect Errorの時に通信エラーのメッセージを変える
		 * @param messageId 表示のメッセージID
		 * @param messageDuration 表示期間
		 */
		public void setConnectError(int messageId, int messageDuration) {
			// Both setters change the existing info objects in place. Every fragment info or build
			// info holding this CustomizeProductListViewInfo sees the new message.
			connectErrorInfo.messageId = messageId;
			connectErrorInfo.messageDuration = messageDuration;
		}

		/**
		 * no item foundのエラーメッセージを設定する。
		 * @param messageId 表示のメッセージID
		 * @param messageDuration 表示期間
		 */
		public void setNoItemError(int messageId, int messageDuration) {
			noItemErrorInfo.messageId = messageId;
			noItemErrorInfo.messageDuration = messageDuration;
		}
	};

	// このストア画面に渡すカスタマイズ情報を保持するCustomizeProductListViewInfo。
	public CustomizeProductListViewInfo customizeInfo;

	/**
	 * StoreFragmentInfoの特定subClass StoreProductListViewFragmentInfo_V2を生成するファクトリメソッド。
	 * @param screenType スクリーンタイプ StoreConfig.StoreScreenType
	 * @param keyword リストクエリのキーワード
	 * @param sortOrders ソート順
	 * @param pageSize ページサイズ
	 * @param customizeInfo このスクリーン固有のパラメータ
	 * @return 新たに生成されたStoreFragmentInfo
	 */
	public static StoreFragmentInfo createFragmentInfo(StoreConfig.StoreScreenType screenType, String keyword,
			ServerContentListLoader.SortOrder[] sortOrders, int pageSize, CustomizeProductListViewInfo customizeInfo) {
		// Only keyword, sort orders and page size are given; the other loading arguments are null,
		// and the list type is fixed to SERIAL_ID.
		ContentListLoadingParams loadingParams = new ContentListLoadingParams(null, null, null, keyword, null, sortOrders, pageSize);
		return new StoreProductListViewFragmentInfo_V2(screenType, StoreContentsArrayListCreater.ListCreateType.SERIAL_ID,
				loadingParams, customizeInfo);
	}

	public StoreProductListView(Context context) {
		super(context);
	}

	/**
	 * StoreProductListView用のLoaderクリエーター
	 */
	@Override
	public ServerContentListLoader createLoader(int pageNumber) {
		// Returns null after logging when the list type is unset or rejected, or when
		// loadingParams is missing or fails isValid. Otherwise each call yields a new loader for
		// the requested page.
		if (listCreateType == null) {
			Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() ListCreateType is not set");
			return null;
		}
		if (!isAcceptableType(listCreateType)) {
			Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() ListCreateType is invalid. : " + listCreateType);
			return null;
		}

		// loadingParamsから各種設定項目を取得し、サーバー読み込み用のLoaderを生成する
		if (loadingParams == null || !loadingParams.isValid()) {
			Log.e("PUBLIS", "StoreProductListView::createServerContentListLoader() ListCreateTarget is invalid");
			return null;
		}
		ServerContentsTagListLoader loader = null;

		String[] applNames = SLIM_CONFIG.APP_IDS;

		// Every setting except the page number comes from loadingParams, and two of the loader's
		// arguments are passed as null.
		loader = new ServerContentsTagListLoader(context, purchaseContentsManager, this,
				loadingParams.tagGroupType, loadingParams.tag, null, null,loadingParams.tagList, loadingParams.keyword, loadingParams.sortOrders, pageNumber, loadingParams.pageSize);

		return loader;
	}

	/**
	 * このViewで対応しているリストタイプかどうかを判定する。
	 * @param listType チェックするリストタイプ
	 * @return チェック結果 対応していればtrue
	 */
	public static boolean  isAcceptableType(StoreContentsArrayListCreater.ListCreateType listType) {
		boolean ret = false;
		if (listType == null) {
			Log.e("PUBLIS", "StoreProductListView::isAcceptableType() ListCreateType is null.");
			ret = false;
		} else {
			// Acceptance is decided by enum ordinal: only the constants at positions 2, 6, 9, 10
			// and 11 pass, and null is rejected. Reordering or inserting constants in
			// ListCreateType changes which types pass.
			switch(listType.ordinal()) {
			case 2:
			case 6:
			case 9:
			case 10:
			case 11:
				ret = true;
				break;
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	// このStoreScreen固有のパラメータを設定する
	@Override
	public void applyViewInfo(StoreViewBuilder.BuildViewInfo viewInfo) {

		// An unaccepted list type is only logged; the method goes on to read the parameters.
		listCreateType = viewInfo.listCreateType;
		if (!isAcceptableType(listCreateType)) {
			Log.e("PUBLIS", "StoreProductListView::initStoreScreen() ListCreateType is invalid. : " + listCreateType);
		}

		// viewInfo must be a StoreProductListViewBuildInfo, otherwise the cast throws
		// ClassCastException.
		loadingParams = ((StoreProductListViewBuildInfo)viewInfo).loadingParams;
		if (loadingParams == null || !loadingParams.isValid()) {
			Log.e("PUBLIS", "StoreProductListView::initStoreScreen() loading parameters are invalid.");
			// With missing or invalid parameters the method returns before customizeInfo is set
			// and before super.applyViewInfo runs.
			return ;
		}
		customizeInfo = ((StoreProductListViewBuildInfo)viewInfo).customizeInfo;
		super.applyViewInfo(viewInfo);
	}

	@Override
	public void onSelectionChanged(int position) {
		// Paired with onCancel, which makes the progress bar visible again.
		progressLayout.setVisibility(View.INVISIBLE);
	}

	/**connect error viewを表示する
	 */
	@Override
	public void showConnectError() {
		// Without customizeInfo the parent's connect error is shown; otherwise the customized
		// message id and duration are used.
		if (customizeInfo == null) {
			super.showConnectError();
		} else {
			showErrorView(customizeInfo.connectErrorInfo.messageId, customizeInfo.connectErrorInfo.messageDuration);
		}
	}
	/**
	 * no item foundのメッセージを表示する
	 */
	@Override
	public void showNoItems() {
		if (customizeInfo == null) {
			// This fallback uses the same message and duration as the CustomizeProductListViewInfo
			// defaults.
			showErrorView(R.string.no_item_found_product_list, -1);
		} else {
			showErrorView(customizeInfo.noItemErrorInfo.messageId, customizeInfo.noItemErrorInfo.messageDuration);
		}
	}

	@Override
	public void onCancel() {
		progressLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void appendAdapterItems (List<MGLightContentsListItem> newItems) {
		// The search path runs only when the list type is TAG_SEARCH_ITEM and loadingParams.option
		// is a TagSearchItem. In every other case the new page is simply appended.
		boolean doTagSearchItem = false;
		if (listCreateType != null && listCreateType == StoreContentsArrayListCreater.ListCreateType.TAG_SEARCH_ITEM) {
			if (loadingParams.option != null && loadingParams.option instanceof TagSearchItem) {
				doTagSearchItem = true;
			}
		}
		if (!doTagSearchItem) {
			adapter.appendItems(newItems);
		} else {
			LinkedList<SearchIndexContentsItem> newSearchItems = null;
			if (loadingParams.option != null && loadingParams.option instanceof TagSearchItem) {
				TagSearchItem searchTagWrapper = (TagSearchItem)loadingParams.option;
				// Sort order "01" searches by sort code, ordered by TAG_COUNT_COMPARATOR. Any
				// other value searches by title with the comparator SearchConfig returns for that
				// type. Both searches run over contentsList, not only newItems.
				if (searchTagWrapper.sortOrder.equals("01")) {
					SearchConfig.SearchType type = SearchConfig.SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE;
					Comparator<SearchIndexContentsItem> comp = SearchIndexContentsItem.TAG_COUNT_COMPARATOR;
					newSearchItems = SearchUtils.searchListItems(type, searchTagWrapper, contentsList, comp);
				} else {
					SearchConfig.SearchType type = SearchConfig.SearchType.SEARCH_LIST_ITEMS_BY_TITLE;
					Comparator<SearchIndexContentsItem> comp = SearchConfig.getComparator(type);
					newSearchItems = SearchUtils.searchListItems(type, searchTagWrapper, contentsList, comp);
				}
			} else {
				Log.e("PUBLIS", "StoreProductListView::createSearchIndexList() tag is not set");
			}
			// A non-empty result replaces all adapter rows and refreshes the list. A null or empty
			// result falls back to appending the page as usual.
			if (newSearchItems != null && newSearchItems.size() != 0) {
				// 検索結果でアダプタの項目を置き換える
				adapter.items.clear();
				adapter.items.addAll(newSearchItems);
				adapter.notifyDataSetChanged();
			} else {
				adapter.appendItems(newItems);
			}
		}
	}

	/**
	 * StoreProductListView用のBuildViewInfo
	 */
	public static class StoreProductListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
		/**
		 * Carries loadingParams and customizeInfo from the fragment info into applyViewInfo, which
		 * casts the build info to this type to read them.
		 */
		public final ContentListLoadingParams loadingParams;
		public final CustomizeProductListViewInfo customizeInfo;
		public StoreProductListViewBuildInfo(Context context,
				MGDownloadManager downloadManager, MGFileManager fileManager,
				MGDatabaseManager databaseManager,
				MGPurchaseContentsManager purchaseContentsManager,
				MGDownloadServiceManager downloadServiceManager,
				MGTaskManager taskManager, NetworkConnection networkConnection,
				MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager,  ContentListLoadingParams lParams) {
			super(context, downloadManager, fileManager, databaseManager,
					purchaseContentsManager, downloadServiceManager,
					taskManager, networkConnection, accountManager, syncManager, coinManager);
			loadingParams = lParams;
			// This constructor leaves customizeInfo null, so the view shows its default
			// connect-error and no-item messages.
			customizeInfo = null;
		}
		public StoreProductListViewBuildInfo(Context context,
				MGDownloadManager downloadManager, MGFileManager fileManager,
				MGDatabaseManager databaseManager,
				MGPurchaseContentsManager purchaseContentsManager,
				MGDownloadServiceManager downloadServiceManager,
				MGTaskManager taskManager, NetworkConnection networkConnection,
				MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager,  ContentListLoadingParams lParams,
				 CustomizeProductListViewInfo cInfo) {
			super(context, downloadManager, fileManager, databaseManager,
					purchaseContentsManager, downloadServiceManager,
					taskManager, networkConnection, accountManager, syncManager, coinManager);
			loadingParams = lParams;
			customizeInfo = cInfo;
		}
	}

	/**
	 * ProductListViewに特化したFragmentInfoクラス。
	 */
	public static class StoreProductListViewFragmentInfo_V2 extends StoreFragmentInfo {
		/**
		 * Keeps the loading parameters and customization so they can be put into a new
		 * StoreProductListViewBuildInfo each time one is requested.
		 */
		public final ContentListLoadingParams loadingParams;
		public final CustomizeProductListViewInfo customizeInfo;

		/**
		 * @param screenType
		 * @param listType
		 */
		public StoreProductListViewFragmentInfo_V2(StoreConfig.StoreScreenType screenType, StoreContentsArrayListCreater.ListCreateType listType, ContentListLoadingParams lp, CustomizeProductListViewInfo cp) {
			// The six trailing base arguments are passed as null; this class carries its own
			// settings in loadingParams and customizeInfo.
			super(screenType, listType, null, null, null, null, null, null);
			loadingParams = lp;
			this.customizeInfo = cp;
		}

		@Override
		public StoreViewBuilder.BuildViewInfo createBuildViewInfo(Context context,
				MGDownloadManager downloadManager, MGFileManager fileManager,
				MGDatabaseManager databaseManager,
				MGPurchaseContentsManager purchaseContentsManager,
				MGDownloadServiceManager downloadServiceManager,
				MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager) {
			// Each call creates a new build info that refers to the same loadingParams and
			// customizeInfo objects, then passes it to fillBuildViewInfo before returning it.
			StoreViewBuilder.BuildViewInfo info = new StoreProductListViewBuildInfo(context, downloadManager, fileManager, databaseManager,
					purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, loadingParams, customizeInfo);
			fillBuildViewInfo(info);
			return info;
		}

	}
}
