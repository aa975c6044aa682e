/*
 * Runs a latest-sub-contents check as an AsyncTask: doInBackground hands off to
 * checkLatestSubContents on a worker thread, and the result it returns is passed to onPostExecute
 * on the main thread.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

import java.util.Objects;

public class MGPurchaseContentsManagerLatestSubContentsCheckTask extends AsyncTask<Void, Void, MGPurchaseContentsManager.CheckLatestSubContentsResult> {

    public MGPurchaseContentsManager.CheckLatestSubContentsResult checkLatestSubContents() {
        // The lowest priority lets this background work yield to the UI and other threads.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        throw null;
    }

    @Override // android.os.AsyncTask
    public MGPurchaseContentsManager.CheckLatestSubContentsResult doInBackground(Void... voids) {
        // The lowest thread priority set inside checkLatestSubContents applies to this worker
        // thread for the rest of the call.
        return checkLatestSubContents();
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(MGPurchaseContentsManager.CheckLatestSubContentsResult checkLatestSubContentsResult) {
        int defaultCode = MGPurchaseContentsManager.DEFAULT_CODE;
        Objects.requireNonNull(null);
        throw null;
    }
}
