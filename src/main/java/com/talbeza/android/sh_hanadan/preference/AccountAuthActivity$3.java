package com.talbeza.android.sh_hanadan.preference;

import android.content.DialogInterface;

import java.util.Observer;

public class AccountAuthActivity$3 implements DialogInterface.OnCancelListener {
	public final AccountAuthActivity activity;
	public final Observer observer;
	public AccountAuthActivity$3(AccountAuthActivity activity, Observer obs) {
			this.activity = activity;
			this.observer = obs;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// Unregisters from all three sources before finishing, so later notifications no longer
		// reach this observer.
		this.activity.syncManager.deleteSyncObserver(this.observer);
		this.activity.purchaseManager3.deleteObserver(this.observer);
		this.activity.downloadServiceManager.deleteObserver(this.observer);
		this.activity.finish();
	}

}
