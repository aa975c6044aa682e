/*
 * Immutable bundle of the query a product list needs: tag group and tag, tag list, keyword, an
 * extra option, sort orders and page size. isValid checks that at least one way to select items is
 * present together with at least one sort order.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

import java.util.List;

/**
 * 商品一覧を取得するために必要な情報を保持するデータクラスです
 */
public class ContentListLoadingParams{
    public final SLIM_CONFIG.TagGroupType tagGroupType; // タググループ
    public final String                 tag;            // タグ名
    public final List<String>           tagList;
    public final String                 keyword;
    public final Object                 option;
    public final ServerContentListLoader.SortOrder[] sortOrders;
    public final int                    pageSize;

    public ContentListLoadingParams(SLIM_CONFIG.TagGroupType tagGroupType, String tag, List<String> tagList,
                                    String keyword, ServerContentListLoader.SortOrder[] sortOrders, int pageSize) {
        // tagList は使われず、null が設定される
        this(tagGroupType, tag, null, keyword, null, sortOrders, pageSize);
    }

    /**
     * Full constructor; each field is stored exactly as passed, including a null tag list or
     * option.
     */
    public ContentListLoadingParams(SLIM_CONFIG.TagGroupType tagGroupType, String tag, List<String> tagList,
                                    String keyword, Object option,
                                    ServerContentListLoader.SortOrder[] sortOrders, int pageSize) {
        this.tagGroupType = tagGroupType;
        this.tag          = tag;
        this.tagList      = tagList;
        this.keyword      = keyword;
        this.option       = option;
        this.sortOrders   = sortOrders;
        this.pageSize     = pageSize;
    }

    /**
     * タググループとタグ、キーワード、タグ名配列のいずれかがあり、ソート順が1つ以上あれば true を返します。
     * @return 必須のパラメータを持っていたら true, 持っていなければ false
     */
    public boolean isValid(){
        // For example, a group with a null tag and no keyword or list gives false, while the same
        // params with keyword "abc" and one sort order give true. A group without a tag counts
        // only when a keyword or a non-empty list supplies the selector.
        boolean isTagGroupAndTagExist     = (tagGroupType != null && tag != null);
        boolean isTagGroupKeywordSearch   = (keyword != null);
        boolean isTagListExist            = (tagList != null && !tagList.isEmpty());
        if (isTagGroupAndTagExist || isTagGroupKeywordSearch || isTagListExist){
            // sortOrders must be non-null here; an empty array makes the params invalid even when
            // a selector is present.
            if (sortOrders.length >= 1){
                return true;
            }
        }
        return false;
    }

}
