/*
 * Adds to the caller's list each auto-renewable item found in the cache's total map. The saved map
 * is not read, and the list is appended to, not cleared.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$11 implements OnlineContentsItemCache.CacheOperator {
    public final List items;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$11(MGPurchaseContentsManager.UpdateContentsListExecutor executor,List items
	) {
	    this.items = items;
	}
    @Override
    public void apply(Map<String, MGOnlineContentsListItem> totalMap, Map<String, MGOnlineContentsListItem> savedtMap) {
        for (MGOnlineContentsListItem item : totalMap.values()) {
            if(item.isAutoRenewable()){
                items.add(item);//自動更新のみ処理する
            }
        }
    }
}
