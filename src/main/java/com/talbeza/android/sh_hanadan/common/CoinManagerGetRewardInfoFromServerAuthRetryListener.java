/*
 * Restarts the manager's shared reward-info fetch after re-authentication, reusing the old task's
 * retry count and listeners. A failed authentication notifies all of those listeners through the
 * old task with -1.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerGetRewardInfoFromServerAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.GetRewardInfoFromServerTask task;
	
	public CoinManagerGetRewardInfoFromServerAuthRetryListener(final CoinManager.GetRewardInfoFromServerTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			// The manager lock covers both replacing rewardInfoTask and starting it, matching
			// other code that synchronizes on the manager.
			synchronized (this.task.manager) {
				this.task.manager.rewardInfoTask = this.task.manager.new GetRewardInfoFromServerTask(this.task.retryCount, this.task.listeners);
				this.task.manager.rewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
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
