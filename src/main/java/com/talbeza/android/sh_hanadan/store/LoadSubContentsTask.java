/*
 * Reloads the sub-item list in the background: the worker thread queries the static
 * subContentsLoader, and on the UI thread the result replaces the adapter's items. Rows whose
 * contentsId is absent from the result are dropped, the remaining rows receive the new items by
 * position, the items are appended with skipDisplayInfo raised, and refreshList then re-applies
 * bought state.
 */
package com.talbeza.android.sh_hanadan.store;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadSubContentsTask extends AsyncTask<Void, Void, List<MGLightContentsListItem>> {
    public final SelectedSubContentsListView view;

    public LoadSubContentsTask(SelectedSubContentsListView view) {
        this.view = view;
    }

    public List<MGLightContentsListItem> loadContents() {
        // Requires subContentsLoader to be set; ReloadSubContentsRunnable checks this before it
        // starts the task.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        return SelectedSubContentsListView.subContentsLoader.queryContents().items;
    }

    @Override
    public List<MGLightContentsListItem> doInBackground(Void... params) {
        return loadContents();
    }

    @Override
    public void onPostExecute(List<MGLightContentsListItem> items) {
        SelectedSubContentsListAdapter adapter = SelectedSubContentsListView.adapter3;
        List<MGOnlineContentsListItem> contentsList = adapter.items;
        // The adapter's item list may be null; when present it is emptied before the new items are
        // appended.
        if (contentsList != null) {
            contentsList.clear();
        }
        int size = adapter.displayInfos.size();
        // Pruning runs only when the counts differ; with equal counts the rows are updated as they
        // stand.
        if (items.size() != size) {
            // 読み込み結果に含まれない表示情報を取り除く
            Map<String, Boolean> contentsIds = new HashMap<>();
            for (MGLightContentsListItem item : items) {
                contentsIds.put(item.getContentsId(), Boolean.TRUE);
            }
            Iterator<SelectedSubContentsListAdapter.DisplayInfo> iterator = adapter.displayInfos.iterator();
            while (iterator.hasNext()) {
                if (!contentsIds.containsKey(SelectedSubContentsListAdapter.DisplayInfo.getContentsId(iterator.next()))) {
                    iterator.remove();
                }
            }
            size = adapter.displayInfos.size();
        }
        // Rows are paired with items by index: items [A, C] and rows [A, B, C] leave rows [A, C]
        // after pruning, matched A to A and C to C.
        for (int i = 0; i < size; i++) {
            adapter.displayInfos.get(i).setContents(items.get(i));
        }
        // The flag is raised only for this append and lowered right after it.
        adapter.skipDisplayInfo = true;
        adapter.appendItems(items);
        adapter.skipDisplayInfo = false;
        SelectedSubContentsListView.refreshList(this.view);
    }
}
