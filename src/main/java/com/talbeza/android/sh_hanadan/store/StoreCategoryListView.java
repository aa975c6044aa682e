/*
 * Shows search categories as a list and asks OnCategoryListListener to open the matching screen
 * when a row is tapped. The two fixed rows for series title and author open the tabbed series or
 * author search. Any other row becomes a TagSearchItem for a product list. TagGroupListener
 * receives the tag group results on a background callback and posts to the main thread. There it
 * merges them into the adapter's rows, kept in ascending order of their DIGIT value, and reports
 * the row count. Each row is a HashMap keyed TITLE, DIGIT, SORT_TYPE, SECTION and ORG, and both
 * the click handler and the merge read those keys.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.connect.TagGroupListConnect;
import java.util.HashMap;
import java.util.List;

/**
 * 検索カテゴリーの一覧を表示し、選択に応じた画面の表示をリスナーに要求するビューです。
 */
public class StoreCategoryListView extends BaseSearchProgressView {
    public interface OnCategoryListListener {
        void onCategoryScreenRequested(StoreConfig.StoreScreenType screenType, Object text1);
        void onCategoryCountChanged(int count);
    }

    public SearchByListAdapter adapter;
    /**
     * Cleared back to null on both success and failure once a tag group request finishes.
     */
    public TagGroupListConnect tagGroupConnect = null;
    /**
     * Connection callbacks post through this handler so that adapter and view changes run on the
     * main thread.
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

                    if(selectedTitle.equals(lv.getContext().getText(R.string.search_category_title))){
                        categoryListener.onCategoryScreenRequested(
                                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS, null);
                    }
                    else if(selectedTitle.equals(lv.getContext().getText(R.string.search_category_author))){
                        categoryListener.onCategoryScreenRequested(
                                StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS, null);
                    }
                    else {
                        // DIGIT is stored as an Integer in every row built by TagGroupListener;
                        // here it becomes the tag id of the search.
                        Integer count = (Integer) StoreCategoryListView.this.adapter.items.get(position).get("DIGIT");

                        // 値が-1の項目は押せなくする。
                        if (count == -1) {
                            return;
                        }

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

    public StoreCategoryListView(Context context) {
        super(context);

        View layout = inflateView(context, R.layout.search_progress_list);
        this.addView(layout);
    }

    public static class TagGroupListener implements TagGroupListConnect.GetTagGroupListener {
        public TagGroupListener(StoreCategoryListView categoryListView) {
            this.view = categoryListView;
        }
        @Override
        public void onFailure(final int status) {
            final String message;
            // Status -24 takes the view's maintenance message; any other status falls back to the
            // generic fetch error.
            if (status == -24) {
                message = view.getMaintenanceMessage();
            } else {
                message = null;
            }

            view.mainHandler.post(new Runnable() {
                public void run() {

                    view.tagGroupConnect = null;
                    view.hideProgress();

                    Log.e("PUBLIS", "StoreCategoryListView::onGetTagGroupList() failed to get the tag list");
                    // An empty maintenance message is treated the same as none.
                    if (message != null && !message.equals("")) {
                        view.showErrorView(message, -1);
                    } else {
                        view.showError(R.string.search_result_get_error, -1);  //エラー表示
                    }

                }
            });
        }
        @Override
        public void onSuccess(final int status, final List<TagGroupListConnect.TagGetItemInfo> tagList, final int rspId) {
            view.mainHandler.post(new Runnable() {
                public void run() {

                    // Passed as -1 to showError when the list is null, before any count is known.
                    int categoryCount = -1;
                    view.tagGroupConnect = null;
                    view.hideProgress();

                    // リスト情報を取得できなかったらエラー発生。
                    if (tagList == null) {
                        Log.e("PUBLIS", "StoreCategoryListView::onGetTagGroupList() failed to get the tag list");
                        view.showError(R.string.search_result_get_error, categoryCount);  //エラー表示
                        return;
                    }

                    boolean updated = false;

                    for (TagGroupListConnect.TagGetItemInfo item : tagList) {
                        // The tag id, sort order, filter and group are all taken from the
                        // TagSearchItem built from the tag name. Items whose id comes out as -1
                        // are skipped before the merge.
                        TagSearchItem addItem = new TagSearchItem(item.tagName);

                        // 値が-1の場合は追加しない。
                        if (addItem.tagId == -1) {
                            continue;
                        }

                        // 新しい要素を挿入する位置を末尾から探す。
                        int last = view.adapter.items.size();

                        boolean add = false;

                        // リストが空でなければ既存の要素と比較する。
                        if (last != 0) {
                            // 要素数からインデックスに変換する。
                            --last;

                            // Scans from the tail to find the insertion point that keeps rows
                            // ascending by DIGIT. Rows with a larger DIGIT are passed over. The
                            // new row goes right after the first row whose DIGIT is not larger, so
                            // equal values keep their arrival order. For example, with DIGITs [2,
                            // 5, 9], a new 6 passes index 2 and stops at index 1, so it is
                            // inserted at index 2, giving [2, 5, 6, 9].
                            for (int i = last; i >= 0; --i) {
                                // リストの要素を取得する。
                                HashMap<String, Object> ref = view.adapter.items.get(i);

                                // A row matching on title, DIGIT and section, met during the scan,
                                // stops the merge for this item without inserting. Only rows
                                // visited before the insertion point are checked.
                                if (ref.get("TITLE").equals(addItem.tagData) && ref.get("DIGIT").equals(addItem.tagId)
                                        && ref.get("SECTION").equals(addItem.filter)) {
                                    // 既に保持しているアイテムなので処理せずに抜ける。
                                    break;
                                }

                                // 既存要素の値の方が大きい場合は前方を探す。
                                if (((Integer) ref.get("DIGIT")).compareTo(addItem.tagId) > 0) {
                                    if (i > 0) {
                                        continue;
                                    }
                                    // 先頭の要素より小さい場合は先頭に追加する。
                                    i = -1;
                                }

                                // 追加位置を求め終わったら、マップにデータを格納して追加。
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("TITLE", addItem.tagData);
                                map.put("DIGIT", addItem.tagId);
                                map.put("SORT_TYPE", addItem.sortOrder);
                                map.put("SECTION", addItem.filter);
                                map.put("ORG", addItem.tagGroup);

                                view.adapter.items.add(i + 1, map);
                                // Each inserted row raises selectedPosition by one, whatever index
                                // it was inserted at.
                                ++view.adapter.selectedPosition;
                                add = true;

                                break;
                            }
                        } else {
                            // 空の場合は先頭に追加。マップにデータを格納して追加。
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("TITLE", addItem.tagData);
                            map.put("DIGIT", addItem.tagId);
                            map.put("SORT_TYPE", addItem.sortOrder);
                            map.put("SECTION", addItem.filter);
                            map.put("ORG", addItem.tagGroup);

                            view.adapter.items.add(0, map);
                            ++view.adapter.selectedPosition;
                            add = true;
                        }

                        if (add) {
                            updated = true;
                        }

                    }

                    // リスト情報を更新していたらアダプタを通知する。
                    if (updated) {
                        view.adapter.notifyDataSetChanged();
                    }

                    // 件数をリスナーに通知する。
                    categoryCount = view.adapter.getCount();
                    view.categoryListener.onCategoryCountChanged(categoryCount);

                    // An empty list shows the no-results message instead of an empty view.
                    if (categoryCount == 0) {
                        view.showError(R.string.search_result_none, -1);  //リスト0件表示
                    }

                }
            });

        }

        public final StoreCategoryListView view;
    }

}
