package com.talbeza.android.sh_hanadan.coin;

import java.util.Objects;

public class CoinBonusEventTools$1$1 implements Runnable {
	public CoinBonusEventTools$1 parent;

	@Override
	public void run() {
		// Throws NullPointerException if parent was never set; does nothing else.
		Objects.requireNonNull(parent);
	}
}
