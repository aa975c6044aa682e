/*
 * Keeps the status code and message of a takeover store response; the constructor stores only
 * these two.
 */
package com.talbeza.android.sh_hanadan.takeover.model;

/**
 * 引き継ぎ情報保存のレスポンス
 */
public class TakeoverPostStoreServerResult {

    public int statusCode;  // ステータスコード
    public String message;  // レスポンスメッセージ

    public TakeoverPostStoreServerResult(int statusCode, String statusMessage, String message) {
        this.statusCode = statusCode;
        this.message = message;

    }
}
