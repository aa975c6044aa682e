package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class AccountAuthActivity$1 implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
	public final AccountAuthActivity activity;

	public AccountAuthActivity$1(AccountAuthActivity activity) {
		this.activity = activity;
	}

	/** {@inheritDoc} */
	@Override
	public void onConfirm() {
		// Both buttons finish the activity, because this screen never opens while purchases are in
		// progress.
		this.activity.finish();
	}

	/** {@inheritDoc} */
	@Override
	public void onCancel() {
		this.activity.finish();
	}
}
