/*
 * Runs the task's finishedCallback when one is set, reading the field at run time rather than when
 * this runnable is constructed.
 */
package com.talbeza.android.sh_hanadan.common;

public class MGPurchaseContentsManagerFetchFinishedCallbackRunnable implements Runnable {
	public final ContentsListFetchTask task;

	public MGPurchaseContentsManagerFetchFinishedCallbackRunnable(final ContentsListFetchTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		final Runnable callback = this.task.finishedCallback;
		if (callback != null) {
			callback.run();
		}
	}
}
