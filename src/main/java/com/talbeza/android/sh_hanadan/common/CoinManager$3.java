package com.talbeza.android.sh_hanadan.common;

import com.google.gson.reflect.TypeToken;

import java.util.Collection;

/**
 * The anonymous subclass keeps the generic element type at runtime, so Gson can build
 * StoreCoinProductInfo objects.
 */
public class CoinManager$3 extends TypeToken<Collection<StoreCoinProductInfo>> {
    public CoinManager$3(final CoinManager coinManager) {
    }
}
