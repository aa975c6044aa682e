/*
 * Runs a free-word search, lists the matching series, and opens the product list for the series
 * the user picks as a child screen. VIEW_BUILDER creates the view, hands it the shared managers,
 * sets the header text and starts the search in the embedded StoreTextSearchListView, which calls
 * back onSearchResultSelected. The managers given to setManager also go to the embedded list, and
 * the selection path reuses them to build the child screen.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;

/**
 * 検索ワードを指定して開く検索結果画面<br>
 * BuildViewInfo.extra1 の検索ワードで作品を検索して一覧表示し、選択された作品の商品一覧を子画面として開く。
 * BuildViewInfo.text4 は画面上部に表示する単語。
 */
public class StoreExtendedSearchResultView extends StoreScreenBaseView implements StoreTextSearchListView.OnTextSearchResultListener {

    /**
     * Registered builder for the extended search result screen type; it reads the search word from
     * info.extra1 and the header text from info.text4.
     */
    public static final StoreViewBuilder.ViewBuilder VIEW_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW;
        }

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo info) {
            StoreExtendedSearchResultView view = new StoreExtendedSearchResultView(info.context);
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
                    info.syncManager, info.coinManager);
            view.containerView = info.viewGroup;
            // An extra1 that is not a String is treated the same as a missing search word.
            String searchWord = (info.extra1 instanceof String) ? (String) info.extra1 : null;
            // The header falls back to the search word when text4 is absent, so with only extra1 =
            // "cats" the title reads "cats".
            view.titleView.setText(info.text4 != null ? info.text4 : searchWord);
            // Empty or missing words never start a search; the list shows the "no result" message
            // instead.
            if (searchWord == null || searchWord.length() == 0) {
                Log.e("PUBLIS", "StoreExtendedSearchResultView:build search word is empty");
                view.textSearchList.showError(R.string.search_result_none, -1);
            } else {
                view.textSearchList.restartSearch(searchWord);
            }
            return view;
        }
    };

    /** 画面上部の表示 */
    public final TextView titleView;
    /** 検索結果の一覧 */
    public final StoreTextSearchListView textSearchList;

    /**
     * Builds the screen from an inflated layout that holds the title and an empty LinearLayout; a
     * new StoreTextSearchListView is placed in that LinearLayout.
     */
    public StoreExtendedSearchResultView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root layout params are not applied at inflate
        // time; addView below attaches it.
        View layout = inflater.inflate(R.layout.store_extended_search_result, null);
        titleView = (TextView) layout.findViewById(R.id.store_extended_search_result_title);
        LinearLayout listLayout = (LinearLayout) layout.findViewById(R.id.store_extended_search_result_list);
        textSearchList = new StoreTextSearchListView(context);
        // Wired before the list is shown, so that selections reach onSearchResultSelected.
        textSearchList.listener = this;
        listLayout.addView(textSearchList);
        addView(layout);
    }

    @Override
    public void onSearchResultSelected(SerialsConnectTools.SerialsGetItemInfo item) {
        // A selection that arrives after the screen is detached is ignored instead of pushing a
        // child onto a screen that is gone.
        if (detached) {
            return;
        }
        // 選択された作品の商品一覧を開く
        StoreViewBuilder.BuildViewInfo info = StoreProductListView.createFragmentInfo(
                StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,
                item.seriesTitle,
                StoreConfig.SERIAL_SORT_ORDERS,
                50,
                SearchConfig.productListViewInfo)
                .createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager,
                        downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        // The product list is keyed by the series title: it goes into the fragment info above and
        // again into text4 for the header, and the list is built by serial id.
        info.text4 = item.seriesTitle;
        info.listCreateType = StoreContentsArrayListCreater.ListCreateType.SERIAL_ID;
        StoreScreenBaseView productView = StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, info);
        // createView can return null; the selection then does nothing.
        if (productView != null) {
            addChildView(productView);
        }
    }

    @Override
    public void setManager(com.talbeza.android.sh_hanadan.common.MGDownloadManager downloadManager,
                           com.talbeza.android.sh_hanadan.common.MGFileManager fileManager,
                           com.talbeza.android.sh_hanadan.common.MGDatabaseManager databaseManager,
                           com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager purchaseContentsManager,
                           com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager downloadServiceManager,
                           com.talbeza.android.sh_hanadan.common.MGTaskManager taskManager,
                           com.talbeza.android.sh_hanadan.common.NetworkConnection networkConnection,
                           com.talbeza.android.sh_hanadan.common.MGAccountManager accountManager,
                           com.talbeza.android.sh_hanadan.sync.SyncManager syncManager,
                           com.talbeza.android.sh_hanadan.common.CoinManager coinManager) {
        // Overridden so the embedded search list receives the same managers as this screen; the
        // second call is what hands them on.
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
        textSearchList.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                taskManager, networkConnection, accountManager, syncManager, coinManager);
    }

    /**
     * Resume, pause and stop do nothing for this screen and are not passed on to the embedded
     * search list.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
