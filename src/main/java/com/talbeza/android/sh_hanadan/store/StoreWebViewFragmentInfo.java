/*
 * Fragment info whose protected constructor passes null for all eight superclass arguments.
 */
package com.talbeza.android.sh_hanadan.store;

public class StoreWebViewFragmentInfo extends StoreFragmentInfo {

    protected StoreWebViewFragmentInfo() {
        super(null, null, null, null, null, null, null, null);
    }
}
