/*
 * Static helpers that cut a string at a literal separator: the part before the first match, after
 * the first, or after the last, or every piece between matches. The three substring methods return
 * the caller's default when the separator is absent, so a missing separator never fails.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/**
 * URI の文字列を区切り文字で切り分ける。区切り文字は正規表現ではなく、そのままの文字列として扱う。
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @return 最初の separator より前の部分。separator が無い場合は defaultValue
     */
    @NonNull
    public static String substringBefore(@NonNull String str, @NonNull String separator, @NonNull String defaultValue) {
        // An empty separator is found at 0, so the result is "" and never the default.
        int index = str.indexOf(separator);
        return index < 0 ? defaultValue : str.substring(0, index);
    }

    /**
     * @return 最初の separator より後の部分。separator が無い場合は defaultValue
     */
    @NonNull
    public static String substringAfter(@NonNull String str, @NonNull String separator, @NonNull String defaultValue) {
        int index = str.indexOf(separator);
        // For "a/b/c" and "/", the first match is at 1, giving "b/c".
        return index < 0 ? defaultValue : str.substring(index + separator.length());
    }

    /**
     * @return 最後の separator より後の部分。separator が無い場合は defaultValue
     */
    @NonNull
    public static String substringAfterLast(@NonNull String str, @NonNull String separator, @NonNull String defaultValue) {
        int index = str.lastIndexOf(separator);
        // For "a/b/c" and "/", the last match is at 3, giving "c"; an empty separator matches at
        // the end and gives "".
        return index < 0 ? defaultValue : str.substring(index + separator.length());
    }

    /**
     * separator ごとに切り分ける。空の部分も残す（"a--b" は "a", "", "b"）。
     */
    @NonNull
    public static String[] split(@NonNull String str, @NonNull String separator) {
        // Pattern.quote makes "." or "|" match only themselves, and limit -1 keeps trailing empty
        // pieces, so "a-" gives "a" and "".
        return str.split(Pattern.quote(separator), -1);
    }
}
