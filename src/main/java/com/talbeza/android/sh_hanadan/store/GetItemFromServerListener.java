/*
 * Callback receiving GetItemFromServerTask's result, null when unusable.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public interface GetItemFromServerListener {
	public void onItemFetched(MGOnlineContentsListItem item);
}
