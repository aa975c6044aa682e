/*
 * Series end item type whose constructor takes item code, last publication date, trunk code and
 * link URL.
 */
package com.talbeza.android.sh_hanadan.store.model;

public class SeriesEndItem {

    public SeriesEndItem(String itemCode, String lastPubDate, String trunkCode, String linkUrl) {
    }
}
