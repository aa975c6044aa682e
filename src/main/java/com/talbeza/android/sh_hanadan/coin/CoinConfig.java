/*
 * Holds fixed coin settings in static finals set once at class load: a coin mode, a login-dialog
 * type, a main host list and a partner host list. Both lists are wrapped as unmodifiable, so any
 * attempt to add to them throws UnsupportedOperationException.
 */
package com.talbeza.android.sh_hanadan.coin;

import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoinConfig {

	public static enum ConfigCoinMode {
		FULL_COIN_MODE,
		PARTIAL_COIN_MODE,
	}

	public static final ConfigCoinMode coinMode;


	static {
		coinMode = ConfigCoinMode.FULL_COIN_MODE;
	}

	public static final List<String> hosts;

	static{
		List<String> tmp = new ArrayList<String>();
		tmp.add("service.example");
		// Any config version other than 1 adds a second host, so version 1 yields a one-element
		// list.
		if (SLIM_CONFIG.CONFIG_VERSION != 1) {
			tmp.add("staging.example");
		}
		hosts = Collections.unmodifiableList(tmp);
	}


	public static enum ShowRecommendLoginDialogType {
		NONE,
		OPEN_PURCHASE_COIN_SCREEN,
		AFTER_PURCHASE_COIN,
	}

	public static final ShowRecommendLoginDialogType recommendLoginDialogType;

	static {
		recommendLoginDialogType = ShowRecommendLoginDialogType.NONE;
	}
	public static final List<String> partnerHosts;
	static {
		List<String> tmp = new ArrayList<String>();
		tmp.add("car.mobadme.jp");
		tmp.add("upm.mobadme.jp");
		tmp.add("sr.ca-mpr.jp");
		tmp.add("growth.mobadme.jp");
		tmp.add("crowd.mobadme.jp");
		tmp.add("cpn.airtrack.jp");
		partnerHosts = Collections.unmodifiableList(tmp);
	}
}
