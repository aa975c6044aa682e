/*
 * Wraps an online contents item with search details: its search type and word, a title used for
 * sorting, tag search data and an extra object, all fixed at construction. Two comparators sort
 * these items, one by sortTitle and one by tag group value. SearchConfig hands out the title
 * comparator for every search type.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

import java.util.Comparator;

/**
 * 検索インデックスのコンテンツアイテムを格納するクラス
 */
public class SearchIndexContentsItem extends MGLightContentsListItem {
    public final boolean selected;
    public final String contentsId2;
    /** サーチタイプ */
    public final SearchConfig.SearchType searchType;
    /** サーチワード */
    public final String searchWord;
    /**
     * ソートタイトル
     * <p>タイトル順ソートで利用する</p>
     */
    public final String sortTitle;
    /**
     * タグ検索情報
     * <p>タグ順ソートで利用する</p>
     */
    public final TagSearchItem tagSearchItem;
    /**
     * 拡張データ
     */
    public final Object extra;

    public SearchIndexContentsItem(
            boolean selected, String contentsId2, int scrPosition,
            MGOnlineContentsListItem onlineItem,
            SearchConfig.SearchType searchType,
            String searchWord,
            String sortTitle,
            TagSearchItem tagSearchItem,
            Object extra
            ) {
        super(onlineItem);
        this.selected = selected;
        this.contentsId2 = contentsId2;
        this.searchType = searchType;
        this.searchWord = searchWord;
        this.sortTitle = sortTitle;
        this.tagSearchItem = tagSearchItem;
        this.extra = extra;
    }

    /**
     * タイトル順ソート比較Comparator
     */
    public static final Comparator<SearchIndexContentsItem> TITLE_COMPARATOR;
    static {
        TITLE_COMPARATOR = new Comparator<SearchIndexContentsItem>() {
            @Override
            public int compare(SearchIndexContentsItem o1, SearchIndexContentsItem o2) {
                String title1 = o1.sortTitle;
                String title2 = o2.sortTitle;
                // Sorts ascending by String.compareTo with null titles last, so "B", null, "A"
                // sorts to "A", "B", null. Two nulls compare equal.
                return title1 == null && title2 == null ? 0 :
                    title1 == null ? 1 :
                    title2 == null ? -1 : title1.compareTo(title2);
            }
        };
    }

    /**
     * タグ順ソート比較comparator
     */
    public static final Comparator<SearchIndexContentsItem> TAG_COUNT_COMPARATOR;
    static {
        TAG_COUNT_COMPARATOR = new Comparator<SearchIndexContentsItem>() {
            @Override
            public int compare(SearchIndexContentsItem o1, SearchIndexContentsItem o2) {
                SLIM_CONFIG.TagGroupType type = SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS;
                // Sorts descending by tag group value: values 5 and 3 give 3 - 5 = -2, so the item
                // with 5 comes first. Both items need a non-null tagSearchItem.
                int value1 = o1.getTagGroupValue(type, o1.tagSearchItem.tagGroup);
                return o2.getTagGroupValue(type, o2.tagSearchItem.tagGroup) - value1;
            }
        };
    }
}
