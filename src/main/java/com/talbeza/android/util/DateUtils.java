/*
 * Holds shared SimpleDateFormat instances for timestamps and turns strings in the offset-carrying
 * form into epoch milliseconds, with toTimeMillis forwarding to parseTimestamp.
 */
package com.talbeza.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日時文字列の書式
 *
 * サーバとの送受信・DB/設定値への保存は DATE_FORMAT (ISO 8601、時差付き) で行う。
 * dateFormat / DEFAULT_FORMAT / SERVER_DATE_FORMAT / contentsDateFormat / STANDARD_COMPATIBLE_DATE_FORMAT は
 * DATE_FORMAT と同じインスタンス。同期データ(JSON)の timestamp は UTC_FORMAT (UTC) で扱う。
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** 例: 2024-04-01T10:00:00+09:00 */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormatSafe("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * These names and DATE_FORMAT are one object, so a time zone or leniency set through any of
     * them applies to all.
     */
    public static final SimpleDateFormat dateFormat = DATE_FORMAT;
    public static final SimpleDateFormat DEFAULT_FORMAT = DATE_FORMAT;
    public static final SimpleDateFormat SERVER_DATE_FORMAT = DATE_FORMAT;
    public static final SimpleDateFormat contentsDateFormat = DATE_FORMAT;
    public static final SimpleDateFormat STANDARD_COMPATIBLE_DATE_FORMAT = DATE_FORMAT;

    /** 例: 2024-04-01T01:00:00Z */
    public static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormatSafe("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // The quoted 'Z' is plain text, not a zone pattern, so this zone setting is what makes
        // formatting and parsing use UTC.
        UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * DATE_FORMAT の日時文字列をエポックからのミリ秒にする。null や解析できない値は 0。
     */
    public static long parseTimestamp(String timestamp) {
        // A null input and an unparseable one both give 0, the same value as the epoch itself, so
        // callers cannot tell them apart.
        if (timestamp == null) {
            return 0;
        }
        try {
            // For example, "2024-04-01T10:00:00+09:00" gives 1711933200000, because the +09:00
            // offset is applied whatever the device zone is.
            Date date = DATE_FORMAT.parse(timestamp);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long toTimeMillis(String timestamp) {
        return parseTimestamp(timestamp);
    }
}
