/*
 * Holds a takeover_code string for Gson to fill from a server response.
 */
package com.talbeza.android.sh_hanadan.takeover.connect.gson;

/**
 * サーバーからのコード通知用情報を受け取るためのGSON対応クラス
 */

public class TakeoverCodeDataForGson {
    public String takeover_code;
}
