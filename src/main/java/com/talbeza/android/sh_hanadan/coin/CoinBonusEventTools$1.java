package com.talbeza.android.sh_hanadan.coin;

import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

import java.util.List;

public class CoinBonusEventTools$1 implements CoinManager.NotificationForBonusCoinListener {

	@Override
	public void onBonusCoin(final CoinManager.CoinManagerResponse response,
							final CoinInfo info,
							final List<CoinHistory> histories) {
		throw null;
	}
}
