package com.talbeza.android.sh_hanadan.preference;

import java.util.Observer;

public class AccountAuthActivity$4 implements Runnable {

	public final AccountAuthActivity activity;
	public final Observer observer;

	public AccountAuthActivity$4(AccountAuthActivity activity, Observer obs) {
		this.activity = activity;
		this.observer = obs;
	}
	/**
	 * Cancels running work, then posts a null update. That schedules the first idle check even if
	 * no source ever notifies.
	 */
	@Override
	public void run() {
		// cancel task
		this.activity.syncManager.cancelSync();
		this.activity.purchaseManager3.cancelAllTasks();
		this.activity.downloadManager.cancelAllDownloads();
		this.activity.handler3.post(new Runnable() {
			@Override
			public void run() {
				// null arguments fall through to the default branch of update()
				observer.update(null, null);
			}
		});
	}
}
