/*
 * Appends several values in order to a builder the caller supplies; appendStrings returns the
 * builder for chaining, and appendAndToString returns the text and leaves the builder extended.
 */
package com.talbeza.android.util;

/**
 * StringBuilder への連続追加ヘルパ
 */
public final class StringBuilderHelper {

    private StringBuilderHelper() {
    }

    public static StringBuilder appendStrings(StringBuilder builder, String a, String b, String c, String d) {
        return builder.append(a).append(b).append(c).append(d);
    }

    public static String appendAndToString(StringBuilder builder, String a, Object b) {
        return builder.append(a).append(b).toString();
    }
}
