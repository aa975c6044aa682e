/*
 * Recomputes the status of every item in the given map, calling refreshItemStatus with true and
 * false for each one. All calls run while the manager's read lock is held. The unlock sits in
 * finally, so an exception from any refresh still releases the lock, and the runner otherwise
 * returns 0.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$20$2$3 implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager$20$2 outer;
    public final Map<String, MGOnlineContentsListItem> items;

    public MGPurchaseContentsManager$20$2$3(MGPurchaseContentsManager$20$2 outer, Map<String, MGOnlineContentsListItem> items) {
        this.outer = outer;
        this.items = items;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> allItems) {
        outer.owner.manager.readLock.lock();
        try {
            for (MGOnlineContentsListItem item : items.values()) {
                outer.owner.manager.refreshItemStatus(item, true, false);
            }
        } finally {
            outer.owner.manager.readLock.unlock();
        }
        return 0;
    }
}
