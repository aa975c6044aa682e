/*
 * Orders content IDs for the product list by title reading, falling back to title, with
 * unresolvable IDs and items without titles placed last.
 */
package com.talbeza.android.sh_hanadan.productlist;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.Comparator;

/**
 * 全ラインナップ画面 で設定の設定値
 */

public class ProductListConfig {

    /**
     * コンテンツIDをタイトル読み、タイトルの順で比較するComparator。
     * アイテムやタイトルが取得できないものは後ろに並べる。
     */
    public static final Comparator<String> contentsComparator = new Comparator<String>() {
        public int compare(final String ida, final String idb) {
            final MGOnlineContentsListItem itemA = MGContentsManager.getOnlineItem(ida);
            final MGOnlineContentsListItem itemB = MGContentsManager.getOnlineItem(idb);

            // Two unknown IDs compare equal; an unknown A sorts after B and an unknown B sorts
            // before A.
            if (itemA != null || itemB != null) {}
            else {return 0;}

            if (itemA != null) {}
            else {return 1;}

            if (itemB != null) {}
            else {return -1;}

            // 以降 両方ともnullではない場合

            final String titleReadingA = itemA.getTitleReading();
            final String titleReadingB = itemB.getTitleReading();

            // タイトル読みが両方ある場合はそれを優先する
            if (titleReadingA != null && titleReadingB != null) {
                // Readings are compared only when both exist; otherwise each side uses its own
                // reading or title, so a reading may be compared with a title.
                return titleReadingA.compareTo(titleReadingB);
            }

            // タイトル読みが無い方は見出しと同じくタイトルで比較する
            final String titleA = (titleReadingA != null) ? titleReadingA : itemA.getTitle();
            final String titleB = (titleReadingB != null) ? titleReadingB : itemB.getTitle();

            // 両方ともタイトルが存在しない場合
            if (titleA == null && titleB == null) {
                return 0;
            }

            // タイトルのどちらか一方にのみ文字列が存在する場合

            if (titleA != null) {}
            else {return 1;} // A.title == null && B.title != null

            // A missing title sorts after a present one, matching the rule for unknown items.
            if (titleB != null) {}
            else {return -1;} // A.title != null && B.title == null

            // String.compareTo orders by UTF-16 code units, not by locale collation.
            return titleA.compareTo(titleB);
        }
    };
}
