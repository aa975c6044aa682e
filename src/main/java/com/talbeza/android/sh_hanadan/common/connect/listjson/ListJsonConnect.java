package com.talbeza.android.sh_hanadan.common.connect.listjson;

/**
 * リストJSONのコネクトタイプ
 */
public class ListJsonConnect {
}
