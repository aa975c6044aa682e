/*
 * Keeps three private strings and exposes them only through toString, which is the only method in
 * the class.
 */
package com.talbeza.android.sh_hanadan.common.connect.listjson;

/**
 * リストJSON
 */
public class ListJson {
    // 最終更新日
    private String mLastUpdate;
    // リストJSON用バージョン
    private String mVersion;
    // ユーザトークン
    private String mUserToken;

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("mLastUpdate:");
        stringBuilder.append(mLastUpdate);
        stringBuilder.append(", ");
        stringBuilder.append("mVersion:");
        stringBuilder.append(mVersion);
        stringBuilder.append(", ");
        stringBuilder.append("mUserToken:");
        stringBuilder.append(mUserToken);
        // A separator is appended after the last field too, so the output ends with a comma and a
        // space; a field that was never set prints as null.
        stringBuilder.append(", ");

        return stringBuilder.toString();
    }
}
