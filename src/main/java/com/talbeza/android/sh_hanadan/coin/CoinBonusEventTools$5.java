package com.talbeza.android.sh_hanadan.coin;

import android.content.DialogInterface;

public class CoinBonusEventTools$5 implements DialogInterface.OnDismissListener {
	public CoinBonusEventTools tools;

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the shared dialog slot so the next result dialog can be shown.
		CoinBonusEventTools.dismissDialog(tools);
	}
}
