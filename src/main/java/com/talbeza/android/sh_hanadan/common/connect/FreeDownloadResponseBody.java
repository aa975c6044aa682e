/*
 * Carries the outcome of a free download as three lists and offers toStringList to turn a JSON
 * string array into one of the id lists. Only licenses is given a default, so both id lists can be
 * null.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 無料購入(FreeDownload)の応答: 取得できたライセンスと、取得できなかったコンテンツID。
 * licenses は null を渡しても空のリストになる。
 */
public final class FreeDownloadResponseBody {
    public final List<byte[]> licenses;
    public final List<String> licenseNotFoundContentIds;
    public final List<String> unavailableContentIds;

    public FreeDownloadResponseBody(List<byte[]> licenses, List<String> licenseNotFoundContentIds,
            List<String> unavailableContentIds) {
        this.licenses = licenses != null ? licenses : new ArrayList<byte[]>();
        this.licenseNotFoundContentIds = licenseNotFoundContentIds;
        this.unavailableContentIds = unavailableContentIds;
    }

    /** JSON の文字列配列をリストにする。配列が無ければ null。 */
    public static List<String> toStringList(JSONArray array) {
        // A missing array gives null while an empty array gives an empty list, so callers can tell
        // the two apart.
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optString returns a string for every index in range, so the list ends up with
            // exactly array.length() entries.
            list.add(array.optString(i));
        }
        return list;
    }
}
