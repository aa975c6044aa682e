/*
 * Helpers that compare series ids with a list of purchase ids and swap them between their FREE and
 * PAY0 forms.
 */
package com.talbeza.android.sh_hanadan.series;

import java.util.List;

public class SeriesUtils {
    public static boolean containsFreeId(List<String> purchaseIds, String id) {
        // Returns false for a null or empty list or a null id. The id is converted to its FREE
        // form first, so PAY0 and FREE ids both match.
        return purchaseIds != null && purchaseIds.size() > 0 && id != null
                && purchaseIds.contains(toFreeId(id));
    }

    public static String toFreeId(String id) {
        return id.replace("PAY0", "FREE");
    }

    // リストに無料版IDが含まれるかどうかで、SHSAのIDをFREEとPAY0の間で切り替える。
    public static String normalizeSeriesId(List<String> purchaseIds, String id) {
        // id must be non-null. Example: with the list holding SHSAFREE1, SHSAPAY01 becomes
        // SHSAFREE1, while SHSAFREE2 with no match becomes SHSAPAY02. Ids without SHSA come back
        // unchanged.
        String seriesId = id;
        if (seriesId.contains("FREE")
                && seriesId.contains("SHSA")) {
            if (!containsFreeId(purchaseIds, seriesId)) {
                seriesId = seriesId.replace("FREE", "PAY0");
            }
        } else if (seriesId.contains("PAY0")
                && seriesId.contains("SHSA")) {
            String freeId = seriesId.replace("PAY0", "FREE");
            if (containsFreeId(purchaseIds, freeId)) {
                seriesId = freeId;
            }
        }
        return seriesId;
    }
}
