/*
 * Re-applies bought state by calling refreshList when run, so a background caller can post the
 * refresh to the UI handler.
 */
package com.talbeza.android.sh_hanadan.store;

/*
Runnableの実装
    リストを読み込みし直す
 */
public class RefreshListRunnable implements Runnable{
    public final SelectedSubContentsListView view;

    public RefreshListRunnable(SelectedSubContentsListView view) {
        this.view = view;
    }

    @Override
    public void run() {
        SelectedSubContentsListView.refreshList(this.view);
    }
}
