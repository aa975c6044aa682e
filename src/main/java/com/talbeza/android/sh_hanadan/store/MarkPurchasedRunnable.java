/*
 * Marks the rows of the given subcontents as bought on the shared adapter3;
 * StoreConnectionNotifyListener posts it when a result lists subcontents that were already
 * purchased.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.List;

public class MarkPurchasedRunnable implements Runnable {

    public final List<MGTaskManager.ConnectionNotifyListener.SubContent> contents;

    public MarkPurchasedRunnable(SelectedSubContentsListView view, List<MGTaskManager.ConnectionNotifyListener.SubContent> contents) {
        this.contents = contents;
    }

    @Override
    public void run() {
        for (MGTaskManager.ConnectionNotifyListener.SubContent content : this.contents) {
            SelectedSubContentsListAdapter contentsListAdapter = SelectedSubContentsListView.adapter3;
            String contentsId = content.id;
            // Only the first row with an equal contentsId is updated, and an id with no row
            // changes nothing; the adapter is notified once per subcontent, so three subcontents
            // give three notifyDataSetChanged calls.
            for (SelectedSubContentsListAdapter.DisplayInfo info : contentsListAdapter.displayInfos) {
                if (SelectedSubContentsListAdapter.DisplayInfo.getContentsId(info).equals(contentsId)) {
                    SelectedSubContentsListAdapter.DisplayInfo.applyBoughtState(info, true);
                    break;
                }
            }
            contentsListAdapter.notifyDataSetChanged();
        }
    }
}
