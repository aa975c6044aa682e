/*
 * Parses one dynamic advertisement insertion point from a hyphen-separated string into a page
 * index, an insert id and its version.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 動的広告の1つの挿入ポイントを表します。
 */
public class DynamicAdvertisement {

    public final int insertIdVersion;
    @Nullable
    public final String insertId;
    public final int pageIndex;

    /**
     * Example: "x-12-abc-3" gives pageIndex 12, insertId "abc" and insertIdVersion 3. The first
     * field and any after the fourth are ignored. A non-numeric number leaves 0 and a missing id
     * leaves null. An id containing a hyphen is cut there, and its remainder is read as the
     * version.
     */
    public DynamicAdvertisement(@NonNull String s) {
        // 形式は "<未使用>-<pageIndex>-<insertId>-<insertIdVersion>"
        String[] split = s.split("-", -1);
        int idx = 0;
        int version = 0;
        int pos = 0;
        String id = null;
        for (String str : split) {
            try {
                switch (idx) {
                    case 1:
                        pos = Integer.parseInt(str);
                        break;
                    case 2:
                        id = str;
                        break;
                    case 3:
                        version = Integer.parseInt(str);
                        break;
                }
            } catch (NumberFormatException ignored) {
            }
            idx++;
        }

        this.insertIdVersion = version;
        this.insertId = id;
        this.pageIndex = pos;
    }
}
