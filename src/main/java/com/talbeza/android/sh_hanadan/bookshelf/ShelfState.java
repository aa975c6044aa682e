/*
 * Keeps process-wide shelf state in static fields: a loaded flag with a synchronized getter, the
 * current shelf type, and saved scroll positions.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import java.util.HashMap;

/**
 * 本棚の状態を集めたクラス
 */
public class ShelfState {

    public static boolean loaded = false;
    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /** 棚の種類(初期値は Bookshelf.ShelfType#NONE) */
    public static Bookshelf.ShelfType shelfType = Bookshelf.ShelfType.NONE;

    /**
     * Scroll positions are keyed by an Integer, and a key that is absent gives null from
     * HashMap.get.
     */
    public static HashMap<Integer, ShelfScrollPosition> scrollPositions =
        new HashMap<Integer, ShelfScrollPosition>();
}
