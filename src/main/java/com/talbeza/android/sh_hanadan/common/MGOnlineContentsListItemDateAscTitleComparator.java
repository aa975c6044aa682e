/*
 * Orders items by sales start date, oldest first with undated items last, and breaks date ties by
 * title reading, or title, ascending.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Comparator;

public class MGOnlineContentsListItemDateAscTitleComparator implements Comparator
{
    public int compare(Object p1, Object p2)
    {
        // The raw Comparator casts, so any argument that is not an item throws ClassCastException.
        MGOnlineContentsListItem item1 = (MGOnlineContentsListItem) p1;
        MGOnlineContentsListItem item2 = (MGOnlineContentsListItem) p2;
        int ret = MGOnlineContentsListItem.DATE_ASC_ORDER.compare(item1, item2);
        if(ret == 0) {
            //日付で比較して同じ結果だったらタイトルで比較
            ret = MGOnlineContentsListItem.TITLE_ORDER.compare(item1, item2);
        }
        return ret;
    }
}
