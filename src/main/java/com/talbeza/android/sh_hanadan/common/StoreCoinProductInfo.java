/*
 * Gson-mapped holder exposing the android_product_id JSON field through a read-only getter.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.annotations.SerializedName;

public final class StoreCoinProductInfo {
    @SerializedName("android_product_id")
    private String androidProductId;

    public String getAndroidProductId() {
        return androidProductId;
    }
}
