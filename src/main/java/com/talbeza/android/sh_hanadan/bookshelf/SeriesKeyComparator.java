/*
 * Sorts IDs by the key each maps to in seriesKeyMap and breaks ties by the IDs themselves. An ID
 * with no mapping uses an empty key, so it sorts before every mapped ID except those mapped to an
 * empty string.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import java.util.Comparator;
import java.util.HashMap;

public class SeriesKeyComparator implements Comparator<String> {
    public final HashMap<String, String> seriesKeyMap;

    public SeriesKeyComparator(BookshelfDB bookshelfDB, HashMap<String, String> seriesKeyMap) {
        this.seriesKeyMap = seriesKeyMap;
    }

    @Override
    public int compare(String lhs, String rhs) {
        String value1 = this.seriesKeyMap.get(lhs);
        String key1 = value1 == null ? "" : value1;
        String value2 = this.seriesKeyMap.get(rhs);
        String key2 = value2 == null ? "" : value2;

        int result = key1.compareTo(key2);
        if (result == 0) {
            // 同一順位の場合はID順にソートして一貫した順番にする
            result = lhs.compareTo(rhs);
        }
        return result;
    }
}
