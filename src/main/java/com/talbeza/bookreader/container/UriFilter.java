package com.talbeza.bookreader.container;

import java.net.URI;

/**
 * 文書中に現れる参照文字列を、コンテナ内のURIに変換する。
 */
public interface UriFilter {
    /**
     * @param src 文書中の参照文字列
     * @param key 参照が現れたキーの名前（無ければnull）
     * @return 変換後のURI。変換できない場合はnull
     */
    URI filterWithKey(String src, String key);
}
