package com.talbeza.android.sh_hanadan.store;

/**
 * Select errors and cancels are ignored; the view is accepted but not kept.
 */
public class SelectContentsFailedListener implements StoreUtils.SelectContentsListener {
    public SelectContentsFailedListener(SelectedSubContentsListView view) {
    }

    @Override
    public void onSelectError(int ercd) {
        // 処理しない
    }

    @Override
    public void onSelectCancel() {
        // 処理しない
    }
}
