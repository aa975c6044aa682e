/*
 * A store fragment info whose base-class fields are all null.
 */
package com.talbeza.android.sh_hanadan.store;

public class StoreProductListFragmentInfo extends StoreFragmentInfo {

    protected StoreProductListFragmentInfo() {
        super(null, null, null, null, null, null, null, null);
    }

}
