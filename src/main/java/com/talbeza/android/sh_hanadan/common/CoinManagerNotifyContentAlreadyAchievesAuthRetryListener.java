/*
 * Retries the already-achieved check for one content after re-authentication, passing the same
 * retry count, content id and listener to a new task on the thread pool.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

public class CoinManagerNotifyContentAlreadyAchievesAuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
	public final CoinManager.NotifyContentAlreadyAchievesTask task;
	
	public CoinManagerNotifyContentAlreadyAchievesAuthRetryListener(final CoinManager.NotifyContentAlreadyAchievesTask task) {
		this.task = task;
	}
	
	@Override
	public void onResult(final boolean success, final int code, final String message) {
		if (success) {
			this.task.manager.new NotifyContentAlreadyAchievesTask(this.task.retryCount, this.task.contentId, this.task.listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			return;
		}
		// On failure the listener, if set, gets the stored result and alreadyAchieves value with
		// code -1.
		if (this.task.listener != null) {
			this.task.listener.onAlreadyAchieved(new CoinManager.CoinManagerResponse(this.task.result, -1), this.task.alreadyAchieves);
		}
	}
	
	@Override
	public boolean onError(final int code, final String message) {
		return false;
	}
}
