/*
 * Splits one tag string at 亠 into tag group, tag id and a third part that holds sort order and
 * filter joined by an underscore, and keeps the source string in tagData. Any part that is absent
 * keeps its default of "-1" or -1. For example, "A亠12亠3_4" gives group A, id 12, sort order 3 and
 * filter 4.
 */
package com.talbeza.android.sh_hanadan.store;

import java.util.StringTokenizer;

/**
 * タグ検索時のタグ情報を保持するために使用する
 */
public class TagSearchItem {

    /**
     * タググループ
     * 初期値：-1
     */
    public                   String          tagGroup       = "-1";

    /**
     * タグ
     * 初期値：-1
     */
    public                   Integer         tagId       = -1;
    
    /**
     * ソート順序
     * 初期値：-1
     */
    public                   String          sortOrder = "-1";
    
    /**
     * フィルタ
     * 初期値：-1
     */
    public                   String          filter = "-1";
    
    /**
     * 元のタグ情報文字列
     * 初期値：""
     */
    public                   String          tagData = "";

    /**
     * コンストラクタ
     */
    public TagSearchItem() {
    }

    /**
     * コンストラクタ
     * @param tagData タグ情報
     */
    public TagSearchItem(String tagData) {
        // A null tagData makes the StringTokenizer constructor throw a NullPointerException.
        this.tagData = tagData;

        // データをパースする
        StringTokenizer st = new StringTokenizer(tagData, "亠");
        // StringTokenizer skips empty tokens, so two separators in a row leave no empty field and
        // the following value moves up into that place.
        if (st.hasMoreTokens()) {
            this.tagGroup = ((String) st.nextToken());
        }
        if (st.hasMoreTokens()) {
            String bStr = (String) st.nextToken();
            try {
                this.tagId = Integer.valueOf(bStr);
            } catch (NumberFormatException e) {
                // 数字に変換できない場合は -1 とする
                this.tagId = -1;
            }
        }
        if (st.hasMoreTokens()) {
            String cdbStr = (String) st.nextToken();
            // Only the first two underscore parts are used; any further part after an underscore,
            // and any fourth main part, is ignored.
            StringTokenizer st2 = new StringTokenizer(cdbStr, "_");
            if (st2.hasMoreTokens()) {
                this.sortOrder = st2.nextToken();
            }
            if (st2.hasMoreTokens()) {
                this.filter = st2.nextToken();
            }
        }
    }
}
