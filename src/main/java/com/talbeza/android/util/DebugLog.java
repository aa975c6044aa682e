/*
 * Logs at error level the message with the code appended, e.g. "failed: " and 404 give "failed:
 * 404".
 */
package com.talbeza.android.util;

import android.util.Log;

/**
 * コード付きのログ出力ヘルパ
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void printWithCode(String message, int code, String tag) {
        Log.e(tag, message + code);
    }
}
