package com.talbeza.android.sh_hanadan.coin;

import android.view.View;

public class CoinBonusEventTools$4 implements View.OnClickListener {
	public Runnable runnable;
	public CoinBonusEventTools tools;

	@Override
	public void onClick(View v) {
		// Dismisses the shared dialog before the callback; throws if tools.dialog is null.
		tools.dialog.dismiss();
		if (runnable != null) {
			runnable.run();
		}

	}
}
