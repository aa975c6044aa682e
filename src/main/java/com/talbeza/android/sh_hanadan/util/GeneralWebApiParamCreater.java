package com.talbeza.android.sh_hanadan.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 汎用 Web API のリクエストパラメータ文字列を作る
 */
public class GeneralWebApiParamCreater {

    /**
     * アプリの識別パラメータを作る。flags のビットは create と同じで、値が null のものは付けない
     * (0x040, 0x080 の新しいアカウントとパスワードはここでは付かない)。
     * 例: (12, "SHXM07A", "1.2.23", null, null, null) → "AVER=1.2.23&OS=android"
     */
    public static String createParams(int flags, String appId, String appVersion,
                                      String deviceId, String password, String account) {
        StringBuilder builder = new StringBuilder();
        appendParam(builder, flags & 0x001, "DID", deviceId);
        appendParam(builder, flags & 0x002, "AID", appId);
        appendParam(builder, flags & 0x004, "AVER", appVersion);
        appendParam(builder, flags & 0x008, "OS", "android");
        appendParam(builder, flags & 0x010, "PASSWORD", password);
        appendParam(builder, flags & 0x020, "ACCOUNT", account);
        appendParam(builder, flags & 0x100, "SDK", String.valueOf(android.os.Build.VERSION.SDK_INT));
        return builder.toString();
    }

    /**
     * アカウント認証のパラメータを作る。flags のビットで付けるパラメータを選び、値が null のものは付けない。
     * 0x001 DID=userId, 0x002 AID, 0x004 AVER, 0x008 OS=android, 0x010 PASSWORD=authPassword,
     * 0x020 ACCOUNT=authAccount, 0x040 NEW_ACCOUNT=account, 0x080 NEW_PASSWORD=password, 0x100 SDK
     * 例: (0x023, null, null, "d1", null, "a@b") → "DID=d1&AID=SHXM07A&ACCOUNT=a%40b"
     * (createParams の後に NEW_ACCOUNT, NEW_PASSWORD を付ける)
     */
    public static String create(int flags, String account, String password, String userId,
                                String authPassword, String authAccount) {
        StringBuilder builder = new StringBuilder(createParams(flags, "SHXM07A", "1.2.23", userId, authPassword, authAccount));
        appendParam(builder, flags & 0x040, "NEW_ACCOUNT", account);
        appendParam(builder, flags & 0x080, "NEW_PASSWORD", password);
        return builder.toString();
    }

    private static void appendParam(StringBuilder builder, int flag, String key, String value) {
        if (flag == 0 || value == null) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(key).append('=').append(encode(value));
    }

    /**
     * tags パラメータの値を作る: 値(タグ)を URL エンコードしてカンマで連結する。
     * 例: {genre=comic, status=new} → "comic,new"。null か空なら null
     */
    public static String createTagsParam(Map<String, String> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String tag : tags.values()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(encode(tag));
        }
        return builder.toString();
    }

    /**
     * キーと値を URL エンコードして "key=value&key=value" にする。空なら ""
     */
    public static String buildParameterString(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
