/*
 * Concatenates with +, so a null part becomes "null", e.g. concatWithInt("page", 3) gives "page3".
 */
package com.talbeza.android.util;

/**
 * 文字列連結ヘルパ
 */
public final class StringConcat {

    private StringConcat() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatWithInt(String head, int value) {
        return head + value;
    }
}
