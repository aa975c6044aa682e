/*
 * Holds one takeover entry in final fields and keeps its date as formatted text. The constructor
 * formats the date with the shared pattern, and getDate parses it back. isSameTakeover matches
 * entries by title and ID. toString joins all fields into a comma-separated line that starts with
 * a version number.
 */
package com.talbeza.android.sh_hanadan.takeover.model;

import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 引き継ぎ情報
 */
public final class TakeoverInfoData {

    public static final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;  // 引き継ぎデータの日付のフォーマット

    public final String takeoverId; // 引き継ぎID
    public final String title;      // タイトル
    public final String message;    // メッセージ
    public final String dateText;   // 日付

    /**
     * コンストラクタ
     * @param takeoverId 引き継ぎID
     * @param title タイトル
     * @param message メッセージ
     * @param date 日付
     */
    public TakeoverInfoData(String takeoverId, String title, String message, Date date) {
        this.takeoverId = takeoverId;
        this.title = title;
        this.message = message;
        // A null date stays null, so getDate returns null without parsing.
        this.dateText = date == null ? null : dateFormat.format(date);
    }

    public Date getDate() {
        if (dateText == null) {
            return null;
        }
        Date date = null;
        try {
            // On a ParseException the stack trace is printed and null is returned.
            date = dateFormat.parse(dateText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 引数の引き継ぎ情報と一緒の引き継ぎ情報かどうかを判定する
     * @param obj 引き継ぎ情報
     * @return 判定結果。一緒の場合はtrue
     */
    public boolean isSameTakeover(TakeoverInfoData obj) {
        if(obj == null) {
            return false;
        }
        // Message and date are ignored in the match.
        if(title.equals(obj.title) && takeoverId.equals(obj.takeoverId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: ID A1, title T, message M and a null date give 1,A1,T,M,null.
     */
    @Override
    public String toString() {
        // 先頭はバージョン情報
        return new StringBuilder(
                String.valueOf(1)
        ).append(",")
                .append(takeoverId).append(",")
                .append(title).append(",")
                .append(message).append(",")
                .append(dateText)
                .toString();
    }
}
