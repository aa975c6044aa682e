/*
 * getInstance creates the object on the first call and returns that same object afterwards; its
 * map is public and unsynchronized.
 */
package com.talbeza.android.sh_hanadan.series;

import java.util.HashMap;
import java.util.Map;

/**
 * 値を一時的に保持するシングルトンのキャッシュ。
 */
public class SeriesInfoTemporaryCache {

    public static SeriesInfoTemporaryCache instance;

    public Map<String, String> cache = new HashMap<>();

    public static SeriesInfoTemporaryCache getInstance() {
        if (instance == null) {
            instance = new SeriesInfoTemporaryCache();
        }
        return instance;
    }
}
