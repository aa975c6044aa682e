/*
 * Storage kinds that StorageManager maps to base paths and matching rules.
 */
package com.talbeza.android.sh_hanadan.common;

public enum StorageType {
    DEFAULT,
    EXTERNAL,
    EXTERNAL_OLD
}
