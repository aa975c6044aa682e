/*
 * Loads products for a tag group and tag, a list of tag values or a keyword, by building the
 * arguments for MGPurchaseContentsManager.getLightContentsList. The constructor stores the primary
 * group and tag, the tag values and the keyword, and sets every secondary, tertiary, map and
 * min/max field to null. It also turns the sort orders into the orderBy text held by the parent.
 * queryContents runs on the parent's background task: it encodes the set tag groups as a JSON
 * array of [group, tag] pairs and collects the map groups into an ordered map before calling the
 * manager.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * ServerContentListLoaderの具象クラスの一つ。
 * 指定されたタググループおよびタグ名またはキーワードによる商品一覧を取得します。
 */
public class ServerContentsTagListLoader extends ServerContentListLoader {

    public static class RequestTagGroup{
    }

    /**
     * All fields are final; only the primary pair, tagValues and keyword come from constructor
     * arguments.
     */
    public final SLIM_CONFIG.TagGroupType primaryTagGroupType;
    public final String primaryTag;
    public final SLIM_CONFIG.TagGroupType secondaryTagGroupType;
    public final String secondaryTag;
    public final SLIM_CONFIG.TagGroupType tertiaryTagGroupType;
    public final String tertiaryTag;
    public final List<String>   tagValues;
    public final String         keyword;
    public final SLIM_CONFIG.TagGroupType mapTagGroupType;
    public final String                 mapTagValue;
    public final SLIM_CONFIG.TagGroupType mapSecondTagGroupType;
    public final String mapSecondTagValue;
    public final Integer        minValue;
    public final Integer        maxValue;

    /**
     * コンストラクタです。
     * secondaryTagGroupType と secondaryTag は使われず、タググループ・タグは primary のみが設定されます。
     *
     * @param context コンテキスト
     * @param purchaseContentsManager コンテンツ一覧の取得に使うマネージャー
     * @param listener コンテンツ一覧の取得完了イベントを受け取るハンドラーインターフェース
     * @param primaryTagGroupType タググループprimary
     * @param primaryTag タグ名primary
     * @param secondaryTagGroupType タググループSecondary
     * @param secondaryTag タグ名Secondary
     * @param tagValues タグ名の配列
     * @param keyword 検索キーワード。
     * @param sortOrders 取得するコンテンツの並び順。詳しくは、{@link ServerContentListLoader.SortOrder}を参照
     * @param offset コンテンツ一覧の取得開始位置
     * @param limit コンテンツ一覧の最大取得数
     */
    public ServerContentsTagListLoader(Context context, MGPurchaseContentsManager purchaseContentsManager,
                                       OnLoadContentListListener listener, SLIM_CONFIG.TagGroupType primaryTagGroupType, String primaryTag,
                                       SLIM_CONFIG.TagGroupType secondaryTagGroupType, String secondaryTag,
                                       List<String> tagValues, String keyword, SortOrder[] sortOrders, int offset, int limit) {
        // buildOrderBy runs before the parent constructor, so a null sortOrders array leads to the
        // default deliver_start_date DESC ordering.
        super(context, purchaseContentsManager, listener, buildOrderBy(sortOrders), offset, limit);
        this.primaryTagGroupType = primaryTagGroupType;
        this.primaryTag = primaryTag;
        this.secondaryTagGroupType = null;
        this.secondaryTag = null;
        this.tertiaryTagGroupType = null;
        this.tertiaryTag = null;
        this.tagValues = tagValues;
        this.keyword = keyword;
        this.mapTagGroupType = null;
        this.mapTagValue = null;
        this.mapSecondTagGroupType = null;
        this.mapSecondTagValue = null;
        this.minValue = null;
        this.maxValue = null;
    }

    /**
     * インスタンスが持っている情報を使ってコンテンツ一覧を取得します。
     * @return 取得した商品一覧のデータクラス。タグが "no_content" の場合は null
     */
    @Override
    public MGContentsManager.LightContentsList queryContents() {
        // The tag no_content stops the query with null, which the load task delivers to the
        // listener as a null list.
        if (primaryTag != null && primaryTag.equals("no_content")) return null;

        // タグ情報
        String tagDefJsonStr = null;
        List<String> jsonString = new ArrayList<String>();
        if (primaryTagGroupType != null) {
            // Each group that is set adds a pair written as ["groupName","tag"] by string joining;
            // a null tag is written as the quoted text "null".
            jsonString.add("[\"" + primaryTagGroupType.getGroupName() + "\",\"" + primaryTag + "\"]");
        }
        if (secondaryTagGroupType != null) {
            jsonString.add("[\"" + secondaryTagGroupType.getGroupName() + "\",\"" + secondaryTag + "\"]");
        }
        if (tertiaryTagGroupType != null) {
            jsonString.add("[\"" + tertiaryTagGroupType.getGroupName() + "\",\"" + tertiaryTag + "\"]");
        }
        // When no group is set, tagDefJsonStr stays null. For example, group name g with tag t
        // gives [["g","t"]], and a second pair would follow after a comma inside the outer
        // brackets.
        if (jsonString.size() != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append(jsonString.get(0));

            int newSort_size = jsonString.size();
            for (int num = 1; num < newSort_size; num++) {
                builder.append(",");
                builder.append(jsonString.get(num));
            }
            builder.append("]");
            tagDefJsonStr = builder.toString();
        }

        // マップ用のタググループとタグ名をマップに詰め替える
        LinkedHashMap<String, String> minoMoreGroupMap = new LinkedHashMap<>();
        if (mapTagGroupType != null) minoMoreGroupMap.put(mapTagGroupType.getGroupName(), mapTagValue);
        if (mapSecondTagGroupType != null)
            minoMoreGroupMap.put(mapSecondTagGroupType.getGroupName(), mapSecondTagValue);
        // 実処理
        return purchaseContentsManager.getLightContentsList(tagDefJsonStr, tagValues, keyword, null, orderBy, offset, limit, minoMoreGroupMap, minValue, maxValue);
    }
}
