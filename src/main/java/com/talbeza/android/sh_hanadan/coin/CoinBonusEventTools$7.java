package com.talbeza.android.sh_hanadan.coin;

import android.content.DialogInterface;

public class CoinBonusEventTools$7 implements DialogInterface.OnDismissListener {
	@Override
	public void onDismiss(DialogInterface dialog) {
		CoinBonusEventTools.dismissDialog(null);
		throw null;
	}
}
