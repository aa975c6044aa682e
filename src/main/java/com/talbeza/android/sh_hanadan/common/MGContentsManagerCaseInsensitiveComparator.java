/*
 * Orders strings alphabetically regardless of letter case, so "Apple" and "apple" compare as equal
 * (zero).
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Comparator;

public class MGContentsManagerCaseInsensitiveComparator implements Comparator<String> {

    @Override
    public int compare(String object1, String object2) {
        return object1.compareToIgnoreCase(object2);
    }

}
