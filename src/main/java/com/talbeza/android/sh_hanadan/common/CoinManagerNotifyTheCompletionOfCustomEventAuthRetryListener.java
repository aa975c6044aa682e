/*
 * Retries the custom-event completion notice after re-authentication, with the same retry count,
 * event id, result code and listener, on the thread pool.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerNotifyTheCompletionOfCustomEventAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.NotifyTheCompletionOfCustomEventTask task;
	
	public CoinManagerNotifyTheCompletionOfCustomEventAuthRetryListener(final CoinManager.NotifyTheCompletionOfCustomEventTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			this.task.manager.new NotifyTheCompletionOfCustomEventTask(this.task.retryCount, this.task.eventId, this.task.resultCode, this.task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}
		// On failure the listener, if set, receives onBonusCoin with the failed task's result,
		// coin info and histories, and code -1.
		if (this.task.listener != null) {
			this.task.listener.onBonusCoin(new CoinManager.CoinManagerResponse(this.task.result, -1), this.task.coinInfo, this.task.histories);
		}
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		return false;
	}
}
