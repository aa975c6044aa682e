/*
 * Retries the continuous-login bonus coin notification after re-authentication. Success reruns the
 * task with the same retry count and listener on the thread pool.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerNotificationForBonusCoinByContinuousLoginAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.NotificationForBonusCoinByContinuousLoginTask task;
	
	public CoinManagerNotificationForBonusCoinByContinuousLoginAuthRetryListener(final CoinManager.NotificationForBonusCoinByContinuousLoginTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			this.task.manager.new NotificationForBonusCoinByContinuousLoginTask(this.task.retryCount, this.task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}
		// On failure the listener, if any, receives the stored result, coin info and histories
		// from the task that failed, with code -1.
		if (this.task.listener != null) {
			this.task.listener.onBonusCoin(new CoinManager.CoinManagerResponse(this.task.result, -1), this.task.coinInfo, this.task.histories);
		}
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		return false;
	}
}
