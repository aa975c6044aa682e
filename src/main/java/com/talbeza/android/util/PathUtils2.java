/*
 * Small string-building, Handler-message and logging helpers, most of them one-line wrappers
 * around concatenation, StringBuilder.append or android.util.Log. The StringBuilder helpers append
 * to the caller's builder, so the same builder keeps growing across calls. Each log helper writes
 * the message and then the value under the given tag, at error level except logWarning.
 */
package com.talbeza.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * パス・URL・ログ文字列の組み立てヘルパ
 */
public final class PathUtils2 {

    private PathUtils2() {
    }

    // ・文字列の連結

    public static String concat(String head, Object tail) {
        // Concatenation turns a null tail into the text "null", e.g. concat("id=", null) gives
        // "id=null".
        return head + tail;
    }

    public static String join(String head, String tail) {
        return head + tail;
    }

    public static StringBuilder newBuilder(String head) {
        return new StringBuilder(head);
    }

    public static StringBuilder builderOf(String head) {
        return new StringBuilder(head);
    }

    public static StringBuilder newMessage(String head) {
        return new StringBuilder(head);
    }

    /** builder の末尾に a, b, c を順に追加し、全体を文字列で返す */
    public static String appendPath(StringBuilder builder, String a, String b) {
        // This returns the finished string but leaves the appended text in builder, so a later use
        // of builder starts from the combined content.
        return builder.append(a).append(b).toString();
    }

    /** builder の末尾に a, b, c を順に追加する */
    public static StringBuilder appendPath(StringBuilder builder, String a, String b, String c) {
        // This overload returns the same builder for more chaining instead of a string.
        return builder.append(a).append(b).append(c);
    }

    public static StringBuilder appendThree(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c);
    }

    public static String appendThreeToString(StringBuilder builder, String a, String b, String c) {
        // Delegates to appendThree, so both append in the same order.
        return appendThree(builder, a, b, c).toString();
    }

    public static StringBuilder appendAll(StringBuilder builder, String a, String b, String c, String d) {
        return builder.append(a).append(b).append(c).append(d);
    }

    public static StringBuilder appendFour(StringBuilder builder, String a, String b, String c, String d) {
        // Delegates to appendAll with the arguments in the same order.
        return appendAll(builder, a, b, c, d);
    }

    public static String appendAllAndBuild(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    // ・メッセージ

    public static Message obtainMessage(Handler handler) {
        // The Message comes from the handler, so it is already targeted at that handler; a null
        // handler throws NullPointerException.
        return handler.obtainMessage();
    }

    // ・ログ出力 (message + value を tag で出力)

    public static void log(String message, Object value, String tag) {
        // The concatenation turns a null value into "null", so logging does not fail on it.
        Log.e(tag, message + value);
    }

    public static void logError(String message, String detail, String tag) {
        Log.e(tag, message + detail);
    }

    public static void logWarning(String message, int value, String tag) {
        // Written at warning level, e.g. "retry " and 3 give "retry 3".
        Log.w(tag, message + value);
    }

    public static void logWithValue(String message, String value, String tag) {
        Log.e(tag, message + value);
    }

    public static void logWithString(String message, String value, String tag) {
        Log.e(tag, message + value);
    }

    public static void logWithInt(String message, int value, String tag) {
        Log.e(tag, message + value);
    }

    public static void logWithNumber(String message, int value, String tag) {
        Log.e(tag, message + value);
    }

    public static void logNumber(String message, int value, String tag) {
        Log.e(tag, message + value);
    }

    public static void logPosition(String message, int position, String tag) {
        Log.e(tag, message + position);
    }

    public static void appendAndLog(StringBuilder message, Object value, String tag) {
        // The value is appended into the caller's builder before logging, so the builder still
        // holds it afterwards.
        Log.e(tag, message.append(value).toString());
    }
}
