/*
 * Records Collection<StoreCoinProductInfo> as a reflective Type for Gson through its generic
 * superclass; the CoinManager argument is not used.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

public class CoinManagerStoreCoinProductListType extends TypeToken<Collection<StoreCoinProductInfo>> {
    public CoinManagerStoreCoinProductListType(final CoinManager coinManager) {
    }
}
