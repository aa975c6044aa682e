package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.connect.TagGroupListConnect;

/**
 * 検索カテゴリーの一覧を表示し、選択に応じた画面の表示をリスナーに要求するビューです。
 */
public class StoreCategoryListView extends BaseSearchProgressView {
    /**
     * Receives the screen to open for a chosen row and the row count after loading.
     */
    public interface OnCategoryListListener {
        void onCategoryScreenRequested(StoreConfig.StoreScreenType screenType, Object text1);
        void onCategoryCountChanged(int count);
    }

    public SearchByListAdapter adapter;
    public TagGroupListConnect tagGroupConnect = null;
    /**
     * The tag list callback posts all view work through this handler so it runs on the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public OnCategoryListListener categoryListener = null;

    public final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View lv, int position, long id) {
                    // リスナーが設定されていない場合はエラーログを出力して終了。
                    if (categoryListener == null) {
                        Log.e("PUBLIS", "StoreCategoryListView::onItemClick() not set listener.");
                        return;
                    }
                    // 選択した項目のタイトルテキストを取得する。
                    String selectedTitle = (String) StoreCategoryListView.this.adapter.getItem(position);

                    // Rows are matched by their shown title. The two fixed titles open series or
                    // author search, and any other row is treated as a tag.
                    if(selectedTitle.equals(lv.getContext().getText(R.string.search_category_title))){
                        categoryListener.onCategoryScreenRequested(
                                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, null);
                    }
                    else if(selectedTitle.equals(lv.getContext().getText(R.string.search_category_author))){
                        categoryListener.onCategoryScreenRequested(
                                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, null);
                    }
                    else {
                        // "DIGIT" holds the tag's count. Rows with -1 cannot be opened.
                        Integer count = (Integer) StoreCategoryListView.this.adapter.items.get(position).get("DIGIT");

                        // 値が-1の項目は押せなくする。
                        if (count == -1) {
                            return;
                        }

                        // The row's stored fields are copied into a TagSearchItem, which is passed
                        // as text1 to the product list screen.
                        TagSearchItem searchItem = new TagSearchItem();
                        searchItem.tagId = count;
                        searchItem.tagData = selectedTitle;
                        searchItem.sortOrder = (String) StoreCategoryListView.this.adapter.items.get(position).get("SORT_TYPE");
                        searchItem.filter = (String) StoreCategoryListView.this.adapter.items.get(position).get("SECTION");
                        searchItem.tagGroup = (String) StoreCategoryListView.this.adapter.items.get(position).get("ORG");
                        categoryListener.onCategoryScreenRequested(
                                StoreConfig.StoreScreenType.PROGRESSIVE_PRODUCT_LIST_VIEW, searchItem);
                    }
                }
            };

    /**
     * The adapter and tagGroupConnect are not set by this constructor.
     */
    public StoreCategoryListView(Context context) {
        super(context);

        View layout = inflateView(context, R.layout.search_progress_list);
        this.addView(layout);
    }

}
