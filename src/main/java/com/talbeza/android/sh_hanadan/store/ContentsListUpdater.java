/*
 * Re-applies purchase state to every row of the shared adapter3. The online items passed in are
 * indexed by contentsId, each DisplayInfo is marked bought when its item is present and purchased,
 * then the list, the buy bar and the select-all label are refreshed. refreshList hands an instance
 * of this class to runWithReadLock on the purchase manager.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentsListUpdater implements MGContentsManager.ContentsListOperationRunner {
    public ContentsListUpdater(SelectedSubContentsListView view) {
    }

    @Override
    public int run(List<MGOnlineContentsListItem> items) {
        SelectedSubContentsListAdapter adapter = SelectedSubContentsListView.adapter3;
        // A duplicate contentsId keeps the last item put, and a row whose id is absent from the
        // map is marked not bought.
        Map<String, MGOnlineContentsListItem> itemMap = new HashMap<>();
        for (MGOnlineContentsListItem item : items) {
            itemMap.put(item.contentsId, item);
        }
        // 購入済みかどうかを表示情報に反映する
        for (SelectedSubContentsListAdapter.DisplayInfo info : adapter.displayInfos) {
            MGOnlineContentsListItem item = itemMap.get(SelectedSubContentsListAdapter.DisplayInfo.getContentsId(info));
            boolean bought = item != null && item.isPurchased();
            SelectedSubContentsListAdapter.DisplayInfo.applyBoughtState(info, bought);
        }
        adapter.notifyDataSetChanged();
        adapter.updateBuyingButton();
        // The label callback follows adapter.hasCheckedItem, the same test the select-all tap uses
        // to choose between unchecking and checking every row.
        if (adapter.hasCheckedItem()) {
            adapter.allTextListener.onAllChecked();
        } else {
            adapter.allTextListener.onNotAllChecked();
        }
        return 0;
    }
}
