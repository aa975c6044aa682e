/*
 * Holds two getters that always return -1 and null.
 */
package com.talbeza.android.sh_hanadan.preference;

/**
 * 設定項目情報等管理。
 *
 */
public class CustomPreferenceManager {
    public int getMode () {
        return -1;
    }
    
    public Object getValue() {
        return null;
    }
}
