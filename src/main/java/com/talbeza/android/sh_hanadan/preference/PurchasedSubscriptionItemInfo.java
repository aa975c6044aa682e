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
                    return (mgItem0.order - mgItem1.order) * -1;
                }
            };
}
