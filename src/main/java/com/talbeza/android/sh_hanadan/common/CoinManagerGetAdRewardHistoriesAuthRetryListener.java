/*
 * Resumes an ad-reward history request after re-authentication. On success it builds a new
 * GetAdRewardHistoriesTask from the failed task's device id, reward identifier, placement, retry
 * count and listener, and runs it on the thread pool. On a failed result or an error it gives the
 * listener the failed task's stored result and histories with code -1.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerGetAdRewardHistoriesAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.GetAdRewardHistoriesTask task;
	
	public CoinManagerGetAdRewardHistoriesAuthRetryListener(final CoinManager.GetAdRewardHistoriesTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			this.task.manager.new GetAdRewardHistoriesTask(this.task.deviceId, this.task.rewardIdentifier, this.task.placement, this.task.retryCount, this.task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}
		if (this.task.listener != null) {
			this.task.listener.onAdRewardHistories(new CoinManager.AdRewardCoinHistoriesResponse(this.task.result, -1), this.task.histories);
		}
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		// Unlike the other retry listeners in this package, an error here also reports the stored
		// result, so the caller's listener is not left waiting.
		if (this.task.listener != null) {
			this.task.listener.onAdRewardHistories(new CoinManager.AdRewardCoinHistoriesResponse(this.task.result, -1), this.task.histories);
		}
		return false;
	}
}
