/*
 * Runs a billing purchase result through an AsyncTask. doInBackground delegates to
 * runInBackground, which lowers the thread priority and requires both the observer and the result
 * to be non-null. onPostExecute requires a non-null result and then notifies the observer with 0.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingPurchaseResult;

import java.util.Objects;

public class MGPurchaseContentsManagerBillingResultTask extends AsyncTask<Void, Void, Void> {
    public BillingPurchaseResult purchaseResult;
    public MGPurchaseContentsManager$22 observer;

    public Void runInBackground() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        Objects.requireNonNull(observer);
        Objects.requireNonNull(purchaseResult);
        throw null;
    }

    public void notifyFinished() {
        MGPurchaseContentsManager$22 notifyTarget = observer;
        Objects.requireNonNull(purchaseResult);
        notifyTarget.notifyResult(0);
    }

    @Override
    public Void doInBackground(Void... voids) {
        return runInBackground();
    }

    @Override
    public void onPostExecute(Void unused) {
        notifyFinished();
    }
}
