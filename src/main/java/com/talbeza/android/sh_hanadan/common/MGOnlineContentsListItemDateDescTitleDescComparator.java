/*
 * Orders items by sales start date, newest first with undated items last, and breaks date ties by
 * TITLE_ORDER reversed.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Comparator;

public class MGOnlineContentsListItemDateDescTitleDescComparator implements Comparator
{
    public int compare(Object p1, Object p2)
    {
        MGOnlineContentsListItem item1 = (MGOnlineContentsListItem) p1;
        MGOnlineContentsListItem item2 = (MGOnlineContentsListItem) p2;
        // The date step decides unless both dates are equal or both are null.
        int ret = MGOnlineContentsListItem.DATE_DESC_ORDER.compare(item1, item2);
        if(ret == 0) {
            //日付で比較して同じ結果だったらタイトルの降順で比較
            ret = MGOnlineContentsListItem.TITLE_ORDER.compare(item1, item2) * -1;
        }
        return ret;
    }
}
