package com.talbeza.android.sh_hanadan.coin;

import android.view.View;

public class CoinBonusEventTools$6 implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		throw null;
	}
}
