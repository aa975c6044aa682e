/*
 * Supplies comparators for ordering PurchasedSubscriptionItemInfo objects. One treats every pair
 * as equal, and one reverses the order field of online items fetched from MGContentsManager.
 * OrderThenTitleComparator chains the two and finishes with MGOnlineContentsListItem.TITLE_ORDER.
 * The class holds only these static comparators.
 */
package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.Comparator;

public class PurchasedSubscriptionItemInfo {
    // 常に等しいとみなす
    public static final Comparator<PurchasedSubscriptionItemInfo> neutralComparator =
            new Comparator<PurchasedSubscriptionItemInfo>() {
                @Override
                public int compare(PurchasedSubscriptionItemInfo info1, PurchasedSubscriptionItemInfo info2) {
                    // Returning 0 makes this a pass-through step in a chain. Used alone with a
                    // stable sort, it keeps the input order.
                    return 0;
                }
            };
    // 番号の降順
    public static final Comparator<PurchasedSubscriptionItemInfo> descendingComparator =
            new Comparator<PurchasedSubscriptionItemInfo>() {
                @Override
                public int compare(PurchasedSubscriptionItemInfo item0, PurchasedSubscriptionItemInfo item1) {
                    MGOnlineContentsListItem mgItem0 = MGContentsManager.getOnlineItem(null);
                    MGOnlineContentsListItem mgItem1 = MGContentsManager.getOnlineItem(null);
                    // The order difference is negated so that a higher order sorts first. For
                    // example, orders 3 and 5 give (3 - 5) * -1 = 2, which places the order-5 item
                    // ahead.
                    return (mgItem0.order - mgItem1.order) * -1;
                }
            };

    /**
     * Compares in three steps: descendingComparator first, then neutralComparator, then
     * MGOnlineContentsListItem.TITLE_ORDER. Each later step runs only when the earlier
     * ones return 0.
     */
    public static class OrderThenTitleComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // This is a raw Comparator, so an argument that is not a PurchasedSubscriptionItemInfo
            // fails here with ClassCastException.
            PurchasedSubscriptionItemInfo item1 = (PurchasedSubscriptionItemInfo) o1;
            PurchasedSubscriptionItemInfo item2 = (PurchasedSubscriptionItemInfo) o2;

            int ret = PurchasedSubscriptionItemInfo.descendingComparator.compare(item1, item2);
            if (ret != 0) {
                return ret;
            }
            ret = PurchasedSubscriptionItemInfo.neutralComparator.compare(item1, item2);
            if (ret != 0) {
                return ret;
            }

            MGOnlineContentsListItem mgItem1 = MGContentsManager.getOnlineItem(null);
            MGOnlineContentsListItem mgItem2 = MGContentsManager.getOnlineItem(null);
            return MGOnlineContentsListItem.TITLE_ORDER.compare(mgItem1, mgItem2);
        }
    }
}
