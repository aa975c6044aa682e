/*
 * Carries a single takeover code string between callers.
 */
package com.talbeza.android.sh_hanadan.takeover.model;

/**
 * 引き継ぎコード
 */
public class TakeoverCodeData {

    public String code;

    public TakeoverCodeData(String code) {
        this.code = code;
    }
}
