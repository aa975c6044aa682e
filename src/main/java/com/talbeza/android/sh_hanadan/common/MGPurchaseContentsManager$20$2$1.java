/*
 * Runs the two-step update for one received purchase map. The first step reconciles the
 * subscription table in a general write transaction. The second updates ownership in the
 * content-list transaction. Both runners read items, and only the second one fills changedItems.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;

import java.util.List;
import java.util.Map;

public class MGPurchaseContentsManager$20$2$1 implements MGContentsManager.ContentsListOperationRunner {
    public final MGPurchaseContentsManager$20$2 outer;
    public final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> items;
    /**
     * Filled by MGPurchaseContentsManager$20$2$1$2 only when outer.updateLocal is true.
     */
    public final Map<String, MGOnlineContentsListItem> changedItems;
    public MGPurchaseContentsManager$20$2$1(MGPurchaseContentsManager$20$2 outer, Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> items, Map<String, MGOnlineContentsListItem> changedItems) {
        this.outer = outer;
        this.items = items;
        this.changedItems = changedItems;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> allItems) {
        // 1. 定期購読情報の削除・更新
        outer.owner.manager.databaseManager2.runInTransaction(new MGPurchaseContentsManager$20$2$1$1(this));

        // 2. 所持情報更新
        return outer.owner.manager.databaseManager2.runInContentListTransaction(new MGPurchaseContentsManager$20$2$1$2(this));
    }
}
