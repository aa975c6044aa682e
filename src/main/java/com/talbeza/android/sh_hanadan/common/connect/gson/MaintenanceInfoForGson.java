/*
 * Holds maintenance data as two public nested objects; only the maintenance part adds a title and
 * a message, and both parts keep a _comment string.
 */
package com.talbeza.android.sh_hanadan.common.connect.gson;

/**
 * メンテナンス情報を読み取るためのクラス（アプリ内ユーザー追い出し情報を保持）
 */
public class MaintenanceInfoForGson {
    public Maintenance maintenance;

    public Info info;

    public static class Info {
        public String _comment;
    }
    public static class Maintenance {
        public String _comment;
        /**
         * ユーザー追い出し時のタイトル文言
         */
        public String title;
        /**
         * ユーザー追い出し時のメッセージ文言
         */
        public String message;
    }
}
