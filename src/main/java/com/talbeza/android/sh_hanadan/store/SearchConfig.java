/*
 * Holds shared search settings: the search types, the comparator used to sort results for each
 * type, the category title resources, and preset error messages for the product and series list
 * screens. Static blocks fill the comparator table and the two screen-info objects once, when the
 * class loads, and getComparator reads the table.
 */
package com.talbeza.android.sh_hanadan.store;

import android.util.Pair;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * 検索共通設定情報クラス.
 */
public class SearchConfig {

    /**
     * 検索タイプ.
     */
    public enum SearchType {
        /** タイトル */
        TITLE,
        /** 著者 */
        AUTHOR,
        /** インクリメンタル */
        INCREMENTAL,
        /** ソートコード順 */
        SEARCH_LIST_ITEMS_BY_SORTCODE,
        /** タイトル順 */
        SEARCH_LIST_ITEMS_BY_TITLE,
    }

    /** 検索タイプ別の比較メソッド */
    public static final ArrayList<Pair<SearchType, Comparator<SearchIndexContentsItem>>> comparators
            = new ArrayList<Pair<SearchType, Comparator<SearchIndexContentsItem>>>();
    static {
        // comp is assigned inside the first add and reused by the next two, so TITLE, AUTHOR and
        // INCREMENTAL all map to TITLE_COMPARATOR.
        Comparator<SearchIndexContentsItem> comp;
        {
            comparators.add(new Pair<SearchType, Comparator<SearchIndexContentsItem>>(
                            SearchType.TITLE, comp = SearchIndexContentsItem.TITLE_COMPARATOR));
            comparators.add(new Pair<SearchType, Comparator<SearchIndexContentsItem>>(
                            SearchType.AUTHOR, comp));
            comparators.add(new Pair<SearchType, Comparator<SearchIndexContentsItem>>(
                            SearchType.INCREMENTAL, comp));
        }
    }
    /** 指定したタイプのWord比較メソッドを取得 */
    public static Comparator<SearchIndexContentsItem> getComparator(SearchType type) {
        // Scans in insertion order and the first match wins. SEARCH_LIST_ITEMS_BY_SORTCODE,
        // SEARCH_LIST_ITEMS_BY_TITLE and a null type match no entry and fall through to
        // TITLE_COMPARATOR.
        for (Pair<SearchType, Comparator<SearchIndexContentsItem>> p : comparators) {
            if (p.first.equals(type)) {
                return p.second;
            }
        }
        // 登録されていないのでタイトルで比較
        return SearchIndexContentsItem.TITLE_COMPARATOR;
    }

    /** カテゴリ候補タイトルリソースID */
    public static final int categoryTitles[] = {
        R.string.search_category_title,
        R.string.search_category_author,
    };

    // StoreProductListView
    public static final StoreProductListView.CustomizeProductListViewInfo productListViewInfo
        = new StoreProductListView.CustomizeProductListViewInfo();
    static {
        // エラーメッセージ設定
        productListViewInfo.setConnectError(R.string.search_result_get_error, -1);
        productListViewInfo.setNoItemError(R.string.search_result_none, -1);
    }

    // StoreSearchSeriesListView
    public static final StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo seriesListViewInfo
        = new StoreSearchSeriesListView.CustomizeSearchSeriesListViewBuildInfo();
    static {
        // エラーメッセージ設定
        seriesListViewInfo.connectErrorInfo.resId = R.string.search_result_get_error;
        // The series list gets the same two messages and -1 values as the product list above, set
        // field by field instead of through setters.
        seriesListViewInfo.connectErrorInfo.extra = -1;
        seriesListViewInfo.noItemErrorInfo.resId = R.string.search_result_none;
        seriesListViewInfo.noItemErrorInfo.extra = -1;
    }
}
