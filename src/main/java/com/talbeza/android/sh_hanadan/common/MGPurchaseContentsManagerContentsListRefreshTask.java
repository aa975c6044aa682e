/*
 * Refreshes the online contents list on a background thread. After that it restarts the contents
 * list update at the stored position on the main thread.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class MGPurchaseContentsManagerContentsListRefreshTask extends AsyncTask<Void, Void, Void> {
    public final MGPurchaseContentsManager manager;
    public final int position;
    public MGPurchaseContentsManagerContentsListRefreshTask(MGPurchaseContentsManager manager, int position) {
        super();
        this.manager = manager;
        this.position = position;
    }
    /**
     * The position is not used here; it goes to restartContentsListUpdate only after the refresh
     * returns, in onPostExecute.
     */
    public Void refreshContents() {
        manager.refreshOnlineContentsList(true, false);
        return null;
    }
    public void finishRefresh() {
        manager.restartContentsListUpdate(position);
    }

    @Override
    public Void doInBackground(Void... params) {
        return refreshContents();
    }

    @Override
    public void onPostExecute(Void params) {
        // AsyncTask calls this on the main thread, and skips it if the task was cancelled, so a
        // cancelled refresh never restarts the update.
        finishRefresh();
    }
}
