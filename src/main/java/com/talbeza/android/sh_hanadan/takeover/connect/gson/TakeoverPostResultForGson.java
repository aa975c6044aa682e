/*
 * Gson target for a registration result. error holds the server's error details and stays null
 * when the response has none.
 */
package com.talbeza.android.sh_hanadan.takeover.connect.gson;

/**
 * サーバーからのコード登録した後の結果通知を受け取るためのGSON対応クラス
 */

public class TakeoverPostResultForGson {
    public static class ErrorInfo {
        public String message_for_client;
        public String message;
        public String code;
    }
    public ErrorInfo error;
}
