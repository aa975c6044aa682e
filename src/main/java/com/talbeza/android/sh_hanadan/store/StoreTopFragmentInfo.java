/*
 * Tab info for the store top screen, carrying only the screen type with every other field null.
 */
package com.talbeza.android.sh_hanadan.store;

/**
 * Topのタブ情報
 */
public class StoreTopFragmentInfo extends StoreFragmentInfo {

    public StoreTopFragmentInfo(final StoreConfig.StoreScreenType type) {
        super(type, null, null, null, null, null, null, null);
    }
}
