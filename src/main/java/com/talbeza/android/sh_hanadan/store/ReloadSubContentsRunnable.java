/*
 * Reloads the sub-item list by locking the screen and starting a LoadSubContentsTask on the
 * AsyncTask thread pool.
 */
package com.talbeza.android.sh_hanadan.store;

import android.os.AsyncTask;

/**
 * 購入失敗時に下位ラインアップリストのアイテムを再読み込みする
 */
public class ReloadSubContentsRunnable implements Runnable {
    public final SelectedSubContentsListView view;

    public ReloadSubContentsRunnable(SelectedSubContentsListView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Without a loader from createLoader nothing happens and the screen is not locked.
        if (SelectedSubContentsListView.subContentsLoader != null) {
            view.startLoading();
            new LoadSubContentsTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        }
    }
}
