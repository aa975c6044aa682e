/*
 * Appends every item of the cache's total map to the caller's list in the map's iteration order,
 * giving the ownership batches a fixed snapshot to index; the saved map is ignored.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$13 implements OnlineContentsItemCache.CacheOperator {
    public final List items;

    public MGPurchaseContentsManager$UpdateContentsListExecutor$13(MGPurchaseContentsManager.UpdateContentsListExecutor executor,List items) {
        this.items = items;
    }
    @Override
    public void apply(Map<String, MGOnlineContentsListItem> totalMap, Map<String, MGOnlineContentsListItem> savedtMap) {
        items.addAll(totalMap.values());
    }
}
