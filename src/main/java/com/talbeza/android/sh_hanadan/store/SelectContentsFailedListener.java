/*
 * Receives selection callbacks from the StoreUtils purchase flow and ignores both the
 * selection-change code and cancellation.
 */
package com.talbeza.android.sh_hanadan.store;

public class SelectContentsFailedListener implements StoreUtils.SelectContentsListener {
    public SelectContentsFailedListener(SelectedSubContentsListView view) {
    }

    @Override
    public void onSelectionChanged(int ercd) {
        // 処理しない
    }

    @Override
    public void onCancel() {
        // 処理しない
    }
}
