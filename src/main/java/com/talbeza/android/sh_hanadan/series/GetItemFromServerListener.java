/*
 * Callback through which GetItemFromServerTask hands back its looked-up item, which may be null.
 */
package com.talbeza.android.sh_hanadan.series;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public interface GetItemFromServerListener {

    public void onItemFetched(MGOnlineContentsListItem item);

}
