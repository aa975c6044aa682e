/*
 * Reads a license's permission string, a JSON object, to decide which permission type applies and
 * to pull page ranges or index strings out of it. getPermissionType and getIndexPermission parse
 * through parsePermissionMap, which protects index values that contain a colon followed by zero.
 * The page-range methods parse the raw text with Gson directly. Every parse targets mapType, so
 * JSON numbers arrive as Double and the callers convert them to int.
 */
package com.talbeza.android.sh_hanadan.util;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * ライセンス情報のパーミッション
 */
public class ContentPermissionUtil {

    /**
     * Gson decodes numbers under an Object value type as Double, which is why the range readers
     * test for Double first.
     */
    public static final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();          // Gsonデコード時に使用する型情報

    /**
     * ライセンス情報からMGLicensePermissionType取得
     *
     * @param license ライセンス情報オブジェクト
     * @return MGLicensePermissionType
     */
    public static MGContentsManager.MGLicensePermissionType getPermissionType(MGContentsManager.MGLicense license) {
        int contentFormat = license.contentFormat;
        String permissionsStr = license.permission;
        // This block only logs a warning when a page permission comes with format 6, 9, 11, 12, 13
        // or 14 and no epub_last_page; it never changes the result.
        if (permissionsStr != null) {
            if (!permissionsStr.contains(MGContentsManager.MGLicensePermissionType.epub_last_page.toString())) {
                if (permissionsStr.contains(MGContentsManager.MGLicensePermissionType.page.toString()) && (contentFormat == 6 || contentFormat == 9 || contentFormat == 11 || contentFormat == 12 || contentFormat == 13 || contentFormat == 14)) {
                    Log.w("PUBLIS", "ContentPermissionUtil:decidePermissionType() epub_comic cannot perform page specification");
                }
            }
        }
        // A license with no permission string yields none, which differs from unknown, the result
        // for an unmatched or unreadable permission.
        if (permissionsStr == null) {
            return MGContentsManager.MGLicensePermissionType.none;
        }
        try {
            Map permissions = parsePermissionMap(permissionsStr);
            switch (contentFormat) {
                // Format 0 accepts only an index key and format 1 only a page key; a missing key
                // gives unknown.
                case 0:
                    if (permissions.containsKey(MGContentsManager.MGLicensePermissionType.index.toString())) {
                        return MGContentsManager.MGLicensePermissionType.index;
                    }
                    return MGContentsManager.MGLicensePermissionType.unknown;
                case 1:
                    if (permissions.containsKey(MGContentsManager.MGLicensePermissionType.page.toString())) {
                        return MGContentsManager.MGLicensePermissionType.page;
                    }
                    return MGContentsManager.MGLicensePermissionType.unknown;
                default:
                    // The nested checks let formats 5, 6, 8, 9 and 11 to 14 reach the EPUB key
                    // tests; every other format returns unknown.
                    if (contentFormat != 5) {
                        if (contentFormat != 6) {
                            if (contentFormat != 8) {
                                if (contentFormat != 9) {
                                    switch (contentFormat) {
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            break;
                                        default:
                                            return MGContentsManager.MGLicensePermissionType.unknown;
                                    }
                                }
                            }
                        }
                    }
                    // When both keys are present, epub_last_page wins over epub_index.
                    if (permissions.containsKey(MGContentsManager.MGLicensePermissionType.epub_last_page.toString())) {
                        return MGContentsManager.MGLicensePermissionType.epub_last_page;
                    }
                    if (permissions.containsKey(MGContentsManager.MGLicensePermissionType.epub_index.toString())) {
                        return MGContentsManager.MGLicensePermissionType.epub_index;
                    }
                    return MGContentsManager.MGLicensePermissionType.unknown;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.w("PUBLIS", "ContentPermissionUtil:decidePermissionType() exception in decoding JSON");
            // Malformed JSON is logged and reported as unknown rather than thrown.
            return MGContentsManager.MGLicensePermissionType.unknown;
        }
    }

    /**
     * MGLicense パーミッション文字列からepub_last_pageの範囲を取得
     *
     * @param license ライセンス情報オブジェクト
     * @return 長さ2の配列(閲覧可能範囲の先頭と最後)
     */
    public static int[] getEpubLastPageRange(MGContentsManager.MGLicense license) {
        int indexLast;
        String permission = license.permission;
        Gson gson = new Gson();
        try {
            // The raw string is parsed here without the colon-zero protection of
            // parsePermissionMap.
            Map permissions = (Map) gson.fromJson(permission, mapType);
            if (permissions.containsKey(MGContentsManager.MGLicensePermissionType.epub_last_page.toString())) {
                Object indexObj = permissions.get(MGContentsManager.MGLicensePermissionType.epub_last_page.toString());
                // The range always starts at page 1; only the last page comes from the license.
                int indexFirst = 1;
                if (indexObj instanceof Double) {
                    indexLast = ((Double) indexObj).intValue();
                } else {
                    // Example: 12 parsed as the Double 12.0 gives {1, 12}, the string 7 gives {1,
                    // 7}, and any other value type gives {1, 1}.
                    indexLast = indexObj instanceof String ? Integer.valueOf(indexObj.toString()).intValue() : 1;
                }
                return new int[]{indexFirst, indexLast};
            }
            // No epub_last_page key returns null, and so does malformed JSON.
            return null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ContentPermissionUtil:getPermissionEPUBLastPage exception in decoding JSON");
            return null;
        }
    }

    /**
     * MGLicense パーミッション文字列からインデクス取得
     *
     * @param license ライセンス情報オブジェクト
     * @param type    パーミッションの種類
     * @return パーミッション文字列
     */
    public static String getIndexPermission(MGContentsManager.MGLicense license, MGContentsManager.MGLicensePermissionType type) {
        String permission = license.permission;
        // The substring test is a quick pre-check; the key must still exist after parsing, so a
        // name found only inside another key or value returns null.
        if (permission != null && permission.contains(type.toString())) {
            try {
                Map permissionsMap = parsePermissionMap(permission);
                if (permissionsMap.containsKey(type.toString())) {
                    // The value is cast to String, so the index is expected as JSON text.
                    return (String) permissionsMap.get(type.toString());
                }
                return null;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentPermissionUtil:getPermissionIndexByMGLicensePermissionType exception in decoding JSON");
                return null;
            }
        }
        return null;
    }

    /**
     * ライセンス情報オブジェクトのパーミッションから閲覧可能範囲を取得する
     *
     * @param license ライセンス情報オブジェクト
     * @return 長さ2の配列(閲覧可能範囲の先頭と最後)
     */
    public static int[] getPagePermission(MGContentsManager.MGLicense license) {
        int first;
        int last;
        String permission = license.permission;
        // The substring page also matches epub_last_page, so a license with only that key passes
        // this test.
        if (permission != null && permission.contains(MGContentsManager.MGLicensePermissionType.page.toString())) {
            Gson gson = new Gson();
            try {
                Map permissionsMap = (Map) gson.fromJson(permission, mapType);
                if (permissionsMap.containsKey(MGContentsManager.MGLicensePermissionType.page.toString())) {
                    ArrayList<Object> pageList = (ArrayList) permissionsMap.get(MGContentsManager.MGLicensePermissionType.page.toString());
                    // Exactly two entries, first and last, are required; any other length returns
                    // null.
                    if (pageList.size() != 2) {
                        return null;
                    }
                    Object ob0 = pageList.get(0);
                    // Each bound accepts a JSON number or numeric text and falls back to 1 for
                    // other types; for example [3, 10] gives {3, 10}.
                    if (ob0 instanceof Double) {
                        first = ((Double) ob0).intValue();
                    } else {
                        first = ob0 instanceof String ? Integer.valueOf(ob0.toString()).intValue() : 1;
                    }
                    Object ob1 = pageList.get(1);
                    if (ob1 instanceof Double) {
                        last = ((Double) ob1).intValue();
                    } else {
                        last = ob1 instanceof String ? Integer.valueOf(ob1.toString()).intValue() : 1;
                    }
                } else {
                    // Reached when page occurs only as a substring, as with an epub_last_page of
                    // 5; the range then defaults to {1, 1}.
                    first = 1;
                    last = 1;
                }
                return new int[]{first, last};
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Log.e("PUBLIS", "ContentPermissionUtil:getPermissionPage exception in decoding JSON");
                return null;
            }
        }
        return null;
    }

    public static Map<String, Object> parsePermissionMap(String permission) throws JsonSyntaxException {
        // Every occurrence of :0 in the whole text is replaced by a colon and a marker word before
        // Gson parses it, so a value such as 3:05 becomes 3:koronzerohadame5.
        String permission2 = permission.replace(":0", ":koronzerohadame");
        Gson gson = new Gson();
        Map permissionsMap2 = (Map) gson.fromJson(permission2, mapType);
        // Only the epub_index and index values are restored by turning the marker back into 0, so
        // 3:05 comes back unchanged; values under other keys keep the marker.
        if (permissionsMap2.containsKey(MGContentsManager.MGLicensePermissionType.epub_index.toString())) {
            // Both values are cast to String, so these keys must hold JSON text.
            String index = ((String) permissionsMap2.get(MGContentsManager.MGLicensePermissionType.epub_index.toString())).replace("koronzerohadame", "0");
            permissionsMap2.put(MGContentsManager.MGLicensePermissionType.epub_index.toString(), index);
        }
        if (permissionsMap2.containsKey(MGContentsManager.MGLicensePermissionType.index.toString())) {
            String index2 = ((String) permissionsMap2.get(MGContentsManager.MGLicensePermissionType.index.toString())).replace("koronzerohadame", "0");
            permissionsMap2.put(MGContentsManager.MGLicensePermissionType.index.toString(), index2);
        }
        return permissionsMap2;
    }
}
