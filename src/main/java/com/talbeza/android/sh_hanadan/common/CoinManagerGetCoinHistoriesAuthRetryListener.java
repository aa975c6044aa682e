/*
 * Resumes a coin-history request once re-authentication finishes. Success starts a new
 * GetCoinHistoriesTask on the thread pool with the same retry count, user id, paging and listener.
 * Failure reports the old task's stored result, coin info and histories with code -1, if a
 * listener is set.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerGetCoinHistoriesAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.GetCoinHistoriesTask task;
	
	public CoinManagerGetCoinHistoriesAuthRetryListener(final CoinManager.GetCoinHistoriesTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			this.task.manager.new GetCoinHistoriesTask(this.task.retryCount, this.task.userId, this.task.perPage, this.task.page, this.task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}
		if (this.task.listener != null) {
			this.task.listener.onCoinHistories(new CoinManager.CoinManagerResponse(this.task.result, -1), this.task.coinInfo, this.task.histories);
		}
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		// Errors are not forwarded to the listener here; only onResult with success false reports
		// a failure.
		return false;
	}
}
