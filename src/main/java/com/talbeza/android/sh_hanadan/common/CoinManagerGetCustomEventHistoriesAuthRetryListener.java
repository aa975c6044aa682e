/*
 * Continues a paged custom-event history request after re-authentication. Success reruns
 * GetCustomEventHistoriesTask on the thread pool with the same retry count, event id, page, page
 * size and listener.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerGetCustomEventHistoriesAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.GetCustomEventHistoriesTask task;
	
	public CoinManagerGetCustomEventHistoriesAuthRetryListener(final CoinManager.GetCustomEventHistoriesTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (!success) {
			// Unlike the other retry listeners, this passes the authentication code instead of -1,
			// along with the stored totals and histories, and calls the listener without a null
			// check.
			this.task.listener.onCustomEventHistories(new CoinManager.CoinManagerResponse(this.task.result, code), this.task.totalEntries, this.task.totalPages, this.task.userEventHistories);
			return;
		}
		this.task.manager.new GetCustomEventHistoriesTask(this.task.retryCount, this.task.eventId, this.task.page, this.task.perPage, this.task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		return false;
	}
}
