/*
 * Builds the store search screen: an edit text with a cancel button above one area that shows
 * either a category list or text-search results, switched by searchMode. The edit text stays
 * disabled and masked until the category list reports a nonzero count. The first time the view
 * becomes visible, the category list gets its adapter and a background fetch of tag groups starts.
 * Submitting a nonempty word enters search mode and restarts the text search, while clearing the
 * search or going back leaves it. Category taps and search-result taps become new screens through
 * StoreViewBuilder and are pushed as child views; category taps are ignored in search mode.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools.SerialsGetItemInfo;
import com.talbeza.android.sh_hanadan.common.connect.TagGroupListConnect;
import com.talbeza.android.sh_hanadan.common.connect.TagGroupListConnect.TagGroupListFetchRunnable;
import com.talbeza.android.sh_hanadan.store.StoreConfig.StoreScreenType;
import com.talbeza.android.sh_hanadan.store.StoreContentsArrayListCreater.ListCreateType;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder.BuildViewInfo;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder.ViewBuilder;
import com.talbeza.android.sh_hanadan.store.screen.ContentListLoadingParams;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader.SortOrder;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView.CustomizeProductListViewInfo;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView.StoreProductListViewFragmentInfo_V2;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

/**
 * カテゴリー・タグの選択/文字検索を実行するためのView
 *
 */
public class StoreSearchView extends StoreScreenBaseView implements StoreTextSearchListView.OnTextSearchResultListener, StoreCategoryListView.OnCategoryListListener {
    /**
     * Unlike the tabbed series builder, this one gives the constructor only the context. The
     * managers arrive afterwards through setManager, which also passes them on to the text search
     * list.
     */
    public static final ViewBuilder VIEW_BUILDER =
            new ViewBuilder() {
                @Override
                public StoreScreenType getScreenType() {
                    return StoreScreenType.STORE_SERVER_SEARCH_VIEW;
                }

                @Override
                public StoreScreenBaseView build(BuildViewInfo info) {
                    StoreSearchView view = new StoreSearchView(info.context);
                    view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager, info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager, info.syncManager, info.coinManager);
                    return view;
                }
            };

    public EditText searchEditText;
    public StoreCategoryListView categoryList;
    public StoreTextSearchListView textSearchList;
    /**
     * Covers the edit text until onCategoryCountChanged hides it.
     */
    public View searchEditTextMask;
    public TextView searchTitleView;
    public Button cancelButton;
    public LinearLayout searchListLinear;

    /**
     * True while text-search results are shown instead of the category list. Change it only
     * through setSearchMode, so the list visibility and the title stay in step.
     */
    public boolean searchMode = false;

    public final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action is handled. An empty word leaves search mode without
            // searching, and any other word enters search mode and restarts the text search with
            // that word. Returning false lets the editor's default handling run as well.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchWord = v.getText().toString();
                boolean isSearchMode = !searchWord.equals("");
                StoreSearchView.this.setSearchMode(isSearchMode);
                if (isSearchMode) {
                    StoreSearchView.this.textSearchList.restartSearch(searchWord);
                }
            }
            return false;
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch on the edit text shows the cancel button. Returning false lets the touch
            // still reach the edit text so it can take focus.
            cancelButton.setVisibility(View.VISIBLE);
            return false;
        }
    };

    public final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the loss of focus matters here: the soft keyboard is then hidden for this
            // window, for example when clearSearch clears the focus.
            if (hasFocus) {
                return;
            }
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    };

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StoreSearchView.this.clearSearch();
        }
    };

    /**
     * StoreSearchViewの構築を行う。
     * @param context 構築に使用するコンテキスト
     */
    public StoreSearchView(Context context) {
        super(context);

        // Both layouts are inflated without a parent. The default layout is added into the
        // progress layout at the end, after all its parts are wired.
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout searchDefaultLayout = (LinearLayout) inflater.inflate(R.layout.search_default_layout, null);
        LinearLayout searchProgressLayout = (LinearLayout) inflater.inflate(R.layout.search_progress_view_layout, null);
        this.addView(searchProgressLayout);

        searchEditTextMask = searchDefaultLayout.findViewById(R.id.search_edit_text_mask);
        searchEditText = (EditText)searchDefaultLayout.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(editorActionListener);
        searchEditText.setOnTouchListener(touchListener);
        searchEditText.setOnFocusChangeListener(focusChangeListener);

        // The edit text starts unusable; onCategoryCountChanged enables it once there are
        // categories.
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setEnabled(false);

        cancelButton = (Button)searchDefaultLayout.findViewById(R.id.search_cancel_button);
        cancelButton.setOnClickListener(cancelClickListener);

        searchListLinear = (LinearLayout) searchDefaultLayout.findViewById(R.id.search_list_search_linear);

        searchTitleView = (TextView) searchListLinear.findViewById(R.id.search_category_list_search);

        // Both lists share one container, and the text search list starts hidden to match
        // searchMode being false. Each list reports back to this view through its listener field.
        categoryList = new StoreCategoryListView(this.context);
        categoryList.categoryListener = this;
        searchListLinear.addView(categoryList);
        textSearchList = new StoreTextSearchListView(this.context);
        textSearchList.listener = this;
        textSearchList.setVisibility(View.GONE);
        searchListLinear.addView(textSearchList);

        searchProgressLayout.addView(searchDefaultLayout);
    }

    @Override
    public boolean hasBackTarget() {
        // Search mode counts as something to go back from, so a back step can leave search mode
        // even with no child screen open.
        return super.hasBackTarget() || searchMode;
    }

    @Override
    public boolean popChildView() {
        // A child screen on top is popped first. Otherwise search mode is cleared if it is set.
        // Back is reported as handled in both cases, even when nothing changed.
        if (super.popChildView()) {
            return true;
        }
        if (searchMode) {
            clearSearch();
        }
        return true;
    }

    /**
     * 検索画面の状態をクリア
     */
    public final void clearSearch() {
        // The steps run in order: the text is emptied, the cancel button is hidden, and focus is
        // cleared so the focus listener hides the keyboard. Only then do the lists switch back to
        // categories.
        searchEditText.setText("");
        cancelButton.setVisibility(View.GONE);
        searchEditText.clearFocus();
        setSearchMode(false);
    }

    /**
     * 指定の画面を生成する
     * @param screenType 生成する画面のタイプ
     */
    public final StoreScreenBaseView createScreen(StoreScreenType screenType) {
        StoreViewBuilder.BuildViewInfo viewInfo;
        // The series-list screen needs its own build info carrying
        // SearchConfig.seriesListViewInfo; any other type gets plain build info with the same
        // managers.
        if (screenType == StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW) {
            viewInfo = new StoreSearchSeriesListView.StoreSearchSeriesListViewBuildInfo(
                    context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager, SearchConfig.seriesListViewInfo);
        } else {
            viewInfo = new BuildViewInfo(
                    this.getContext(), downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        }
        StoreScreenBaseView view = StoreViewBuilder.instance.createView(screenType, viewInfo);  //ViewBuilderを用いて、指定されたscreenTypeの画面を生成する
        return view;
    }

    /**
     * シリーズID/検索ワードなどから、コンテンツ一覧画面を生成する
     * @param createType コンテンツ一覧画面を出す対象のStoreContentsArrayListCreater.ListCreateTypeの値
     * @param item Itemによってフォーマットが異なる
     * @return 作成されたViewのオブジェクト
     */
    public final StoreScreenBaseView createProductScreen(ListCreateType createType, Object item) {
        // Returns null when item is null, when it is the wrong class for createType, or when
        // createType is neither of the cases below, so callers must handle null.
        StoreViewBuilder.BuildViewInfo info = null;
        switch (createType) {
            case TAG_SEARCH_ITEM:
                if (item == null || !(item instanceof TagSearchItem)) {
                    return null;
                }
                TagSearchItem search = (TagSearchItem) item;
                // A tag item whose sortOrder equals "01" sorts by sort code, descending; any other
                // value sorts by NAME2, ascending. sortOrder must be non-null here.
                SortOrder[] sortOrders = search.sortOrder.equals("01")
                        ? new SortOrder[] {new SortOrder(SortOrder.SortKey.SORT_CODE, SortOrder.Direction.DESC)}
                        : new SortOrder[] {new SortOrder(SortOrder.SortKey.NAME2, SortOrder.Direction.ASC)};
                // The loading parameters are built from the search-list tag group type, the item's
                // tag group, the item itself and the sort order chosen above.
                ContentListLoadingParams listParams = new ContentListLoadingParams(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, search.tagGroup,
                        null, null, search, sortOrders, 50);
                StoreConfig.StoreScreenType type = StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW;
                CustomizeProductListViewInfo listViewInfo = SearchConfig.productListViewInfo;
                StoreProductListViewFragmentInfo_V2 producListViewInfo =
                        new StoreProductListViewFragmentInfo_V2(type,
                                ListCreateType.TAG_SEARCH_ITEM, listParams, listViewInfo);
                info = producListViewInfo.createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
                // text4 carries the tag data and extra2 carries the tag item itself into the
                // product-list screen's build info.
                info.text4 = search.tagData;
                info.extra2 = item;
                break;
            case SERIAL_ID:
                if (item == null || !(item instanceof SerialsGetItemInfo)) {
                    return null;
                }
                SerialsGetItemInfo sgii = (SerialsGetItemInfo) item;
                // Series results use the series title and the shared serial sort orders from
                // StoreConfig.
                info = StoreProductListView.createFragmentInfo(
                            StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW,
                            sgii.seriesTitle,
                            StoreConfig.SERIAL_SORT_ORDERS,
                            50,
                            SearchConfig.productListViewInfo)
                        .createBuildViewInfo(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
                info.text4 = sgii.seriesTitle;
                break;
            default:
                return null;
        }
        // Both cases end in the same progressive product-list screen type and differ only in build
        // info, which is tagged with the create type used.
        info.listCreateType = createType;
        return  StoreViewBuilder.instance.createView(StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, info);
    }

    /**
     * Taps in search mode are dropped. A product-list request becomes a tag-search screen built
     * from arg, and any other type is built directly. Nothing is pushed when the screen cannot be
     * built, for example when arg is not a TagSearchItem.
     */
    @Override
    public void onCategoryScreenRequested(StoreConfig.StoreScreenType screenType, Object arg) {
        // 検索モードの時の処理
        if (searchMode) {
            // 一覧でのタップは何もしない
            return;
        }

        StoreScreenBaseView nextView;
        if (screenType == StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW) {
            nextView = createProductScreen(ListCreateType.TAG_SEARCH_ITEM, arg);
        } else {
            nextView = createScreen(screenType);
        }
        if(nextView == null){
            return;
        }
        addChildViewInGroup(nextView, true, null);
    }

    /**
     * 検索モードを設定する
     * @param isSearchMode 検索モードを設定する
     */
    public final void setSearchMode(boolean isSearchMode) {
        // 変化なしの場合、変更なし
        if (searchMode == isSearchMode) {
            return;
        }

        searchMode = isSearchMode;

        if (searchMode) {
            // 検索モードの場合、TextSearchListViewを表示
            categoryList.setVisibility(View.GONE);
            textSearchList.setVisibility(View.VISIBLE);
            searchTitleView.setText(R.string.search_result);
        } else  {
            // Leaving search mode hides the results and restores the category list and its title.
            textSearchList.setVisibility(View.GONE);
            categoryList.setVisibility(View.VISIBLE);
            searchTitleView.setText(R.string.search_list);
        }
    }

    /**
     * The lifecycle hooks do nothing; the only loading this view starts is in setVisibility.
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

    @Override
    public void onSearchResultSelected(SerialsConnectTools.SerialsGetItemInfo data) {
        // 既にViewが有効でないならば無視

        if (detached) {
            Log.w("PUBLIS", "StoreSearchView::onTextSearchResult() already detached view." + data.contentId);
            return;
        }

        // 検索モード出ないならば無視する
        if (!searchMode) {
            Log.w("PUBLIS", "StoreSearchView::onTextSearchResult() not text search mode. id = " + data.contentId);
            return;
        }

        // This point is reached only while the view is attached and in search mode. The chosen
        // result becomes a product list for its series and is pushed as a child view.
        StoreScreenBaseView productView = this.createProductScreen(StoreContentsArrayListCreater.ListCreateType.SERIAL_ID, data);

        addChildView(productView);
    }

    @Override
    public void setManager(MGDownloadManager ddlm, MGFileManager fmm,
                           MGDatabaseManager dbm, MGPurchaseContentsManager pcm,
                           MGDownloadServiceManager dlsm, MGTaskManager tkm,
                           NetworkConnection nwc, MGAccountManager amm,
                           SyncManager smm, CoinManager cmm) {
        // The managers are also passed on to the text search list, which runs its own searches.
        // The null check skips this while that list does not exist yet.
        super.setManager(ddlm, fmm, dbm, pcm, dlsm, tkm, nwc, amm, smm, cmm);

        if(textSearchList != null) {
            textSearchList.setManager(ddlm, fmm, dbm, pcm, dlsm, tkm, nwc, amm, smm, cmm);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Only becoming visible triggers any work, and each step runs once. The adapter check
        // stops later visibility changes from rebuilding the list, and the connection check stops
        // a second fetch from starting.
        if (visibility == View.VISIBLE) {
            StoreCategoryListView listView = categoryList;
            Context viewContext = this.context;
            // カテゴリ一覧が未構築の場合のみアダプタを設定し、タググループ一覧の取得を開始する
            if (listView.adapter == null) {
                // The adapter is built from SearchConfig.categoryTitles and stored on the list
                // before the click listener is attached.
                listView.setListAdapter(listView.adapter = new SearchByListAdapter(viewContext, SearchConfig.categoryTitles));
                // Taps on the rows go to the category list before the fetch starts.
                listView.setItemClickListener(listView.itemClickListener);
                if (listView.tagGroupConnect == null) {
                    // Progress is shown while the tag groups are fetched on a separate thread. The
                    // listener given to the runnable is tied to this category list.
                    listView.showProgress();
                    TagGroupListConnect connect = listView.tagGroupConnect = new TagGroupListConnect();
                    String groupType = SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS.getGroupName();
                    StoreCategoryListView.TagGroupListener listener = new StoreCategoryListView.TagGroupListener(listView);
                    Thread thread = new Thread(new TagGroupListFetchRunnable(connect, "YOUR_APP_ID", "1.2.23", groupType, "name asc", 1,
                            200, listener));
                    // The lowest thread priority keeps the fetch from competing with
                    // the UI thread.
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
            }
        }
    }

    //カテゴリ項目の数が0でなければ入力エリアの入力をできるようにする
    @Override
    public void onCategoryCountChanged(int count) {
        // 既にViewが有効でないならば無視
        if (detached) {
            Log.w("PUBLIS", "StoreSearchView::onUpdatedCategory() already detached view.");
            return;
        }

        // A count of zero leaves the edit text disabled and masked. Enabling it needs all three of
        // focusable, focusable in touch mode and enabled, which undoes the three calls that
        // disabled it in the constructor.
        if (count == 0) {
            Log.w("PUBLIS", "StoreSearchView::onUpdatedCategory() category count is 0.");
            return;
        }
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.setEnabled(true);
        searchEditTextMask.setVisibility(View.GONE);
    }
}
