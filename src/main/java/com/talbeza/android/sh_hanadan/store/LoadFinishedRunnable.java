/*
 * Unlocks the sub-item screen by calling onLoadFinished when run, so another thread can post that
 * call to the UI handler.
 */
package com.talbeza.android.sh_hanadan.store;

/*
Runnableの実装
リスト読み込み終了
 */
public class LoadFinishedRunnable implements Runnable{
    public final SelectedSubContentsListView view;

    public LoadFinishedRunnable(SelectedSubContentsListView view) {
        this.view = view;
    }

    @Override
    public void run() {
        SelectedSubContentsListView.onLoadFinished(this.view);
    }
}
