/*
 * Restarts the manager's shared coin-info fetch after re-authentication, keeping the old task's
 * retry count and listener collection. If authentication fails, every waiting listener is notified
 * through the old task with -1.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerGetCoinInfoFromServerAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.GetCoinInfoFromServerTask task;
	
	public CoinManagerGetCoinInfoFromServerAuthRetryListener(final CoinManager.GetCoinInfoFromServerTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			// Locking on the manager makes storing the new coinInfoTask and starting it one step
			// relative to other code that synchronizes on the manager.
			synchronized (this.task.manager) {
				this.task.manager.coinInfoTask = this.task.manager.new GetCoinInfoFromServerTask(this.task.retryCount, this.task.listeners);
				this.task.manager.coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				return;
			}
		}
		this.task.notifyListeners(-1);
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		return false;
	}
}
