package com.talbeza.android.sh_hanadan.coin;

/**
 * コインに関するユーティリティクラス
 */
public class CoinUtils {
}
